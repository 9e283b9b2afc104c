/*
 * Tests helpers around the viewer: the keyboard input screen and its result handler, the
 * preferences singleton, and the filter that decides which viewer events reach the UI. Recorder
 * collects every string handed to a callback so the tests can compare them in order. The handler
 * and the preference helper are static singletons, and release clears what they hold between uses.
 */
package com.brarevio.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brarevio.api.BNCallback;
import com.brarevio.api.IBNUIView;
import com.brarevio.viewer.helpers.BNKeyboardInputResultHandler;
import com.brarevio.viewer.helpers.BNPreferenceHelper;
import com.brarevio.viewer.listener.BNKeyboardInputRequest;
import com.brarevio.viewer.ui.R;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    private static class Recorder extends BNCallback {
        final List<String> texts = new ArrayList<>();

        @Override
        public void callWithString(String text) {
            texts.add(text);
        }
    }

    @Test
    public void theKeyboardScreenShowsTheAskedTextStyleAndHandsBackTheText() {
        Recorder callback = new Recorder();
        // Registered before the activity starts, so the done click has a callback to hand the text
        // to.
        BNKeyboardInputResultHandler.instance().addCallback(callback);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BNKeyboardInputActivity.class)
                .putExtra(BNKeyboardInputActivity.kTextColor, 0xFF00AA00).putExtra(BNKeyboardInputActivity.kTextSize, 20f);
        BNKeyboardInputActivity activity = Robolectric.buildActivity(BNKeyboardInputActivity.class, intent).setup().get();
        TextView input = activity.findViewById(R.id.text_input_view);
        assertEquals(0xFF00AA00, input.getCurrentTextColor());
        // The size extra is in sp, so the view's pixel size is 20 times scaledDensity; at a
        // scaledDensity of 1 that is 20 px.
        assertEquals(20f * activity.getResources().getDisplayMetrics().scaledDensity, input.getTextSize(), 0.01f);
        input.setText("Door 12");
        activity.findViewById(R.id.text_input_done).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("Door 12"), callback.texts);
    }

    @Test
    public void keyboardCallbacksFireOnceAndReleaseDropsThem() {
        Recorder callback = new Recorder(), dropped = new Recorder();
        BNKeyboardInputResultHandler.instance().addCallback(callback);
        BNKeyboardInputResultHandler.instance().onInputCompleted("a");
        BNKeyboardInputResultHandler.instance().onInputCompleted("b");
        // "b" is not recorded, so a callback is dropped once it has fired.
        assertEquals(Arrays.asList("a"), callback.texts);
        BNKeyboardInputResultHandler.instance().addCallback(dropped);
        // release discards the pending callback, so the handler from instance() has none to give
        // "c" to.
        BNKeyboardInputResultHandler.release();
        BNKeyboardInputResultHandler.instance().onInputCompleted("c");
        assertTrue(dropped.texts.isEmpty());
    }

    @Test
    public void preferencesOutliveTheReleasedHelper() {
        Context context = RuntimeEnvironment.getApplication();
        BNPreferenceHelper helper = BNPreferenceHelper.getInstance(context);
        assertSame(helper, BNPreferenceHelper.getInstance(context));
        helper.putInt("tool", 5);
        helper.putString("name", "north");
        BNPreferenceHelper.release();
        BNPreferenceHelper again = BNPreferenceHelper.getInstance(context);
        // A new helper after release still reads both values, so they are kept outside the helper
        // object.
        assertNotSame(helper, again);
        assertEquals(5, again.getInt("tool", 0));
        assertEquals("north", again.getString("name", ""));
    }

    @Test
    public void theViewerPassesOnlyItsUiEventsToTheUi() {
        List<String> calls = new ArrayList<>();
        // The proxy records each UI method called, adding the arguments for onKeyboardInputStart;
        // the conditional only discards add's boolean, so every call returns null.
        IBNUIView ui = (IBNUIView) Proxy.newProxyInstance(IBNUIView.class.getClassLoader(), new Class<?>[]{IBNUIView.class},
                (p, m, args) -> calls.add(m.getName() + (m.getName().equals("onKeyboardInputStart") ? " " + args[0] + " " + args[1] : "")) ? null : null);
        BNViewerImpl viewer = new BNViewerImpl(ui, new BNViewerFragment(), "", null);
        for (int code = 0; code <= 18; code++) {
            // Every code from 0 to 18 is sent; code 4 carries a Long error code and the others a
            // keyboard request.
            viewer.sendEvent(code, null, code == 4 ? (Object) 1001L : new BNKeyboardInputRequest(0xFF0000FF, 12f, new BNCallback()), null);
        }
        // 0xFF0000FF as a signed int is -16776961 and 12f prints as 12.0, which gives the last
        // entry; any code that maps to none of these names never reaches the UI.
        assertEquals(Arrays.asList("setExtensionManager", "onViewerReady", "onViewerExit", "onLoadModelSuccess",
                "onLoadModelFail", "onFirstRenderingFinished", "showIndeterminateLoading", "onKeyboardInputStart -16776961 12.0"), calls);
    }
}
