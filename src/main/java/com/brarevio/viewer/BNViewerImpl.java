/*
 * Bridges a UI layer and a viewer fragment. It becomes the UI's extension manager and the
 * fragment's viewer event listener, and it creates a fragment with the workspace in its arguments
 * when none is given. Viewer event codes arriving in sendEvent are mapped to UI callbacks. Load
 * requests pass through to the fragment with a callback that sets a background for 3D models.
 * Extensions are built lazily from native handles of the fragment's viewer and cached by type, so
 * getExtension needs that viewer to exist for the types that use one.
 */
package com.brarevio.viewer;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.brarevio.api.BNFragment;
import com.brarevio.api.IBNExtensionManager;
import com.brarevio.api.IBNUIView;
import com.brarevio.api.extensions.BNExtension;
import com.brarevio.api.extensions.BNExtensionDayNightMode;
import com.brarevio.api.extensions.BNExtensionIssueList;
import com.brarevio.api.extensions.BNExtensionMarkup;
import com.brarevio.api.extensions.BNExtensionSnapshot;
import com.brarevio.utils.BNResourceUtil;
import com.brarevio.viewer.extensions.BNExtensionDayNightModeImpl;
import com.brarevio.viewer.extensions.BNExtensionIssueListImpl;
import com.brarevio.viewer.extensions.BNExtensionMarkupImpl;
import com.brarevio.viewer.extensions.BNExtensionSnapshotImpl;
import com.brarevio.viewer.listener.BNKeyboardInputRequest;
import com.brarevio.viewer.listener.BNViewerEventListener;

import java.util.HashMap;
import java.util.Objects;

public class BNViewerImpl implements BNViewerEventListener, IBNExtensionManager {

    private BNViewerFragment mViewerFragment;
    private IBNViewerEventsHandler mEventsHandler;
    private final IBNUIView mUIInterface;
    private HashMap<String, BNExtension> mExtensions = new HashMap<>();

    public BNViewerImpl(IBNUIView UIInterface, BNFragment viewerFragment, String workspace,
                        IBNViewerEventsHandler eventsHandler){
        mUIInterface = UIInterface;
        mUIInterface.setExtensionManager(this);

        // A new fragment gets the workspace through its arguments, where createView reads it under
        // kWorkspace when the viewer is built.
        if (viewerFragment == null){
            mViewerFragment = new BNViewerFragment();
            Bundle arg = new Bundle();
            arg.putString(BNViewerFragment.kWorkspace, workspace);
            mViewerFragment.setArguments(arg);
        }
        else{
            // A fragment passed in must be a BNViewerFragment, or this cast throws
            // ClassCastException.
            mViewerFragment = (BNViewerFragment)viewerFragment;
        }

        // Until the fragment has a viewer, the listener is only stored and later handed to the
        // BNViewer constructor; after that it is added to the viewer directly. Either way, viewer
        // events reach sendEvent below.
        mViewerFragment.attachViewerEventsListener(this);

        mEventsHandler = eventsHandler;
    }

    public void setWorkspace(String workspace){
        // The fragment applies this to its viewer if one exists; otherwise it writes it into its
        // arguments, but only if arguments are set.
        mViewerFragment.setWorkspace(workspace);
    }

    public void loadBmv(final Context context, String fileId, String workingFolder, boolean is2d){
        // Local-file form: all server fields are empty, and fileId is used as the document id.
        loadBmv(context, "", "", "", fileId, "", "", "", "", "", workingFolder, is2d);
    }

    /**
     *
     * @param token If application connects to a server, please pass a valid token
     * @param workingFolder The relative path of working path relative to the workspace, it can be empty
     */
    public void loadBmv(final Context context, final String server, final String cId, final String projectId, final String fileId, final String versionId, final String viewId,
                        final String api, final String propertiesApi, final String token, final String workingFolder, final boolean is2d)
    {
        // With a delay of 0, the fragment posts the load on its viewer at once. Without an
        // activity or viewer, it stores the request until createView. The callback is a transient
        // field of that stored request, so it is lost if the arguments are serialized.
        mViewerFragment.loadBmv(server, cId, projectId, fileId, versionId, viewId, api, propertiesApi, token, workingFolder, is2d, new Runnable() {
            @Override
            public void run() {
                // 2D loads keep the viewer's default background; only 3D loads copy and apply the
                // image.
                if (is2d) {
                    return;
                }
                BNResourceUtil.copyFilesFromAssets(context, "background", "viewer_bg.png", true);
                // This runs right after the viewer's loadBmv inside the fragment, so the viewer
                // exists here.
                mViewerFragment.setBackgroundWithImage("background/viewer_bg.png");
            }
        }, 0);

    }

