/*
 * Extension contract with a single onExecute hook, implemented by the day-night and issue-list
 * extensions.
 */
package com.brarevio.api.extensions;

import androidx.annotation.Keep;

@Keep
public interface IBNInstantExtension {

    void onExecute();
}
