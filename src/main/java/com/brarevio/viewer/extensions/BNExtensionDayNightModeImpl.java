/*
 * Bridges the day/night mode extension to native code: the support and current-mode queries and
 * the toggle run on execute each call straight into a native method, with no state kept in Java.
 */
package com.brarevio.viewer.extensions;

import com.brarevio.api.extensions.BNExtensionDayNightMode;
import com.brarevio.viewer.IBNViewerEventsHandler;

public class BNExtensionDayNightModeImpl extends BNExtensionDayNightMode {
    private IBNViewerEventsHandler mEventsHandler;
    private long mNativePtr;

    public BNExtensionDayNightModeImpl(IBNViewerEventsHandler handler, long ptr) {
        mEventsHandler = handler;
        mNativePtr = ptr;
    }

    @Override
    public boolean isSupport() {
        return nativeIsSupport();
    }

    @Override
    public boolean isNightMode() {
        return nativeIsNightMode();
    }

    @Override
    public void onExecute() {
        // Each execution switches the mode, and isNightMode reads the resulting state back from
        // native code.
        nativeTurnDayNightMode();
    }

    private native boolean nativeIsSupport();

    private native boolean nativeIsNightMode();

    private native void nativeTurnDayNightMode();
}
