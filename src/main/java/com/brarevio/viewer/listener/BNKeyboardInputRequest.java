/*
 * Bundles the default text color and size for a keyboard input prompt with the callback that
 * receives the entered text.
 */
package com.brarevio.viewer.listener;

import com.brarevio.api.BNCallback;

/**
 * 键盘输入请求
 */
public class BNKeyboardInputRequest {


    public BNKeyboardInputRequest(int textColor, float textSize, BNCallback callback) {
        this.textColor = textColor;
        this.textSize = textSize;
        this.callback = callback;
    }

    public int textColor;               // 默认颜色
    public float textSize;              // 默认文本大小
    public BNCallback callback;         // 用户完成输入后回传内容
}
