package com.brarevio.nativeinterface;

import android.content.res.Resources;

import androidx.annotation.Keep;

import com.brarevio.viewer.BNTextureLoader;

@Keep
public abstract class IBNTextureLoader extends BNNativeProxy {
    public IBNTextureLoader(long nativePtr) {
        super(nativePtr);
    }

    /**
     * Factory for the concrete BNTextureLoader; unlike the others it takes a load-context proxy,
     * not a native address.
     */
    public static BNNativeProxy create(Resources resource, BNNativeProxy loadContext) {
        return new BNTextureLoader(resource, loadContext);
    }

    /**
     * Static text measurement that needs no loader instance.
     */
    public static BNTextureInfo getTextSize(String text, int size, String fontPath, int flags) {
        return BNTextureLoader.getTextSize(text,size,fontPath,flags);
    }

    public abstract BNTextureInfo createFromAsset(boolean fullPath,  String assetName, boolean flipY, float cropSize, int flags);

    public abstract boolean releaseByID(int textureID);

    public abstract BNTextureInfo createWithText(String text, int size, int flags, String fontPath, int styleType);
}
