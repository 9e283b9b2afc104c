/*
 * Declares one callback that takes a ViewGroup whose layout is updated.
 */
package com.brarevio.viewer;

import android.view.ViewGroup;

public interface IBNUIHelper {
    void updateLayout(ViewGroup viewGroup);
}
