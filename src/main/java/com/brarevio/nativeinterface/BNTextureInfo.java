/*
 * Describes one texture: its GL id, pixel size, text size, UV scale factors and a use count that
 * starts at 1, which reuse increments.
 */
package com.brarevio.nativeinterface;

import androidx.annotation.Keep;

@Keep
public class BNTextureInfo {
    public int textureID;
    public int height;
    public int width;

    public int textHeight;
    public int textWidth;

    public float uScale;
    public float vScale;

    public int refCount = 1;
    public void reuse(){
        refCount++;
    }
}
