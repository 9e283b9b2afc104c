/*
 * Base for fragments bound to one extension: connect stores it and extension returns it, which is
 * null until connected or after a subclass clears it.
 */
package com.brarevio.viewer.fragments;

import com.brarevio.api.BNFragment;
import com.brarevio.api.extensions.BNExtension;

public abstract class BNExtensionFragment extends BNFragment {
    protected BNExtension mExtension;

    protected BNExtensionFragment() {
        mExtension = null;
    }

    public void connect(BNExtension extension) {
        mExtension = extension;
    }

    public BNExtension extension() {
        return mExtension;
    }
}
