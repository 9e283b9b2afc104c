/*
 * Hosts the native viewer on a GLSurfaceView. attach wires rendering, EGL setup and gestures, then
 * onSurfaceCreated runs nativeInit once and starts the loop. Work enters through queueEvent into
 * m_eventQueue and is drained on the GL thread only after init, and only while no prepared frame
 * is waiting to be drawn. A drain broadcasts a pre-render event, runs the tasks and calls
 * nativeUpdate; a true result sets m_okToRender and requests a draw. onDrawFrame renders, clears
 * the flag and drains again, so updates and draws alternate. attach must be called once before the
 * view is shown.
 */
package com.brarevio.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.brarevio.nativeinterface.BNNativeProxy;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer, EGL config chooser and gesture listener. Native calls run under
 * the m_stopped lock, on the GL thread except for touches.
 */
public class BNGLView extends GLSurfaceView implements GLSurfaceView.Renderer, GLSurfaceView.EGLConfigChooser, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Guards attach so that it runs only once; a second call throws AssertionError.
     */
    protected boolean mAttached = false;
    protected BNNativeProxy mAppContext;
    protected Runnable mOnViewerInitializedTask;
    protected GestureDetector mGestureDetector;
    /**
     * Set on the GL thread after nativeInit. Touches and drain passes do nothing until it is true.
     */
    protected boolean m_viewerInitialized = false;
    /**
     * True from a successful nativeUpdate until the next onDrawFrame. While it is set, drain
     * passes leave tasks queued, so no new frame is prepared before the pending one is drawn.
     */
    protected boolean m_okToRender = false;
    /**
     * A one-element array that serves as both the stop flag and the lock held around every native
     * call.
     */
    protected final boolean m_stopped[] = {false};
    /**
     * Pending tasks, guarded by the list's own monitor. Tasks are added from any thread and run on
     * the GL thread.
     */
    protected final ArrayList<Runnable> m_eventQueue = new ArrayList<Runnable>();
    protected long mTmStart = System.currentTimeMillis();
    protected long mNativePtr = 0;

    static final String LOG_TAG = "brarevio";

    /**
     * Attaches right away; the other two constructors leave attach to the caller.
     */
    public BNGLView(Context context, BNAppContext appContext, Runnable onViewerInitializedTask) {
        super(context);
        attach(appContext, onViewerInitializedTask);
    }

    public BNGLView(Context context) {
        super(context);
    }

    public BNGLView(Context context, AttributeSet attrSet) {
        super(context, attrSet);
    }

    /**
     * GLSurfaceView requires the client version and config chooser before setRenderer, and the
     * render mode after it. With RENDERMODE_WHEN_DIRTY, frames come only from requestRender.
     */
    public void attach(BNAppContext appContext, Runnable onViewerInitializedTask) {
        if (mAttached) {
            throw new AssertionError();
        }

        mAttached = true;
        appContext.assignOwnership(this);
        mAppContext = appContext;
        mOnViewerInitializedTask = onViewerInitializedTask;

        //=== OpenGL Setup ==============================================================================================
        setEGLContextClientVersion(2);
        setEGLConfigChooser(this);

        setRenderer(this);
        setRenderMode(RENDERMODE_WHEN_DIRTY);

        //Set listeners for Touch Event
        mGestureDetector = new GestureDetector(getContext(), this);
        mGestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Seconds since construction; for example, 2500 ms gives 2.5.
     */
    protected float getCurrentTime() {
        return (System.currentTimeMillis() - mTmStart) / 1000.0f;
    }

    protected void doFrame(float timespan) {
        if (nativeUpdate(timespan)) {
            m_okToRender = true;
            requestRender();
        }
    }

    /**
     * Every caller of queueEvent goes through the local queue. Each call schedules its own drain;
     * a later drain that finds the queue empty does nothing.
     */
    @Override
    public void queueEvent(Runnable task) {
        synchronized (m_eventQueue) {
            m_eventQueue.add(task);
        }
        processQueuedEvents();
    }

    protected void processQueuedEvents() {
        super.queueEvent(new Runnable() {
            public void run() {
                synchronized (m_stopped) {
                    if (m_stopped[0])
                        return;

                    if (!m_viewerInitialized)
                        return;

                    // The tasks stay queued, and the drain onDrawFrame runs after rendering picks
                    // them up.
                    if (m_okToRender)
                        return;

                    float curTime = getCurrentTime();
                    ArrayList<Runnable> queueCopy;
                    synchronized (m_eventQueue) {
                        // Copying and clearing lets the tasks run outside the queue lock. Any task
                        // added during the pre-render broadcast is appended to the copy, so it
                        // runs in this same pass.
                        queueCopy = new ArrayList<Runnable>(m_eventQueue);
                        m_eventQueue.clear();
                        if (queueCopy.size() > 0) {
                            nativeBroadcastPreRenderEvent(curTime);
                            queueCopy.addAll(m_eventQueue);
                            m_eventQueue.clear();
                        }
                    }

                    if (queueCopy.size() > 0) {
                        for (Runnable task : queueCopy) {
                            task.run();
                            // A task that calls stop ends the pass before the remaining tasks and
                            // the frame.
                            if (m_stopped[0])
                                return;
                        }
                        // An update runs only after at least one task, so a pass over an empty
                        // queue changes nothing.
                        doFrame(curTime);
                    }
                }
            }
        });
    }

    /**
     * After this, the GL callbacks and drain passes make no native calls; finalQueueTask goes
     * straight to GLSurfaceView so the stop check does not skip it. Once the view has left its
     * window, GLSurfaceView's GL thread has ended, so the task runs here instead.
     */
    public void stop(Runnable finalQueueTask) {
        synchronized (m_stopped) {
            // Setting the flag under the lock waits until any native call in progress has
            // returned.
            m_stopped[0] = true;
        }
        if (finalQueueTask != null) {
            if (isAttachedToWindow()) {
                super.queueEvent(finalQueueTask);
            } else {
                finalQueueTask.run();
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches before init are consumed with no effect; returning true keeps the gesture stream
        // coming to this view.
        if (!m_viewerInitialized)
            return true;

        // Touches reach native code under the same lock as the GL thread's work, and not after stop().
        synchronized (m_stopped) {
            if (m_stopped[0])
                return true;

            // The detector reports the event as handled only on the second tap's down, because
            // onDoubleTap returns true. That down has already reached native code through
            // onDoubleTapEvent with a click count of 2, instead of the count of 1 sent below.
            if (!mGestureDetector.onTouchEvent(event)) {
                // Masking leaves extra fingers going down or up as ACTION_POINTER_DOWN or
                // ACTION_POINTER_UP, which match none of the branches below and are not forwarded.
                final int action = event.getAction() & MotionEvent.ACTION_MASK;

                int pointerCount = event.getPointerCount();
                // Coordinates are packed as x0, y0, x1, y1 and so on; two fingers give 4 floats.
                float[] points = new float[pointerCount * 2];
                for (int i = 0, j = 0; i < pointerCount; i++) {
                    points[j++] = event.getX(i);
                    points[j++] = event.getY(i);
                }
                if (action == MotionEvent.ACTION_DOWN) {
                    nativeTouchBegin(event.getPointerCount(), points, 1);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    nativeTouchEnd(event.getPointerCount());
                } else if (action == MotionEvent.ACTION_MOVE) {
                    nativeTouchMove(event.getPointerCount(), points);
                }
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return true;
    }

    /**
     * Runs from inside onTouchEvent's locked block, so it is covered by the stop lock and stop
     * check there.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        if (!m_viewerInitialized)
            return true;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float[] points = new float[event.getPointerCount() * 2];
            for (int i = 0, j = 0; i < event.getPointerCount(); i++) {
                points[j++] = event.getX(i);
                points[j++] = event.getY(i);
            }
            nativeTouchBegin(event.getPointerCount(), points, 2);
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Runs for each new surface, but nativeInit and the init task run only once. Events queued
     * before init were skipped by earlier drains, so the drain here runs them before nativeResume.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
        EGL10 egl = (EGL10) EGLContext.getEGL();
        Log.i(LOG_TAG, String.format("BNGLView: new surface created with config %s", getEGLConfigString(egl, egl.eglGetCurrentDisplay(), config)));
        synchronized (m_stopped) {
            if (!m_stopped[0]) {
                if (!m_viewerInitialized) {
                    nativeInit();
                    if (mOnViewerInitializedTask != null) {
                        mOnViewerInitializedTask.run();
                        mOnViewerInitializedTask = null;
                    }
                    m_viewerInitialized = true;
                }
                BNTextureLoader.gl = gl;
                processQueuedEvents();
                nativeResume();
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        synchronized (m_stopped) {
            if (!m_stopped[0]) {
                nativeResize(width, height);
            }
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        synchronized (m_stopped) {
            if (!m_stopped[0]) {
                // After drawing, the drain runs tasks that were held back. If the queue is empty,
                // nothing more happens until a new event arrives.
                if (m_okToRender) {
                    nativeRender();
                    m_okToRender = false;
                    processQueuedEvents();
                } else {
                    // With no frame prepared, the screen is cleared to grey. The empty task makes
                    // the next drain non-empty, so doFrame calls nativeUpdate and the update loop
                    // starts.
                    gl.glClearColor(0.5f, 0.5f, 0.5f, 1.0f);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
                    queueEvent(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Posted straight to GLSurfaceView, bypassing the drain pass, with its own stop and init
        // checks.
        super.queueEvent(new Runnable() {
            public void run() {
                synchronized (m_stopped) {
                    if (!m_stopped[0] && m_viewerInitialized)
                        nativeSuspend();
                }
            }
        });
    }

    protected native void nativeInit();

    protected native void nativeResize(int width, int height);

    protected native boolean nativeUpdate(float tsSec);

    protected native void nativeRender();

    protected native void nativeTouchBegin(int pointerCount, float[] points, int numClick);

    protected native void nativeTouchMove(int pointerCount, float[] points);

    protected native void nativeTouchEnd(int pointerCount);

    protected native void nativeBroadcastPreRenderEvent(float tsSec);

    protected native void nativeSuspend();

    protected native void nativeResume();

    /**
     * Stencil 8 is tried before stencil 0 in the outer loop, and depth 24 before 16 in the inner
     * loop, giving the order 24/8, 16/8, 24/0, 16/0. The first call only counts matches; the
     * second fills the list, and the first match is used. null is returned when no combination
     * matches.
     */
    @Override
    public EGLConfig chooseConfig(EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display) {
        final int depthSizeList[] = {24, 16};
        final int stencilSizeList[] = {8, 0};
        for (int stencilSizeIdx = 0; stencilSizeIdx < stencilSizeList.length; ++stencilSizeIdx) {
            for (int depthSizeIdx = 0; depthSizeIdx < depthSizeList.length; ++depthSizeIdx) {
                int attribList[] = {
                        EGL10.EGL_RED_SIZE, 8,
                        EGL10.EGL_GREEN_SIZE, 8,
                        EGL10.EGL_BLUE_SIZE, 8,
                        EGL10.EGL_ALPHA_SIZE, 8,
                        EGL10.EGL_DEPTH_SIZE, depthSizeList[depthSizeIdx],
                        EGL10.EGL_STENCIL_SIZE, stencilSizeList[stencilSizeIdx],
                        EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                        EGL10.EGL_NONE
                };
                int numConfig[] = {0};
                egl.eglChooseConfig(display, attribList, null, 0, numConfig);
                if (numConfig[0] > 0) {
                    javax.microedition.khronos.egl.EGLConfig configList[] = new javax.microedition.khronos.egl.EGLConfig[numConfig[0]];
                    egl.eglChooseConfig(display, attribList, configList, numConfig[0], numConfig);
                    Log.i(LOG_TAG, String.format("BNGLView: choosing render config %s", getEGLConfigString(egl, display, configList[0])));
                    return configList[0];
                }
            }
        }

        return null;
    }

    protected int getEGLConfigAttribute(EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display, javax.microedition.khronos.egl.EGLConfig config, int attrib) {
        int value[] = {0};
        egl.eglGetConfigAttrib(display, config, attrib, value);
        return value[0];
    }

    @SuppressLint("DefaultLocale")
    protected String getEGLConfigString(EGL10 egl, javax.microedition.khronos.egl.EGLDisplay display, javax.microedition.khronos.egl.EGLConfig config) {
        int attribConfigID = getEGLConfigAttribute(egl, display, config, EGL10.EGL_CONFIG_ID);
        int attribRedSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_RED_SIZE);
        int attribGreenSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_GREEN_SIZE);
        int attribBlueSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_BLUE_SIZE);
        int attribAlphaSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_ALPHA_SIZE);
        int attribDepthSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_DEPTH_SIZE);
        int attribStencilSize = getEGLConfigAttribute(egl, display, config, EGL10.EGL_STENCIL_SIZE);
        return String.format("ID=%d R=%d G=%d B=%d A=%d Depth=%d Stencil=%d",
                attribConfigID, attribRedSize, attribGreenSize, attribBlueSize, attribAlphaSize, attribDepthSize, attribStencilSize);
    }

}
