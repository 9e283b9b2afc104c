/*
 * Keeps callbacks waiting for keyboard text in a lazily created process-wide instance.
 * onInputCompleted hands the text to each callback in order, then clears the list so each callback
 * fires once.
 */
package com.brarevio.viewer.helpers;

import com.brarevio.api.BNCallback;

import java.util.ArrayList;

public class BNKeyboardInputResultHandler {

    private static BNKeyboardInputResultHandler sInstance;

    public static BNKeyboardInputResultHandler instance() {
        if (sInstance == null)
            sInstance = new BNKeyboardInputResultHandler();
        return sInstance;
    }

    /**
     * Any callbacks still pending are dropped, and the next instance() call starts an empty list.
     */
    public static void release() {
        sInstance = null;
    }

    private ArrayList<BNCallback> mCallbacks = new ArrayList<>();

    public void addCallback(BNCallback callback) {
        mCallbacks.add(callback);
    }

    public void onInputCompleted(String text) {
        for (BNCallback callback : mCallbacks) {
            callback.callWithString(text);
        }
        mCallbacks.clear();
    }
}
