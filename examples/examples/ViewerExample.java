/*
 * Hosts the viewer in a plain activity under Robolectric and opens one model named by system
 * properties. The viewer's fragment goes into HostActivity's container. Once the viewer reports
 * ready, the anonymous UI opens the model through the viewer field. Load and first-frame callbacks
 * set outcome and rendered, and report pumps the main looper until both are in or ten seconds
 * pass. It then prints the result and, if shown, the bottom bar's three labels; ReactNativeExample
 * reuses report with its own condition.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brarevio.api.BNFragment;
import com.brarevio.viewer.BNUIViewImpl;
import com.brarevio.viewer.BNViewerImpl;
import com.brarevio.viewer.ui.R;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The viewer example: an app's activity that hosts the viewer and opens one model, run under
 * Robolectric with the stand-ins.
 * mvn -q test -Dtest=ViewerExample -Dworkspace=DIR [-Dfolder=SUBFOLDER] -Dmodel=FILE [-D2d]
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample {

    public static class HostActivity extends FragmentActivity {
        /**
         * Given a generated id in onCreate so addFragment has a container id to place the viewer
         * in.
         */
        FrameLayout container;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            container = new FrameLayout(this);
            container.setId(View.generateViewId());
            setContentView(container);
        }
    }

    private volatile String outcome;
    /**
     * Set by the first rendered frame; together with outcome it decides when report may stop
     * early.
     */
    private volatile boolean rendered;
    private BNViewerImpl viewer;

    @Test
    public void run() throws InterruptedException {
        String workspace = System.getProperty("workspace", ""), folder = System.getProperty("folder", "");
        String model = System.getProperty("model", "");
        boolean is2d = Boolean.getBoolean("2d");
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();

        BNUIViewImpl ui = new BNUIViewImpl(null) {
            @Override
            public void onViewerReady(FrameLayout container) {
                super.onViewerReady(container);
                System.out.println("viewer ready, opening " + model + (is2d ? " (2D)" : " (3D)"));
                // The viewer field is already set here because it is assigned before the fragment
                // is added, which is what triggers this callback.
                viewer.loadBmv(activity, model, folder, is2d);
            }

            @Override
            public void onLoadModelSuccess() {
                super.onLoadModelSuccess();
                outcome = "model loaded";
            }

            @Override
            public void onLoadModelFail(Long error) {
                // Failure sets outcome, but done also needs rendered, so without a rendered frame
                // report runs to its ten-second limit.
                outcome = "model not loaded: error " + error + " (no readable file " + model + " in " + workspace + ")";
            }

            @Override
            public void onFirstRenderingFinished() {
                System.out.println("first frame rendered");
                rendered = true;
            }
        };
        // The last argument receives name and body pairs, which are printed as they come.
        viewer = new BNViewerImpl(ui, null, workspace, (name, body) -> System.out.println(name + " " + body));
        BNFragment.addFragment(activity, viewer.getFragment(), activity.container.getId(), "viewer", "viewer");

        report(activity, () -> outcome != null && rendered, () -> outcome);
    }

    /** Lets the viewer work until done (ten seconds at most), then prints the outcome and the bottom bar. */
    static void report(Activity activity, BooleanSupplier done, Supplier<String> outcome) throws InterruptedException {
        // Each pass advances the main looper by 10 ms and sleeps 10 ms of real time so work on
        // other threads can proceed; the deadline is wall-clock, so there are no more than about a
        // thousand passes.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        // A null outcome means the wait timed out with no load callback at all.
        System.out.println(outcome.get() == null ? "no answer from the viewer" : outcome.get());
        TextView issue = activity.findViewById(R.id.preview_bottom_item_issue);
        // The markup and mode-switcher labels are read only when the issue label is found, and are
        // expected alongside it.
        if (issue != null) {
            System.out.println("bottom bar: " + issue.getText() + " | "
                    + ((TextView) activity.findViewById(R.id.preview_bottom_item_markup)).getText() + " | "
                    + ((TextView) activity.findViewById(R.id.preview_bottom_item_mode_switcher)).getText());
        }
    }
}