    /**
     * The fragment builds its viewer in onActivityCreated, so the host has to attach it before the
     * viewer or extensions can be used.
     */
    public BNFragment getFragment(){
        return mViewerFragment;
    }

    private class EventResult{
    }


    @Override
    public void sendEvent(int eventType, MotionEvent event, Object param1, Object param2) {
        // Codes not listed are ignored. param1 must be a Long for VIEW_FILE_LOAD_FAIL and a
        // BNKeyboardInputRequest for VIEW_KEYBOARD_INPUT_START.
        switch (eventType){
            case VIEW_SURFACE_CREATED:
                if (mUIInterface != null){
                    // The root view is the FrameLayout made in the fragment's onCreateView, which
                    // holds the viewer.
                    mUIInterface.onViewerReady((FrameLayout)mViewerFragment.getView());
                }
                break;
            case VIEW_SURFACE_DESTROY:
                if (mUIInterface != null){
                    mUIInterface.onViewerExit();
                }
                break;
            case VIEW_FILE_LOAD_COMPLETE:
                if (mUIInterface != null){
                    mUIInterface.onLoadModelSuccess();
                }
                break;
            case VIEW_FILE_LOAD_FAIL:
                if (mUIInterface != null){
                    mUIInterface.onLoadModelFail((Long)param1);
                }
                break;
            case VIEW_FIRST_FRAME_RENDER:
                if (mUIInterface != null){
                    mUIInterface.onFirstRenderingFinished();
                }
                break;
            case VIEW_PREPARE_OPEN_MODEL:
                if (mUIInterface != null){
                    mUIInterface.showIndeterminateLoading();
                }
                break;
            case VIEW_KEYBOARD_INPUT_START:
                if (mUIInterface != null){
                    // The cast fails if another type is sent with this code.
                    BNKeyboardInputRequest request = (BNKeyboardInputRequest)param1;
                    mUIInterface.onKeyboardInputStart(request.textColor, request.textSize, request.callback);
                }
                break;
            default:
        }
    }

    @Override
    public BNExtension getExtension(String type) {
        // Each extension is created once per type and then cached. Unknown types return null and
        // nothing is cached.
        if (!mExtensions.containsKey(type)) {
            BNExtension extension = null;
            switch (type) {
                case BNExtensionMarkup.Type:
                    long pMarkup = mViewerFragment.getViewer().getNativeMarkup();
                    // Markup depends on the snapshot extension. This nested call creates and
                    // caches it if needed, so markup and later callers share the same snapshot
                    // instance. requireNonNull below throws if the fragment has no activity.
                    BNExtension snapshotExtension = getExtension(BNExtensionSnapshot.Type);
                    extension = new BNExtensionMarkupImpl(mEventsHandler, pMarkup, Objects.requireNonNull(mViewerFragment.getActivity()), snapshotExtension);
                    break;
                case BNExtensionSnapshot.Type:
                    long pSnapshot = mViewerFragment.getViewer().getNativeSnapshot();
                    BNExtensionSnapshotImpl snapshot = new BNExtensionSnapshotImpl(pSnapshot, mViewerFragment.getViewer());
                    // The snapshot is registered as a viewer listener once, because it is cached
                    // after creation.
                    mViewerFragment.getViewer().addViewerEventsListener(snapshot);
                    extension = snapshot;
                    break;
                case BNExtensionDayNightMode.Type:
                    long pDayNightMode = mViewerFragment.getViewer().getNativeDayNightMode();
                    extension = new BNExtensionDayNightModeImpl(mEventsHandler, pDayNightMode);
                    break;
                case BNExtensionIssueList.Type:

                    // Issue list needs no native handle, so it can be created before the viewer
                    // exists.
                    extension = new BNExtensionIssueListImpl(mEventsHandler);

                default:
                    break;
            }

            // Unknown types are not cached, so a later call with the same type runs the switch
            // again.
            if (extension == null) {
                return null;
            }

            mExtensions.put(type, extension);

            return extension;
        }
        else {
            return mExtensions.get(type);
        }
    }
}
