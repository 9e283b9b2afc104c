/*
 * Exercises the markup toolbar and the snapshot extension on a viewer opened afresh for each test
 * by ViewerHost. The host's events list holds extension events as JSON strings, and its codes hold
 * viewer event codes. The helpers open the toolbar, pick out ExtensionTerminated events and check
 * that a saved file starts with the JPEG start-of-image marker. Leaving the toolbar by cancel,
 * save or popping its fragment must end the markup exactly once, and only save attaches a
 * screenshot.
 */
package com.brarevio.viewer;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static com.brarevio.viewer.TouchTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.brarevio.api.BNFragment;
import com.brarevio.api.extensions.BNExtensionSnapshot;
import com.brarevio.viewer.listener.BNViewerEventListener;
import com.brarevio.viewer.ui.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkupTest {
    private ViewerHost host;

    @Before
    public void open() {
        // A new host per test keeps one test's events out of the next; close releases it
        // afterwards.
        host = new ViewerHost().load();
    }

    @After
    public void close() {
        host.close();
    }

    private View item(int id) {
        return host.activity.findViewById(id);
    }

    private void openToolbar() {
        item(R.id.preview_bottom_item_markup).performClick();
        // Idling lets the click's effects, the launch event and the toolbar items, appear before
        // the test looks for them.
        ViewerHost.idle(10);
    }

    private List<JSONObject> terminations() throws JSONException {
        List<JSONObject> ends = new ArrayList<>();
        for (String event : host.events) {
            JSONObject json = new JSONObject(event);
            if (json.getString("EventType").equals("ExtensionTerminated")) ends.add(json);
        }
        return ends;
    }

    private static boolean isJpeg(String path) throws Exception {
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        // JPEG files begin with the bytes FF D8; the length check keeps short files from failing
        // on the index.
        return bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
    }

    @Test
    public void theToolbarStartsTheLastToolAndCancelEndsItOnce() throws Exception {
        openToolbar();
        assertEquals("ExtensionLaunched", new JSONObject(host.events.get(0)).getString("EventType"));
        // Free is the starting tool on a fresh host.
        assertTrue(item(R.id.markup_item_free).isSelected());
        item(R.id.markup_item_arrow).performClick();
        assertTrue(item(R.id.markup_item_arrow).isSelected());
        assertFalse(item(R.id.markup_item_free).isSelected());

        item(R.id.general_cancel).performClick();
        ViewerHost.idle(50);
        // The free item is gone once cancel closes the toolbar.
        assertNull(item(R.id.markup_item_free));
        assertEquals(1, terminations().size());
        assertFalse(terminations().get(0).has("ScreenShot"));

        openToolbar();
        // Reopening keeps the last chosen tool, arrow, selected.
        assertTrue(item(R.id.markup_item_arrow).isSelected());
    }

    @Test
    public void saveReportsAThumbnailOnce() throws Exception {
        openToolbar();
        long t = SystemClock.uptimeMillis();
        // A down, a move and an up on the GL view give the markup something drawn before save.
        for (MotionEvent event : new MotionEvent[]{touch(ACTION_DOWN, t, 0, 100, 100), touch(ACTION_MOVE, t, 20, 120, 110),
                touch(ACTION_UP, t, 40, 120, 110)}) {
            host.glView().dispatchTouchEvent(event);
        }
        item(R.id.general_save).performClick();
        // Waits until an event with a screenshot arrives, then idles further so that a duplicate
        // termination would be counted.
        ViewerHost.await(() -> host.events.toString().contains("ScreenShot"));
        ViewerHost.idle(50);
        assertEquals(1, terminations().size());
        assertTrue(isJpeg(terminations().get(0).getString("ScreenShot")));
        assertNull(item(R.id.markup_item_free));
    }

    @Test
    public void leavingTheToolbarOtherwiseCancelsTheMarkupOnce() throws Exception {
        openToolbar();
        // Popping the toolbar's fragment counts as leaving without saving.
        BNFragment.popTopFragment(host.activity);
        ViewerHost.idle(50);
        assertEquals(1, terminations().size());
        assertFalse(terminations().get(0).has("ScreenShot"));
    }

    @Test
    public void aSnapshotHasTheAskedSizeAndIsCachedOnlyWhenAsked() throws Exception {
        BNExtensionSnapshot snapshot = (BNExtensionSnapshot) host.viewer.getExtension(BNExtensionSnapshot.Type);
        ViewerHost.idle(10);
        List<Object> results = new CopyOnWriteArrayList<>();
        // false asks for no cached file, so the callback gets the bitmap and an empty path.
        snapshot.capture(40, 30, false, (bitmap, path) -> {
            results.add(bitmap);
            results.add(path);
        });
        // results holds the bitmap, then the path, so two entries mean the first capture has
        // answered.
        ViewerHost.await(() -> results.size() == 2);
        Bitmap bitmap = (Bitmap) results.get(0);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals("", results.get(1));

        // true caches the image and hands back the path of a JPEG file.
        snapshot.capture(40, 30, true, (b, path) -> results.add(path));
        ViewerHost.await(() -> results.size() == 3);
        assertTrue(isJpeg((String) results.get(2)));
    }

    @Test
    public void theTextToolAsksForTextAndHandsItToTheEngine() {
        openToolbar();
        item(R.id.markup_item_text).performClick();
        long t = SystemClock.uptimeMillis();
        // A tap with the text tool asks for text through the keyboard screen.
        host.glView().dispatchTouchEvent(touch(ACTION_DOWN, t, 0, 80, 80));
        host.glView().dispatchTouchEvent(touch(ACTION_UP, t, 40, 80, 80));
        host.await("keyboard");

        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        // The request carries the tool's red and a 16 sp size.
        assertEquals(0xFFFF0000, intent.getIntExtra(BNKeyboardInputActivity.kTextColor, 0));
        assertEquals(16f, intent.getFloatExtra(BNKeyboardInputActivity.kTextSize, 0), 0.01f);
        // Starting the keyboard screen from the captured intent plays the user's part; done hands
        // the text back through the registered callback.
        BNKeyboardInputActivity keyboard = Robolectric.buildActivity(BNKeyboardInputActivity.class, intent).setup().get();
        ((TextView) keyboard.findViewById(R.id.text_input_view)).setText("Door");
        keyboard.findViewById(R.id.text_input_done).performClick();
        assertTrue(keyboard.isFinishing());
        // The viewer reports the end of keyboard input once the text is handed over.
        ViewerHost.await(() -> host.codes.contains(BNViewerEventListener.VIEW_KEYBOARD_INPUT_END));
    }
}
