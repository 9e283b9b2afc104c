/*
 * Launch and termination hooks implemented by the markup extension; termination receives a force
 * flag.
 */
package com.brarevio.api.extensions;

import androidx.annotation.Keep;

/// 支持UI交互的扩展
@Keep
public interface IBNInteractiveExtension {

    void onLaunched();

    void onTerminated(boolean force);
}
