/*
 * Concrete render-capabilities proxy that adds nothing to IBNRenderCapabilities.
 */
package com.brarevio.viewer;

import com.brarevio.nativeinterface.IBNRenderCapabilities;

public class BNRenderCapabilities extends IBNRenderCapabilities {
    public BNRenderCapabilities(long nativePtr) {
        super(nativePtr);
    }
}
