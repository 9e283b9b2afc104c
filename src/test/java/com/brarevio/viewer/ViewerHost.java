package com.brarevio.viewer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.brarevio.api.BNCallback;
import com.brarevio.api.BNFragment;
import com.brarevio.viewer.listener.BNViewerEventListener;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The tests' host app: a FragmentActivity with BNViewerImpl, BNUIViewImpl and the viewer fragment,
 * recording the UI calls, the extension events and the viewer's event codes.
 */
public class ViewerHost implements IBNViewerEventsHandler, BNViewerEventListener {
    public final ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
    public final FragmentActivity activity = controller.get();
    public final File workspace = newWorkspace();
    public final List<String> ui = new CopyOnWriteArrayList<>();
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final List<Integer> codes = new CopyOnWriteArrayList<>();
    public final BNViewerImpl viewer;

    public ViewerHost() {
        FrameLayout container = new FrameLayout(activity);
        container.setId(View.generateViewId());
        activity.setContentView(container);
        viewer = new BNViewerImpl(new BNUIViewImpl(null) {
            @Override
            public void onViewerReady(FrameLayout parent) {
                super.onViewerReady(parent);
                ui.add("ready");
            }

            @Override
            public void onLoadModelSuccess() {
                super.onLoadModelSuccess();
                ui.add("loaded");
            }

            @Override
            public void onLoadModelFail(Long error) {
                ui.add("failed " + error);
            }

            @Override
            public void onFirstRenderingFinished() {
                ui.add("rendered");
            }

            @Override
            public void onKeyboardInputStart(int colour, float size, BNCallback callback) {
                super.onKeyboardInputStart(colour, size, callback);
                ui.add("keyboard");
            }

            @Override
            public void onViewerExit() {
                super.onViewerExit();
                ui.add("exit");
            }
        }, null, workspace.getPath(), this);
        BNFragment.addFragment(activity, viewer.getFragment(), container.getId(), "viewer", "viewer");
    }

    /** A folder with an empty model file, model.bmv. */
    public static File newWorkspace() {
        try {
            File folder = Files.createTempDirectory("workspace").toFile();
            new File(folder, "model.bmv").createNewFile();
            return folder;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens model.bmv once the viewer is ready and waits for it and the first frame. */
    public ViewerHost load() {
        await("ready");
        viewer.loadBmv(activity, "model.bmv", "", false);
        await("loaded");
        await("rendered");
        glView().addViewerEventsListener(this);
        idle(10);
        return this;
    }

    public BNViewer glView() {
        return ((BNViewerFragment) viewer.getFragment()).getViewer();
    }

    public void await(String call) {
        await(() -> ui.contains(call));
    }

    public static void await(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); idle(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    /** Lets the main looper run for that many milliseconds while the GL threads work. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void close() {
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
        idle(50);
    }

    @Override
    public void onEvent(String eventName, String eventBody) {
        events.add(eventBody);
    }

    @Override
    public void sendEvent(int eventType, MotionEvent event, Object param, Object extraParam) {
        codes.add(eventType);
    }
}
