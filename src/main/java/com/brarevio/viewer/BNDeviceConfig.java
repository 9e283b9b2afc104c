/*
 * Classifies the device as "phone" or "tablet" from the physical diagonal of the default display,
 * with 6.5 inches as the cutoff.
 */
package com.brarevio.viewer;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.brarevio.nativeinterface.IBNDeviceConfig;

public class BNDeviceConfig extends IBNDeviceConfig {
    protected Context mContext;
    public BNDeviceConfig(Context context, long nativePtr){
        super(nativePtr);
        mContext = context;
    }

    @Override
    public String getDeviceType()
    {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Pixels divided by dots per inch gives inches per side. For example, 1080x1920 at 420 dpi
        // gives about 2.57 by 4.57 inches, a diagonal of about 5.24, so the result is "phone".
        double x = metrics.widthPixels / metrics.xdpi, y = metrics.heightPixels / metrics.ydpi;
        double d = Math.sqrt(x * x + y * y);
        return (d > 6.5) ? "tablet" : "phone";
    }
}
