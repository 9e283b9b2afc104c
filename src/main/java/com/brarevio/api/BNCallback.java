/*
 * Base callback whose callWithString does nothing unless a subclass overrides it.
 */
package com.brarevio.api;

import androidx.annotation.Keep;

@Keep
public class BNCallback {

    public void callWithString(String jsonString) {
    }
}
