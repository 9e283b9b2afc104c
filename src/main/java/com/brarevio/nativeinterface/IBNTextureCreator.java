/*
 * Static entry points that pass circle and ring requests unchanged to BNTextureCreator. Each
 * returns the pixels of a width-by-width bitmap as four bytes per pixel.
 */
package com.brarevio.nativeinterface;

import androidx.annotation.Keep;

import com.brarevio.viewer.BNTextureCreator;

@Keep
public class IBNTextureCreator {
    static public byte[] createCycle(int width, int r, int g, int b, int a, boolean isFill){
        return BNTextureCreator.createCycle(width,r,g,b,a,isFill);
    }

    static public byte[] createArc(int width, float arcWidth, int r, int g, int b, int a){
        return BNTextureCreator.createArc(width,arcWidth,r,g,b,a);
    }
}
