/*
 * Native proxy base with no members of its own. Its static create factory returns a
 * BNRenderCapabilities wrapping the given pointer.
 */
package com.brarevio.nativeinterface;

import androidx.annotation.Keep;

import com.brarevio.viewer.BNRenderCapabilities;

@Keep
public class IBNRenderCapabilities extends BNNativeProxy
{
    public static BNNativeProxy create(long nativePtr)
    {
        return new BNRenderCapabilities(nativePtr);
    }

    public IBNRenderCapabilities(long nativePtr)
    {
        super(nativePtr);
    }

}
