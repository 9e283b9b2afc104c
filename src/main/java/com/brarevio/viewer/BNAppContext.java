/*
 * Native proxy that also holds an arbitrary owner object, which BNGLView.attach sets to itself.
 * The constructor is private, so no other Java class can create one.
 */
package com.brarevio.viewer;

import com.brarevio.nativeinterface.BNNativeProxy;

public class BNAppContext extends BNNativeProxy {

    protected Object mOwner = null;

    private BNAppContext(long nativePtr) {
        super(nativePtr);
    }

    /**
     * Replaces any previous owner; no check is made.
     */
    public void assignOwnership(Object owner) {
        mOwner = owner;
    }

    public Object getOwner() {
        return mOwner;
    }

}
