/*
 * Stands in for a React Native app hosting RNViewer under Robolectric. A bridge stub carries the
 * view's events to a printing emitter that plays the JS side. The package's first view manager
 * builds the view from a source prop made of system properties. A viewer event listener records
 * whether the model loaded. The view must be created before the fragment lookup, and the listener
 * must be attached before report starts pumping the main looper, because report stops as soon as
 * outcome is set.
 */
package examples;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.brarevio.api.BNFragment;
import com.brarevio.nativeViewer.R;
import com.brarevio.nativeViewer.ReactNativeViewerPackage;
import com.brarevio.viewer.BNViewerFragment;
import com.brarevio.viewer.listener.BNViewerEventListener;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.RCTEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.react.JavaOnlyBridge;

/**
 * The React Native example: plays React Native's part for RNViewer (the package, the view
 * manager, the source prop) and the JS side's (onNativeEvent), run under Robolectric.
 * mvn -q test -Dtest=ReactNativeExample -Dworkspace=DIR [-Dfolder=SUBFOLDER] -Dmodel=FILE [-D2d]
 */
@RunWith(RobolectricTestRunner.class)
public class ReactNativeExample {
    /**
     * Written by the viewer event listener and polled by report's lambdas; volatile so the polling
     * loop sees the write whichever thread makes it.
     */
    private volatile String outcome;

    @Test
    public void run() throws InterruptedException {
        // Frames come one display interval apart, as on a device: RNViewer lays out on every frame.
        ShadowChoreographer.setPaused(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReactApplicationContext reactContext = new ReactApplicationContext(activity);
        // Events the view sends to JS arrive here; only the data string of each is printed.
        JavaOnlyBridge.connect(reactContext, new RCTEventEmitter() {
            @Override
            public void receiveEvent(int targetTag, String eventName, WritableMap event) {
                System.out.println("JS " + eventName + ": " + event.getString("data"));
            }

            @Override
            public void receiveTouches(String eventName, WritableArray touches, WritableArray changedIndices) {
            }
        });
        // Marks the host as resumed with this activity before the view manager runs.
        reactContext.onHostResume(activity);

        ViewManager manager = new ReactNativeViewerPackage().createViewManagers(reactContext).get(0);
        // Missing properties become empty strings; modelType is 1 only when Boolean.getBoolean
        // finds the 2d property set to "true" (any case), otherwise 0.
        JavaOnlyMap source = JavaOnlyMap.of("modelWorkspace", System.getProperty("workspace", ""),
                "modelId", System.getProperty("model", ""), "modelPath", System.getProperty("folder", ""),
                "modelType", Boolean.getBoolean("2d") ? 1 : 0);
        // The fragment lookup below depends on this call having added the viewer fragment under
        // R.id.viewer_fragment.
        View view = manager.createView(new ThemedReactContext(reactContext, activity),
                new ReactStylesDiffMap(JavaOnlyMap.of("source", source)), null, null);
        // The viewer's own events, as an app's log would show them.
        ((BNViewerFragment) BNFragment.findFragmentById(activity, R.id.viewer_fragment)).attachViewerEventsListener(
                (type, motion, param, extra) -> {
                    // Load completion and load failure both set outcome, which ends report's wait;
                    // other event types are ignored.
                    if (type == BNViewerEventListener.VIEW_FILE_LOAD_COMPLETE) outcome = "model loaded";
                    if (type == BNViewerEventListener.VIEW_FILE_LOAD_FAIL) outcome = "model not loaded: error " + param;
                });
        // Attaching the view only after the listener is in place means no load event can be
        // missed.
        activity.setContentView(view);

        // The done condition is just a non-null outcome, so a failed load also ends the wait.
        ViewerExample.report(activity, () -> outcome != null, () -> outcome);
    }
}
