/*
 * Drives BNFragment's static helpers on one activity container: add, find by tag and id, pop,
 * replace twice and remove. Fragment transactions run on the main looper, so each step idles it
 * before checking.
 */
package com.brarevio.api;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BNFragmentTest {

    @Test
    public void fragmentsAreAddedReplacedRemovedAndPopped() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // The helpers place fragments by container id, so the layout needs one.
        container.setId(View.generateViewId());
        activity.setContentView(container);
        int id = container.getId();

        BNFragment first = new BNFragment(), second = new BNFragment(), third = new BNFragment();
        BNFragment.addFragment(activity, first, id, "first", "first");
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, BNFragment.findFragmentByTag(activity, "first"));
        assertSame(first, BNFragment.findFragmentById(activity, id));
        // Popping right after the add removes first, so addFragment put it on the back stack.
        BNFragment.popTopFragment(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BNFragment.findFragmentByTag(activity, "first"));

        BNFragment.replaceFragment(activity, second, id);
        shadowOf(Looper.getMainLooper()).idle();
        // After two replaces only the latest fragment sits in the container.
        BNFragment.replaceFragment(activity, third, id);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(third, BNFragment.findFragmentById(activity, id));
        BNFragment.removeFragment(activity, third);
        shadowOf(Looper.getMainLooper()).idle();
        // removeFragment leaves nothing in the container.
        assertNull(BNFragment.findFragmentById(activity, id));
    }
}
