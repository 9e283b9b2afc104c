/*
 * Interface through which the UI layer reaches extensions; IBNUIView.setExtensionManager receives
 * one.
 */
package com.brarevio.api;

import com.brarevio.api.extensions.BNExtension;

/// 按类型获取扩展
public interface IBNExtensionManager {

    BNExtension getExtension(String type);
}
