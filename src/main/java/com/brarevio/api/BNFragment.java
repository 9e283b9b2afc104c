/*
 * Static helpers that run fragment transactions on the support fragment manager of a context cast
 * to FragmentActivity, so each call throws ClassCastException for any other context. Add, replace
 * and remove each commit a transaction, and only add records a back stack entry, which
 * popTopFragment can later undo.
 */
package com.brarevio.api;

import android.content.Context;

import androidx.annotation.Keep;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

@Keep
public class BNFragment extends Fragment {

    /**
     * Adds the fragment under fragmentTag and pushes a back stack entry named tag, so a later
     * popTopFragment reverses this add.
     */
    public static void addFragment(Context context, Fragment fragment, int containerViewId, String fragmentTag, String tag) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .add(containerViewId, fragment, fragmentTag)
                .addToBackStack(tag)
                .commit();
    }

    public static void replaceFragment(Context context, Fragment fragment, int containerViewId) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .replace(containerViewId, fragment)
                .commit();
    }

    public static void removeFragment(Context context, Fragment fragment) {
        ((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
                .remove(fragment)
                .commit();
    }

    public static void popTopFragment(Context context) {
        ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
    }

    /**
     * Returns null when nothing matches, and throws ClassCastException if the fragment found is
     * not a BNFragment.
     */
    public static BNFragment findFragmentByTag(Context context, String tag) {
        return (BNFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(tag);
    }

    public static BNFragment findFragmentById(Context context, int containerViewId) {
        return (BNFragment) ((FragmentActivity) context).getSupportFragmentManager().findFragmentById(containerViewId);
    }
}
