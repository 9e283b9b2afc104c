/*
 * Shows the markup toolbar and forwards its buttons to a connected markup extension. work adds the
 * fragment to a container and connects the extension. When the view is created, the tool chosen
 * last time, kept in preferences, is started by a simulated click. Tool buttons start a tool and
 * mark it selected. Save and cancel end the extension, store the selected tool and pop the
 * fragment, and destroying the view otherwise cancels any markup still connected.
 */
package com.brarevio.viewer.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.brarevio.api.BNFragment;
import com.brarevio.api.extensions.BNExtensionMarkup;
import com.brarevio.viewer.helpers.BNPreferenceHelper;
import com.brarevio.viewer.ui.R;

public class BNExtensionMarkupFragment extends BNExtensionFragment implements View.OnClickListener {
    private final String kLastSelected = "lastSelectedMarkup";
    /**
     * The tool button currently highlighted; clicks on it again are ignored.
     */
    private View mLastSelected = null;

    public static void work(FrameLayout container, BNExtensionMarkup markup) {
        if (markup == null) return;
        BNExtensionMarkupFragment fragment = new BNExtensionMarkupFragment();
        BNFragment.addFragment(container.getContext(), fragment, container.getId(), BNExtensionMarkupFragment.class.getName(), "markup_toolbar");
        fragment.connect(markup);
    }

    public BNExtensionMarkupFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.layout_markup, container, false);
        layout.findViewById(R.id.markup_item_free).setOnClickListener(this);
        layout.findViewById(R.id.markup_item_arrow).setOnClickListener(this);
        layout.findViewById(R.id.markup_item_rectangle).setOnClickListener(this);
        layout.findViewById(R.id.markup_item_cloud).setOnClickListener(this);
        layout.findViewById(R.id.markup_item_text).setOnClickListener(this);
        layout.findViewById(R.id.general_save).setOnClickListener(this);
        layout.findViewById(R.id.general_cancel).setOnClickListener(this);

        // Freehand is the default on first use. The extension must already be connected, because
        // onClick calls into it.
        int id = BNPreferenceHelper.getInstance(getActivity()).getInt(kLastSelected, R.id.markup_item_free);
        onClick(layout.findViewById(id));
        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //dismiss if not intercepted
        BNExtensionMarkup markup = (BNExtensionMarkup) extension();
        // Only an extension not already closed through exit reaches this point, so markup left
        // open when the fragment goes away is cancelled.
        if (markup != null) markup.onTerminated(false);
    }

    @Override
    public void onClick(View v) {
        if (mLastSelected == v) return;
        int id = v.getId();
        BNExtensionMarkup markup = (BNExtensionMarkup) extension();
        if (id == R.id.markup_item_text) {
            markup.startText();
        } else if (id == R.id.markup_item_arrow) {
            markup.startLine();
        } else if (id == R.id.markup_item_free) {
            markup.startFreehand();
        } else if (id == R.id.markup_item_rectangle) {
            markup.startRectangle();
        } else if (id == R.id.markup_item_cloud) {
            markup.startCloud();
        } else {
            if (id == R.id.general_save) {
                exit(markup, true);
            } else if (id == R.id.general_cancel) {
                exit(markup, false);
            }
            // Save and cancel buttons are never marked as selected.
            v = null;
        }
        if (v != null && v != mLastSelected) {
            if (mLastSelected != null) mLastSelected.setSelected(false);
            mLastSelected = v;
            mLastSelected.setSelected(true);
        }
    }

    private void exit(BNExtensionMarkup markup, boolean save) {
        markup.onTerminated(save);
        // Cleared so onDestroyView does not terminate the extension a second time.
        mExtension = null;
        // Stores the highlighted tool so the next toolbar starts with it.
        BNPreferenceHelper.getInstance(getContext()).putInt(kLastSelected, mLastSelected.getId());
        BNFragment.popTopFragment(getActivity());
    }
}
