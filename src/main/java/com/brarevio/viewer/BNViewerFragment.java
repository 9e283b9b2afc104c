package com.brarevio.viewer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.brarevio.api.BNFragment;
import com.brarevio.viewer.listener.BNViewerEventListener;

import java.io.Serializable;

/**
 * Hosts a BNViewer in a FrameLayout. The viewer is built in onActivityCreated and destroyed in
 * onDestroyView, so it is null outside that span.
 */
public class BNViewerFragment extends BNFragment {
    public static final String kWorkspace = "BNWorkspace";

    protected BNViewer mViewer = null;

    protected BNViewerEventListener mListener;

    static{
        // Runs once when the class is initialised, before any BNViewer is constructed.
        System.loadLibrary("BNViewer");
    }

    public BNViewerFragment() {
        super();
        setHasOptionsMenu(true);
    }

    /**
     * Before the viewer exists only the latest listener is kept. It goes to the BNViewer
     * constructor, and again to each viewer built when the view is created again.
     */
    public void attachViewerEventsListener(BNViewerEventListener listener){
        if (mViewer != null){
            mViewer.addViewerEventsListener(listener);
        }
        else{
            mListener = listener;
        }
    }

    /**
     * Before the viewer exists the value is kept in the arguments for createView to read. Without
     * arguments it is dropped.
     */
    public void setWorkspace(String workspace){
        if (mViewer != null){
            mViewer.setWorkspace(workspace);
        }
        else if (getArguments() != null){
            getArguments().putString(kWorkspace, workspace);
        }
    }

    public BNViewer getViewer() {
        return mViewer;
    }

    /**
     * Override to build your own View for viewer
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The viewer is normally still null here; createView adds it once the activity exists.
        FrameLayout view = new FrameLayout(inflater.getContext());

        if (mViewer != null) {
            view.addView(mViewer);
        }
        //set an ID for this layout
        view.setId(View.generateViewId());

        return view;
    }

    @Override
    public void onDestroyView(){
        // The viewer is destroyed before the base class tears down the view, while getView() still
        // returns the layout.
        destroyView();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mViewer != null){
            mViewer.resume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mViewer != null){
            mViewer.pause();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstance)
    {
        super.onActivityCreated(savedInstance);
        // Relies on onCreateView returning a FrameLayout.
        createView((FrameLayout)getView());
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mViewer != null){
            mViewer.onMemoryWarning(3);
        }
    }

    public void setBackgroundWithImage(String assetsPath) { mViewer.setBackgroundWithImage(assetsPath); }

    public static final String KEY_PHONE_FLAG = "BNViewerPhone";

    /**
     *
     * @param token If application connects to a server, please pass a valid token
     * @param workingFolder The relative path of working path relative to the workspace, it can be empty
     * @param setBackground The callback run after loading is started, application can set background here,
     *                      e.g. with setBackgroundWithImage()
     */
    public void loadBmv(final String server, final String cId, final String projectId, final String documentId, final String versionId, final String viewId,
                        final String api, final String propertiesApi, final String token, final String workingFolder, final boolean is2d, final Runnable setBackground, long delayToLoad)
    {
        // Without an activity or a viewer the request is stored in the arguments under
        // ARGS_DESIGN_DATA, beside the other arguments, and createView carries it out.
        if (getActivity() == null || mViewer == null){
            Bundle arg = getArguments() != null ? getArguments() : new Bundle();
            arg.putSerializable(ARGS_DESIGN_DATA, new Bmv2d(server, cId, projectId, documentId, versionId, viewId, api, propertiesApi, token, workingFolder, is2d, setBackground, delayToLoad));
            setArguments(arg);
            return;
        }

        // With an existing viewer the load is posted to the UI thread after delayToLoad
        // milliseconds. A delay of 0 runs it on a later pass of the message loop.
        mViewer.postDelayed(new Runnable() {
            @Override
            public void run() {
                switchViewerForBmv(server, cId, projectId, documentId, versionId, viewId, api, propertiesApi, token, workingFolder, is2d, setBackground);
            }
        }, delayToLoad);
    }

    private void switchViewerForBmv(String server, String cId, String projectId, String documentId, String versionId, String viewId,
                                    String api, String propertiesApi, String token, String workingFolder, boolean is2d, Runnable setBackground){
        mViewer.loadBmv(server, cId, projectId, documentId, versionId, viewId, api, propertiesApi, token, workingFolder, is2d);

        // Runs right after loading starts, not when it finishes.
        if (setBackground != null){
            setBackground.run();
        }
    }

    private void destroyView(){
        if (mViewer == null){
            return;
        }

        mViewer.destroy();

        // Cleared so that createView builds a new viewer the next time the view is created.
        mViewer = null;

        if (getView() != null){
            ((FrameLayout)getView()).removeAllViews();
        }

    }

    private void createView(FrameLayout frameLayout){
        // Stops a second viewer being added to the same layout.
        if (mViewer != null){
            return;
        }

        boolean isPhone = false;
        String workspace = "";

        Bundle arg = getArguments();
        if (arg != null){
            // Missing keys give false and an empty workspace.
            isPhone = getArguments().getBoolean(KEY_PHONE_FLAG);
            workspace = getArguments().getString(kWorkspace, "");
        }

        mViewer = new BNViewer(getActivity(), workspace, isPhone, mListener);
        // The pending listener is kept for the next viewer; later ones go straight to the viewer.

        frameLayout.addView(mViewer);

        Bmv2d bmv = arg != null ? (Bmv2d) arg.getSerializable(ARGS_DESIGN_DATA) : null;
        if (bmv != null){
            arg.remove(ARGS_DESIGN_DATA);
            loadBmv(bmv.server, bmv.companyId, bmv.projectId, bmv.documentId, bmv.versionId, bmv.viewId, bmv.api, bmv.propertiesApi, bmv.token, bmv.workingFolder, bmv.is2d, bmv.setBackground, bmv.delayToLoad);
        }
    }

    private static final String ARGS_DESIGN_DATA = "ARGS_DESIGN_DATA";

    /**
     * Holds the arguments of a loadBmv call made before the fragment had an activity. The callback
     * is not saved with the arguments.
     */
    static class Bmv2d implements Serializable {
        String server;
        String companyId;
        String projectId;
        String documentId;
        String versionId;
        String viewId;
        String api;
        String propertiesApi;
        String token;
        String workingFolder;
        boolean is2d;
        transient Runnable  setBackground;
        long delayToLoad;

        Bmv2d(String server,
            String companyId,
            String projectId,
            String documentId,
            String versionId,
            String viewId,
            String api,
            String propertiesApi,
            String token,
            String workingFolder,
            boolean is2d,
            Runnable setBackground,
            long delayToLoad) {
            this.server = server;
            this.companyId = companyId;
            this.projectId = projectId;
            this.documentId = documentId;
            this.versionId = versionId;
            this.viewId = viewId;
            this.api = api;
            this.propertiesApi = propertiesApi;
            this.token = token;
            this.workingFolder = workingFolder;
            this.is2d = is2d;
            this.setBackground = setBackground;
            this.delayToLoad = delayToLoad;
        }
    }
}
