/*
 * Abstract native proxy that reports a device type string. Its static create factory builds the
 * BNDeviceConfig subclass from an Android Context and a native pointer.
 */
package com.brarevio.nativeinterface;

import android.content.Context;

import androidx.annotation.Keep;

import com.brarevio.viewer.BNDeviceConfig;

@Keep
public abstract class IBNDeviceConfig extends BNNativeProxy
{
    static BNNativeProxy create(Context context, long nativePtr) {
        return new BNDeviceConfig(context, nativePtr);
    }

    public IBNDeviceConfig(long nativePtr)
    {
        super(nativePtr);
    }

    public abstract String getDeviceType();
}
