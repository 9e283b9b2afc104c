package com.brarevio.viewer;

import static com.brarevio.viewer.ViewerHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.brarevio.api.extensions.BNExtension;
import com.brarevio.api.extensions.BNExtensionDayNightMode;
import com.brarevio.api.extensions.BNExtensionIssueList;
import com.brarevio.api.extensions.BNExtensionMarkup;
import com.brarevio.api.extensions.BNExtensionSnapshot;
import com.brarevio.viewer.helpers.BNKeyboardInputResultHandler;
import com.brarevio.viewer.ui.R;

import java.io.File;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private ViewerHost host;

    @After
    public void close() {
        host.close();
    }

    private String text(int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }

    @Test
    public void openingAModelShowsTheBottomBarAndSetsTheBackground() {
        host = new ViewerHost().load();
        assertEquals("Issues Markup Night mode", text(R.id.preview_bottom_item_issue) + " "
                + text(R.id.preview_bottom_item_markup) + " " + text(R.id.preview_bottom_item_mode_switcher));
        assertTrue(new File(host.activity.getFilesDir(), "background/viewer_bg.png").exists());
    }

    @Test
    public void aMissingModelReportsFailure1001() {
        host = new ViewerHost();
        host.await("ready");
        host.viewer.loadBmv(host.activity, "missing.bmv", "", false);
        host.await("failed 1001");
        assertNull(host.activity.findViewById(R.id.preview_bottom_item_issue));
    }

    @Test
    public void theDayNightSwitchNamesTheModeThatTheNextTapGives() {
        host = new ViewerHost().load();
        BNExtensionDayNightMode mode = (BNExtensionDayNightMode) host.viewer.getExtension(BNExtensionDayNightMode.Type);
        host.activity.findViewById(R.id.preview_bottom_item_mode_switcher).performClick();
        assertTrue(mode.isNightMode());
        assertEquals("Day mode", text(R.id.preview_bottom_item_mode_switcher));
        host.activity.findViewById(R.id.preview_bottom_item_mode_switcher).performClick();
        assertFalse(mode.isNightMode());
        assertEquals("Night mode", text(R.id.preview_bottom_item_mode_switcher));
    }

    @Test
    public void theIssuesButtonReportsTheIssueList() throws Exception {
        host = new ViewerHost().load();
        host.activity.findViewById(R.id.preview_bottom_item_issue).performClick();
        JSONObject event = new JSONObject(host.events.get(0));
        assertEquals("ExtensionExecuted", event.getString("EventType"));
        assertEquals(BNExtensionIssueList.Type, event.getString("ExtensionId"));
    }

    @Test
    public void extensionsAreMadeOnceByTheirOwnType() {
        host = new ViewerHost().load();
        for (String type : new String[]{BNExtensionMarkup.Type, BNExtensionSnapshot.Type, BNExtensionDayNightMode.Type, BNExtensionIssueList.Type}) {
            BNExtension extension = host.viewer.getExtension(type);
            assertEquals(type, extension.type());
            assertSame(extension, host.viewer.getExtension(type));
        }
        assertNull(host.viewer.getExtension("brarevio_Unknown"));
    }

    @Test
    public void theViewerPausesResumesAndExitsWithTheFragment() {
        host = new ViewerHost().load();
        BNViewer view = host.glView();
        assertSame(view, ((BNAppContext) view.mAppContext).getOwner());
        host.controller.pause();
        assertNull(view.mTimer);
        host.controller.resume();
        assertNotNull(view.mTimer);
        host.viewer.getFragment().onLowMemory();
        BNKeyboardInputResultHandler handler = BNKeyboardInputResultHandler.instance();
        host.controller.pause().stop().destroy();
        await(() -> host.ui.contains("exit"));
        assertNotSame(handler, BNKeyboardInputResultHandler.instance());
    }

    @Test
    public void theWorkspaceCanBeSetBeforeAndAfterTheViewerExists() {
        host = new ViewerHost();
        File before = ViewerHost.newWorkspace(), after = ViewerHost.newWorkspace();
        new File(host.workspace, "model.bmv").delete();
        host.viewer.setWorkspace(before.getPath());
        host.load();
        new File(before, "model.bmv").delete();
        new File(after, "floor1").mkdir();
        new File(after, "model.bmv").renameTo(new File(after, "floor1/model.bmv"));
        host.viewer.setWorkspace(after.getPath());
        host.ui.clear();
        host.viewer.loadBmv(host.activity, "model.bmv", "floor1", true);
        host.await("loaded");
    }

    @Test
    public void aModelAskedForBeforeTheFragmentHasAnActivityLoads() {
        host = new ViewerHost();
        host.viewer.loadBmv(host.activity, "model.bmv", "", false);
        // The waiting request can be saved with the arguments.
        Parcel.obtain().writeBundle(host.viewer.getFragment().getArguments());
        host.await("loaded");
        assertTrue(new File(host.activity.getFilesDir(), "background/viewer_bg.png").exists());
    }

    @Test
    public void aRebuiltViewKeepsTheListenerAndLoadsWhatWasAskedForMeanwhile() {
        host = new ViewerHost().load();
        FragmentManager fragments = host.activity.getSupportFragmentManager();
        Fragment fragment = host.viewer.getFragment();
        fragments.beginTransaction().detach(fragment).commitNow();
        host.ui.clear();
        fragment.onLowMemory();
        host.viewer.loadBmv(host.activity, "model.bmv", "", false);
        fragments.beginTransaction().attach(fragment).commitNow();
        host.await("ready");
        host.await("loaded");
    }

    @Test
    public void theFirstFrameIsReportedOnceThoughMoreAreDrawnBeforeTheUiThreadRuns() throws Exception {
        host = new ViewerHost();
        host.await("ready");
        host.viewer.loadBmv(host.activity, "model.bmv", "", false);
        for (int i = 0; i < 10; i++) {
            host.glView().resume();
            Thread.sleep(40);
        }
        host.await("rendered");
        ViewerHost.idle(50);
        assertEquals(1, Collections.frequency(host.ui, "rendered"));
    }
}
