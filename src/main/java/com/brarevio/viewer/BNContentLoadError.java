/*
 * Defines one load error code, 1001, for unknown content load failures.
 */
package com.brarevio.viewer;

public interface BNContentLoadError {
    public static final int ERROR_UNKNOWN = 1001;
}
