/*
 * Hosts the model viewer as a React Native view. The constructor clears any fragment in the viewer
 * container and inflates the viewer layout, the first layout pass builds a BNViewerImpl, and the
 * UI view's onViewerReady callback runs loadViewer, which reads the source map set from
 * JavaScript. A source set after that point is not loaded unless loadViewer is called again.
 * Viewer events come back through onEvent and reach JavaScript as onNativeEvent.
 */
package com.brarevio.nativeViewer;

import android.app.Activity;
import android.content.Context;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.brarevio.api.BNFragment;
import com.brarevio.viewer.BNUIViewImpl;
import com.brarevio.viewer.BNViewerImpl;
import com.brarevio.viewer.IBNUIHelper;
import com.brarevio.viewer.IBNViewerEventsHandler;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class ReactNativeViewer extends FrameLayout implements IBNViewerEventsHandler {
    /**
     * Props map from JavaScript; it stays null until setSource, and loadViewer does nothing while
     * it is null.
     */
    private ReadableMap source;
    private Context context;
    private BNViewerImpl mViewerImpl;


    /**
     * The activity becomes this view's Context, which BNFragment casts to FragmentActivity. The
     * separate context is kept only for emitting events, and onEvent casts it to ReactContext.
     */
    public ReactNativeViewer(Activity activity, Context context) {
        super(activity, null);
        this.context = context;


        source = null;
        mViewerImpl = null;

        // Clears any fragment already in the viewer_fragment container so the new viewer does not
        // pick up a stale one.
        removeViewerFragment();
        View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_viewer, null);
        addView(view);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mViewerImpl == null) {
            // 首次布局之后才创建Viewer
            mViewerImpl = createBNViewer();
        }
    }

    /**
     * Builds the UI view with a helper that lays out children by hand, then ties it to whichever
     * fragment currently sits in viewer_fragment.
     */
    private BNViewerImpl createBNViewer() {
        BNUIViewImpl uiView = new BNUIViewImpl(new IBNUIHelper() {
            @Override
            public void updateLayout(final ViewGroup vg) {
                // Reposts itself while the layout is attached, so children are laid out and
                // listeners notified on every frame.
                Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
                    @Override
                    public void doFrame(long frameTimeNanos) {
                        manuallyLayoutChildren(vg);
                        vg.getViewTreeObserver().dispatchOnGlobalLayout();
                        if (vg.isAttachedToWindow()) {
                            Choreographer.getInstance().postFrameCallback(this);
                        }
                    }
                });
            }

            private void manuallyLayoutChildren(ViewGroup vg) {
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);

                    // Every child gets exactly this view's measured size and is placed at 0,0,
                    // whatever vg's own size is. For example, a 1080 by 600 px viewer makes each
                    // child 1080 by 600 px.
                    int specWidth = View.MeasureSpec.makeMeasureSpec(ReactNativeViewer.this.getMeasuredWidth(), View.MeasureSpec.EXACTLY);
                    int specHeight = View.MeasureSpec.makeMeasureSpec(ReactNativeViewer.this.getMeasuredHeight(), View.MeasureSpec.EXACTLY);

                    child.measure(specWidth, specHeight);
                    child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                }
            }
        }) {
            @Override
            public void onViewerReady(FrameLayout parent) {
                super.onViewerReady(parent);
                loadViewer();
            }
        };

        // Returns null if no fragment is in that container yet, and that null is passed on to
        // BNViewerImpl as is.
        BNFragment bnFragment = BNFragment.findFragmentById(getContext(), R.id.viewer_fragment);
        return new BNViewerImpl(uiView, bnFragment, null, this);
    }

    private void removeViewerFragment() {
        BNFragment bnFragment = BNFragment.findFragmentById(getContext(), R.id.viewer_fragment);
        if (bnFragment != null) {
            BNFragment.removeFragment(getContext(), bnFragment);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the viewer fragment when the view leaves the window, matching the cleanup done in
        // the constructor.
        removeViewerFragment();
    }

    public void setSource(ReadableMap source) {
        this.source = source;
    }

    public void loadViewer() {
        if (this.source == null) {
            return;
        }

        // analysis the source
        String modelWorkspace = source.getString("modelWorkspace");
        mViewerImpl.setWorkspace(modelWorkspace);

        String modelId = source.getString("modelId");
        String modelPath = source.getString("modelPath");
        int modelType = source.getInt("modelType");
        // Only modelType 1 passes true to loadBmv; any other value, such as 0 or 2, passes false.
        mViewerImpl.loadBmv(getContext(), modelId, modelPath, modelType == 1);
    }

    @Override
    public void onEvent(String name, String info) {
        // The event name is dropped. Only info reaches JavaScript, as the data field of an
        // onNativeEvent event addressed to this view's id.
        WritableMap event = Arguments.createMap();
        event.putString("data", info);
        // Throws ClassCastException unless the constructor's context was a ReactContext, as the
        // manager's ThemedReactContext is.
        ReactContext reactContext = (ReactContext) this.context;
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), "onNativeEvent", event);
    }
}
