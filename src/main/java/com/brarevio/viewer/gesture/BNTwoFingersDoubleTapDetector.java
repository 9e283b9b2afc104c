/*
 * Recognizes a two-finger double tap from the raw MotionEvent stream passed to onTouchEvent, and
 * calls onTwoFingerDoubleTap when two two-finger taps fall within the system double-tap timeout,
 * counted from the first finger down. The state shared across calls is the start time, the tap
 * count and the finger positions saved at each second-finger down. onTouchEvent returns true when
 * it consumes an event; other events return false so other handlers still see them.
 */
package com.brarevio.viewer.gesture;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class BNTwoFingersDoubleTapDetector {

    private static final int TIMEOUT = ViewConfiguration.getDoubleTapTimeout();
    // Compared against the squared movement distance
    private static final float MOVE_THRESHOLD = 100.0f;

    /**
     * Zero means no gesture is being timed, so the next ACTION_DOWN starts a new one.
     */
    private long mFirstDownTime = 0;
    /**
     * Set by the first ACTION_UP of a gesture, so only a later ACTION_UP can reach the firing
     * branch.
     */
    private boolean mSeparateTouches = false;
    private byte mTwoFingerTapCount = 0;
    /**
     * Holds x0, y0, x1, y1 of both fingers, read by the ACTION_MOVE tolerance check.
     */
    private float[] mLastPointArray = new float[4];

    private void reset(long time) {
        mFirstDownTime = time;
        mSeparateTouches = false;
        mTwoFingerTapCount = 0;
    }

    public abstract void onTwoFingerDoubleTap(MotionEvent e);

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN: {
                if(event.getPointerCount() == 2) {
                    // The second finger of the second tap fires the gesture at once instead of
                    // waiting for the fingers to lift, if it comes within the timeout.
                    if (mTwoFingerTapCount == 1 && event.getEventTime() - mFirstDownTime < TIMEOUT) {
                        onTwoFingerDoubleTap(event);
                        return true;
                    }
                    // Saves both finger positions as the baseline for the ACTION_MOVE check.
                    int index = 0;
                    for (int i = 0; i < 2; ++i) {
                        mLastPointArray[index++] = event.getX(i);
                        mLastPointArray[index++] = event.getY(i);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                // The second tap's ACTION_DOWN keeps the first tap's start time and count while
                // still inside the timeout; only a fresh or expired gesture resets.
                if(mFirstDownTime == 0 || event.getEventTime() - mFirstDownTime > TIMEOUT) {
                    reset(event.getDownTime());
                }
                break;
            }

            case MotionEvent.ACTION_UP: {
                if(!mSeparateTouches) {
                    mSeparateTouches = true;
                } else if (mTwoFingerTapCount == 2 && event.getPointerCount() == 2) {
                    if (event.getEventTime() - mFirstDownTime < TIMEOUT) {
                        onTwoFingerDoubleTap(event);
                        mFirstDownTime = 0;
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // Two-finger moves inside the timeout are consumed, and once one tap has been
                // counted every such move is consumed.
                if(event.getPointerCount() == 2 && event.getEventTime() - mFirstDownTime < TIMEOUT) {
                    if (mTwoFingerTapCount == 1) return true;

                    float x0 = event.getX(0) - mLastPointArray[0];
                    float y0 = event.getY(0) - mLastPointArray[1];
                    // The squared distance is compared, so 100 allows 10 pixels: dx 6 and dy 8
                    // give 100, which is still consumed. A larger move breaks out and returns
                    // false, leaving it to other handlers.
                    if(x0 * x0 + y0 * y0 > MOVE_THRESHOLD) {
                        break;
                    }
                    float x1 = event.getX(1) - mLastPointArray[2];
                    float y1 = event.getY(1) - mLastPointArray[3];
                    if(x1 * x1 + y1 * y1 > MOVE_THRESHOLD) {
                        break;
                    }
                    return true;

                }
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Lifting one of two fingers inside the timeout counts one tap. Any other
                // pointer-up clears the start time, so the next ACTION_DOWN restarts timing.
                if(event.getPointerCount() == 2 && event.getEventTime() - mFirstDownTime < TIMEOUT) {
                    ++mTwoFingerTapCount;
                } else {
                    mFirstDownTime = 0;
                }
                break;
            }
        }
        return false;
    }
}
