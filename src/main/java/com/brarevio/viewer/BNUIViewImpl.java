/*
 * Supplies the viewer's Android UI. The container handed over by the viewer becomes the root for a
 * bottom bar, inflated when a model loads, whose markup, day/night and issue buttons drive the
 * matching extensions from the extension manager. onLoadModelSuccess does nothing until
 * onViewerReady has stored the container, and a keyboard request needs that container too. A
 * hierarchy listener lets the helper relayout the container each time a child is added, the bar
 * included. Keyboard input runs in a separate activity whose result reaches the caller through a
 * shared handler; onViewerExit releases that handler and the preference helper, and the remaining
 * callbacks are empty.
 */
package com.brarevio.viewer;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarevio.api.BNCallback;
import com.brarevio.api.IBNExtensionManager;
import com.brarevio.api.IBNUIView;
import com.brarevio.api.extensions.BNExtensionDayNightMode;
import com.brarevio.api.extensions.BNExtensionIssueList;
import com.brarevio.api.extensions.BNExtensionMarkup;
import com.brarevio.viewer.fragments.BNExtensionMarkupFragment;
import com.brarevio.viewer.helpers.BNKeyboardInputResultHandler;
import com.brarevio.viewer.helpers.BNPreferenceHelper;
import com.brarevio.viewer.ui.R;

public class BNUIViewImpl implements IBNUIView, View.OnClickListener {

    private IBNUIHelper mUIHelper = null;
    private FrameLayout mUIContainer = null;
    private IBNExtensionManager mExtMgr = null;

    public BNUIViewImpl(IBNUIHelper helper) {
        mUIHelper = helper;
    }

    @Override
    public void onViewerReady(FrameLayout container) {
        mUIContainer = container;
        // The id is set before the helper check, so the container gets its id even without a
        // helper.
        mUIContainer.setId(R.id.ui_container);

        if (mUIHelper == null) {
            return;
        }

        // Only additions trigger a relayout; removals are ignored.
        mUIContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewAdded(View parent, View child) {
                if (mUIHelper != null)
                    mUIHelper.updateLayout((ViewGroup)parent);
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });
    }

    @Override
    public void onViewerExit() {
        BNPreferenceHelper.release();
        BNKeyboardInputResultHandler.release();
    }

    @Override
    public void setExtensionManager(IBNExtensionManager mgr) {
        mExtMgr = mgr;
    }

    @Override
    public void onLoadModelSuccess() {
        if (mUIContainer == null)
            return;

        // With attachToRoot true, inflate returns the container itself. The lookups below
        // therefore search the whole container, and adding the bar triggers the helper's relayout.
        View root = LayoutInflater.from(mUIContainer.getContext()).inflate(R.layout.layout_uicontainer, mUIContainer, true);
        // The issue button is wired without a support check, unlike the two buttons below.
        root.findViewById(R.id.preview_bottom_item_issue).setOnClickListener(this);
        View view = root.findViewById(R.id.preview_bottom_item_markup);
        // setExtensionManager must have been called first.
        if (mExtMgr.getExtension(BNExtensionMarkup.Type).isSupport()) {
            view.setOnClickListener(this);
        } else {
            // An unsupported extension's button is hidden with GONE, so it takes no space in the
            // bar.
            view.setVisibility(View.GONE);
        }

        view = root.findViewById(R.id.preview_bottom_item_mode_switcher);
        if (mExtMgr.getExtension(BNExtensionDayNightMode.Type).isSupport()) {
            view.setOnClickListener(this);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPartSelected(String propertyId) {

    }

    @Override
    public void onModelClick(MotionEvent motionEvent, String propertyInfo, String propertiesInfo) {

    }

    @Override
    public void onInfoClicked(String id, int type) {

    }

    @Override
    public void showIndeterminateLoading() {
    }

    @Override
    public void setLoadingProgress(int progress) {

    }

    @Override
    public void onLoadModelCancel() {

    }

    @Override
    public void onLoadModelFail(Long error) {

    }

    @Override
    public void onFirstRenderingFinished() {

    }

    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onBeginInteractions() {

    }

    @Override
    public void setLoadingProgressMessage(String msg) {

    }

    @Override
    public void existFullScreen() {

    }

    @Override
    public void onKeyboardInputStart(int colour, float size, BNCallback callback) {
        Bundle bundle = new Bundle();
        // Requires onViewerReady to have supplied the container.
        bundle.putInt(BNKeyboardInputActivity.kTextColor, colour);
        bundle.putFloat(BNKeyboardInputActivity.kTextSize, size);
        Intent it = new Intent(mUIContainer.getContext(), BNKeyboardInputActivity.class);
        it.putExtras(bundle);

        mUIContainer.getContext().startActivity(it);
        // The callback is queued with the shared handler, which onViewerExit releases.
        BNKeyboardInputResultHandler.instance().addCallback(callback);
    }

    @Override
    public void onKeyboardInputEnd(boolean save) {

    }

    @Override
    public void onFetchingPartsFailed(int errorNo, String errorMsg) {

    }

    @Override
    public void onFetchingLayersFailed(int errorNo, String errorMsg) {

    }

    @Override
    public void onFetchingPartsSuccess(long modelId, Bundle parts) {

    }

    @Override
    public void onFetchingLayersSuccess(long modelId, int layerCount, boolean hasOthers) {

    }

    @Override
    public void onUpdateLayer(String layer) {

    }

    @Override
    public void onPartsSelected(final long[] propertiesId) {

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. The casts rely on each type returning that extension class.
        int id = v.getId();
        if (id == R.id.preview_bottom_item_markup) {

            BNExtensionMarkup extension = (BNExtensionMarkup)mExtMgr.getExtension(BNExtensionMarkup.Type);
            // The fragment is shown in the container before the extension is told it launched.
            BNExtensionMarkupFragment.work(mUIContainer, extension);
            extension.onLaunched();

        } else if (id == R.id.preview_bottom_item_mode_switcher) {
            BNExtensionDayNightMode extension = (BNExtensionDayNightMode)mExtMgr.getExtension(BNExtensionDayNightMode.Type);
            extension.onExecute();

            // The mode switcher must be a TextView. After the toggle, its label names the mode a
            // further tap would switch to: day mode while in night mode, and night mode otherwise.
            TextView tv = (TextView)v;
            int label;
            if (extension.isNightMode()) {
                label = R.string.preview_bottom_day_mode;
            } else {
                label = R.string.preview_bottom_night_mode;
            }
            tv.setText(label);

        } else if (id == R.id.preview_bottom_item_issue) {
            BNExtensionIssueList extension = (BNExtensionIssueList)mExtMgr.getExtension(BNExtensionIssueList.Type);
            extension.onExecute();
        }
    }
}
