/*
 * Runs RNViewer end to end under Robolectric. A bridge stub delivers the view's events to an
 * emitter that records them as JS would receive them. The package's view manager builds the view
 * from a 2D source in a fresh workspace, and the view is placed in the activity. The test clicks
 * the issue item and expects one onNativeEvent naming the issue-list extension. It then removes
 * the view and checks that the viewer fragment and its layout callbacks are gone.
 */
package com.brarevio.nativeViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.brarevio.api.BNFragment;
import com.brarevio.viewer.ViewerHost;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.react.JavaOnlyBridge;

@RunWith(RobolectricTestRunner.class)
public class ReactNativeViewerTest {

    @Test
    public void rnViewerLoadsItsSourceAndSendsExtensionEventsToJs() throws Exception {
        // With frames paused, frame callbacks run only as the looper's clock is advanced by the
        // idling helpers.
        ShadowChoreographer.setPaused(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        List<String> js = new CopyOnWriteArrayList<>();
        JavaOnlyBridge.connect(reactContext, new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                // Each entry is the event name, a space, then the data string.
                js.add(eventName + " " + event.getString("data"));
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        });
        reactContext.onHostResume(activity);

        ViewManager manager = new ReactNativeViewerPackage().createViewManagers(reactContext).get(0);
        // modelType 1 asks for a 2D model, which the background check below relies on.
        JavaOnlyMap source = JavaOnlyMap.of("modelWorkspace", ViewerHost.newWorkspace().getPath(), "modelId", "model.bmv",
                "modelPath", "", "modelType", 1);
        View view = manager.createView(new ThemedReactContext(reactContext, activity),
                new ReactStylesDiffMap(JavaOnlyMap.of("source", source)), null, null);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);

        // The issue item appears only once the viewer UI is laid out, so the click below waits for
        // it.
        ViewerHost.await(() -> activity.findViewById(R.id.preview_bottom_item_issue) != null);
        // A 2D model has no background.
        assertFalse(new File(activity.getFilesDir(), "background/viewer_bg.png").exists());
        activity.findViewById(R.id.preview_bottom_item_issue).performClick();
        assertEquals(1, js.size());
        assertEquals("onNativeEvent", js.get(0).split(" ")[0]);
        // "onNativeEvent " is 14 characters, so substring(14) is the event's JSON data.
        assertEquals("brarevio_IssueList", new JSONObject(js.get(0).substring(14)).getString("ExtensionId"));

        // Looked up before the removal, since it can no longer be found through the activity
        // afterwards.
        ViewGroup container = activity.findViewById(com.brarevio.viewer.ui.R.id.ui_container);
        root.removeView(view);
        ViewerHost.idle(20);
        assertNull(BNFragment.findFragmentById(activity, R.id.viewer_fragment));
        // The layout's frame callbacks end with it.
        int[] layouts = {0};
        // A one-element array lets the lambda count; zero layouts over 100 idles means nothing
        // keeps laying out the removed container.
        container.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        ViewerHost.idle(100);
        assertEquals(0, layouts[0]);
    }
}
