/*
 * Wraps a native-side object handle stored as a long, which subclasses pass through their
 * constructors.
 */
package com.brarevio.nativeinterface;

import androidx.annotation.Keep;

@Keep
public class BNNativeProxy {
    public long mNativePtr = 0;

    public BNNativeProxy(long nativePtr) {
        mNativePtr = nativePtr;
    }
}
