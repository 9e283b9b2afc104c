/*
 * Defines the integer event codes, 0 through 18 with each value distinct, and a single sendEvent
 * method through which the viewer reports surface, file, annotation, camera, touch, screenshot and
 * keyboard events.
 */
package com.brarevio.viewer.listener;

import android.view.MotionEvent;

public interface BNViewerEventListener {

    // 事件
    int VIEW_LONG_PRESS = 0;
    int VIEW_SURFACE_CREATED = 1;
    int VIEW_SURFACE_DESTROY = 2;

    // 文件状态
    int VIEW_FILE_LOAD_COMPLETE = 3;
    int VIEW_FILE_LOAD_FAIL = 4;
    int VIEW_FIRST_FRAME_RENDER = 5;

    // 标注
    int VIEW_ANNOTATION_SELECT = 6;
    int VIEW_ANNOTATION_DESELECT = 7;

    // 相机
    int VIEW_FOV_CHANGING = 8;
    int VIEW_FOV_CHANGED = 9;

    // Notification Type
    int VIEW_POP_NOTIFICATION = 10;

    // Event
    int VIEW_TOUCH_EVENT = 11;
    int VIEW_TOUCH_END_EVENT = 12;

    int VIEW_SCREEN_SHOT_COMPLETE = 13;
    int VIEW_TOUCH_CLICK = 14;

    int VIEW_CAMERA_CHANGED = 15;

    int VIEW_PREPARE_OPEN_MODEL = 16;
    // 键盘输入
    int VIEW_KEYBOARD_INPUT_START = 17;
    int VIEW_KEYBOARD_INPUT_END = 18;

    /**
     * eventType takes one of the codes above and arrives with a MotionEvent plus two untyped
     * parameters.
     */
    void sendEvent(int eventType, MotionEvent event, Object param, Object extraParam);
}
