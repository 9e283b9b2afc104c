/*
 * Abstract native proxy for textures. create builds a BNTextureLoader from app Resources and a
 * load-context proxy, and getTextSize forwards text measurement statically. Subclasses load a
 * texture from an asset or resource, render text into a texture and release a texture by its GL
 * id. Loaded and measured textures are described by BNTextureInfo.
 */
package com.brarevio.nativeinterface;

import android.content.res.Resources;

import androidx.annotation.Keep;

import com.brarevio.viewer.BNTextureLoader;

@Keep
public abstract class IBNTextureLoader extends BNNativeProxy {
    public IBNTextureLoader(long nativePtr) {
        super(nativePtr);
    }

    public static BNNativeProxy create(Resources resource, BNNativeProxy loadContext) {
        return new BNTextureLoader(resource, loadContext);
    }

    public static BNTextureInfo getTextSize(String fontName, int fontSize, String text, int maxTextSize) {
        return BNTextureLoader.getTextSize(fontName,fontSize,text,maxTextSize);
    }

    public abstract BNTextureInfo createFromAsset(boolean isResource,  String filename, boolean isMipped, float anisotropy, int isPackedBump);

    public abstract boolean releaseByID(int textureID);

    public abstract BNTextureInfo createWithText(String fontName, int fontSize, int fontColour, String text, int maxTextSize);
}
