/*
 * Drives the markup extension. The start methods pick a drawing tool in native code with a red pen
 * sized from the display density, and onTerminated either discards the markup or saves it. Saving
 * is asynchronous: native code stores the markup, the shared snapshot extension captures a
 * thumbnail at the size native code reports, and only when that capture is ready are the overlays
 * hidden and an ExtensionTerminated event carrying the thumbnail path sent. Events are skipped
 * when no handler was given.
 */
package com.brarevio.viewer.extensions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.brarevio.api.extensions.BNExtension;
import com.brarevio.api.extensions.BNExtensionMarkup;
import com.brarevio.api.extensions.BNExtensionSnapshot;
import com.brarevio.viewer.IBNViewerEventsHandler;
import com.brarevio.viewer.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class BNExtensionMarkupImpl extends BNExtensionMarkup {
    private IBNViewerEventsHandler mEventsHandler;
    private BNExtensionSnapshot mSnapshot;
    private long mNativePtr;
    /**
     * Pixels per dp, taken from the ui_one_dp resource. Pen widths are written in dp and
     * multiplied by it, so at 2.0 the freehand pen is 6 px wide and the text size is 32 px.
     */
    private float mUIDensity;

    public BNExtensionMarkupImpl(IBNViewerEventsHandler handler, long ptr, Context context, BNExtension snapshot) {
        mEventsHandler = handler;
        mNativePtr = ptr;
        Resources resources = context.getResources();
        mUIDensity = resources.getDimension(R.dimen.ui_one_dp);
        // The snapshot argument must be a BNExtensionSnapshot, or this cast throws
        // ClassCastException.
        mSnapshot = (BNExtensionSnapshot) snapshot;
    }

    @Override
    public boolean isSupport() {
        return nativeIsSupport();
    }

    @Override
    public void startText() {
        nativeStartText(mUIDensity * 16, Color.RED);
    }

    @Override
    public void startFreehand() {
        nativeStartFree(mUIDensity * 3, Color.RED);
    }

    @Override
    public void startLine() {
        nativeStartLineWithArrow(mUIDensity * 3, Color.RED);
    }

    @Override
    public void startRectangle() {
        nativeStartRectangle(mUIDensity * 3, Color.RED);
    }

    @Override
    public void startCloud() {
        nativeStartCloud(mUIDensity * 3, Color.RED);
    }

    @Override
    public void onLaunched() {
        if (mEventsHandler == null) return;
        Map<String, Object> map = new HashMap<>();
        map.put("ExtensionId", super.type());
        map.put("EventType", IBNViewerEventsHandler.ExtensionLaunched);
        mEventsHandler.onEvent(IBNViewerEventsHandler.ExtensionLaunched, new JSONObject(map).toString());
    }

    @Override
    public void onTerminated(boolean save) {
        if (save) {
            nativeSave();

            // Index 0 holds the thumbnail width and index 1 its height, and both are passed on to
            // the capture.
            int[] size = nativeGetThumbnailSize();
            mSnapshot.capture(size[0], size[1], true, new BNExtensionSnapshot.IBNSnapshotReadyListener() {
                @Override
                public void onReady(Bitmap b, String thumbnailPath) {
                    // This runs only after the snapshot is ready, so the markup is still visible
                    // in the captured image and is hidden afterwards.
                    nativeHideAll();
                    Map<String, Object> map = new HashMap<>();
                    map.put("EventType", IBNViewerEventsHandler.ExtensionTerminated);
                    map.put("ExtensionId", type());
                    // The path is empty when the thumbnail could not be written to the cache file.
                    map.put("ScreenShot", thumbnailPath);
                    if (mEventsHandler == null) return;
                    mEventsHandler.onEvent(IBNViewerEventsHandler.ExtensionTerminated, new JSONObject(map).toString());
                }
            });
        } else {
            // Discards the markup without any capture, so this event has no ScreenShot entry.
            nativeCancel();
            Map<String, Object> map = new HashMap<>();
            map.put("EventType", IBNViewerEventsHandler.ExtensionTerminated);
            map.put("ExtensionId", super.type());
            if (mEventsHandler == null) return;
            mEventsHandler.onEvent(IBNViewerEventsHandler.ExtensionTerminated, new JSONObject(map).toString());
        }
    }

    private native boolean nativeIsSupport();

    private native void nativeStartText(float penWidth, int penColor);

    private native void nativeStartFree(float penWidth, int penColor);

    private native void nativeStartLineWithArrow(float penWidth, int penColor);

    private native void nativeStartRectangle(float penWidth, int penColor);

    private native void nativeStartCloud(float penWidth, int penColor);

    private native void nativeCancel();

    private native String nativeSave();

    private native void nativeHideAll();

    private native int[] nativeGetThumbnailSize();
}
