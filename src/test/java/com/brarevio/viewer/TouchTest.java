package com.brarevio.viewer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.brarevio.viewer.gesture.BNTwoFingersDoubleTapDetector;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {
    private static final int SECOND = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;

    /** A touch at time start + at, with one pointer per x, y pair. */
    static MotionEvent touch(int action, long start, long at, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(start, start + at, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void send(BNViewer view, MotionEvent... events) {
        for (MotionEvent event : events) view.dispatchTouchEvent(event);
        ViewerHost.idle(20);
    }

    @Test
    public void touchesReachTheEngineAndTheListeners() {
        ViewerHost host = new ViewerHost().load();
        BNViewer view = host.glView();
        long t = SystemClock.uptimeMillis();
        send(view, touch(ACTION_DOWN, t, 0, 50, 50), touch(ACTION_UP, t, 50, 50, 50));
        // The listeners see each touch (11); the engine reports the touch end (12) and the click (14).
        assertEquals(Arrays.asList(11, 11, 12, 14), host.codes);

        host.codes.clear();
        t = SystemClock.uptimeMillis();
        send(view, touch(ACTION_DOWN, t, 0, 50, 50), touch(ACTION_UP, t, 50, 50, 50),
                touch(ACTION_DOWN, t + 150, 150, 52, 50));
        // The second tap reaches the engine as two clicks, which fits the view (15).
        assertTrue(host.codes.contains(15));
        send(view, touch(ACTION_UP, t + 150, 200, 52, 50));

        host.codes.clear();
        t = SystemClock.uptimeMillis() + 1000;
        send(view, touch(ACTION_DOWN, t, 0, 40, 40), touch(ACTION_POINTER_DOWN | SECOND, t, 10, 40, 40, 90, 90),
                touch(ACTION_POINTER_UP | SECOND, t, 60, 40, 40, 90, 90), touch(ACTION_UP, t, 70, 40, 40),
                touch(ACTION_DOWN, t + 120, 120, 40, 40));
        assertFalse(host.codes.contains(15));
        assertTrue(view.dispatchTouchEvent(touch(ACTION_POINTER_DOWN | SECOND, t + 120, 130, 40, 40, 90, 90)));
        ViewerHost.idle(20);
        assertTrue(host.codes.contains(15));

        host.codes.clear();
        t = SystemClock.uptimeMillis();
        send(view, touch(ACTION_DOWN, t, 0, 60, 60));
        ViewerHost.idle(1000);
        assertTrue(host.codes.contains(0));
        host.close();
    }

    @Test
    public void touchesBeforeTheFirstFrameAreIgnored() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        new BNViewerFragment();
        BNViewer view = new BNViewer(activity, "", false, null);
        assertFalse(view.onTouchEvent(touch(ACTION_DOWN, SystemClock.uptimeMillis(), 0, 10, 10)));
    }

    private static class Detector extends BNTwoFingersDoubleTapDetector {
        int taps;

        @Override
        public void onTwoFingerDoubleTap(MotionEvent e) {
            taps++;
        }

        /** Two two-finger taps, the second finger lifting at `lift` and the second tap at `again`. */
        boolean twoTaps(long lift, long again) {
            long t = 1000;
            onTouchEvent(touch(ACTION_DOWN, t, 0, 0, 0));
            onTouchEvent(touch(ACTION_POINTER_DOWN | SECOND, t, 10, 0, 0, 50, 50));
            onTouchEvent(touch(ACTION_POINTER_UP | SECOND, t, lift, 0, 0, 50, 50));
            onTouchEvent(touch(ACTION_UP, t, lift + 10, 0, 0));
            onTouchEvent(touch(ACTION_DOWN, t + again, 0, 0, 0));
            return onTouchEvent(touch(ACTION_POINTER_DOWN | SECOND, t + again, 10, 0, 0, 50, 50));
        }
    }

    @Test
    public void aTwoFingerDoubleTapMustFinishWithinTheDoubleTapTimeout() {
        Detector quick = new Detector();
        assertTrue(quick.twoTaps(60, 150));
        assertEquals(1, quick.taps);
        Detector slowLift = new Detector();
        assertFalse(slowLift.twoTaps(400, 450));
        assertEquals(0, slowLift.taps);
        // One finger held while the other taps, then touches again after the timeout.
        Detector held = new Detector();
        held.onTouchEvent(touch(ACTION_DOWN, 1000, 0, 0, 0));
        held.onTouchEvent(touch(ACTION_POINTER_DOWN | SECOND, 1000, 10, 0, 0, 50, 50));
        held.onTouchEvent(touch(ACTION_POINTER_UP | SECOND, 1000, 60, 0, 0, 50, 50));
        assertFalse(held.onTouchEvent(touch(ACTION_POINTER_DOWN | SECOND, 1000, 600, 0, 0, 50, 50)));
        assertEquals(0, held.taps);
    }

    @Test
    public void twoFingerMovesWithinTenPixelsAreConsumed() {
        Detector detector = new Detector();
        detector.onTouchEvent(touch(ACTION_DOWN, 1000, 0, 0, 0));
        detector.onTouchEvent(touch(ACTION_POINTER_DOWN | SECOND, 1000, 10, 0, 0, 50, 50));
        assertTrue(detector.onTouchEvent(touch(ACTION_MOVE, 1000, 20, 6, 6, 50, 50)));
        assertFalse(detector.onTouchEvent(touch(ACTION_MOVE, 1000, 30, 0, 0, 62, 50)));
    }
}
