/*
 * Base for viewer extensions, holding a fixed type string that subclasses cannot change, since
 * type() is final.
 */
package com.brarevio.api.extensions;

import androidx.annotation.Keep;

@Keep
public abstract class BNExtension {

    private final String mType;

    public BNExtension(final String type) {
        mType = type;
    }

    public final String type() {
        return mType;
    }

    // 默认总是返回 true
    public boolean isSupport() {
        return true;
    }
}
