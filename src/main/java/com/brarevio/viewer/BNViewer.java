/*
 * Hosts the native viewer in a GL view and relays its events to listeners. The constructor creates
 * the native app context and attaches it. A Timer started by resume, and restarted on every
 * surface change, queues the native event pump on the GL thread about 30 times a second until
 * pause cancels it. Native callbacks arrive through OnJNIEventListener and are posted to the
 * view's handler, where each registered listener receives them along with the last touch. Touches
 * are ignored until the first rendered frame has been reported to a listener, and that report also
 * sets up a two-finger double-tap detector; destroy stops rendering, then tells listeners, shuts
 * down native code and cancels the timer.
 */
package com.brarevio.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;

import com.brarevio.api.BNCallback;
import com.brarevio.nativeinterface.OnJNIEventListener;
import com.brarevio.viewer.gesture.BNTwoFingersDoubleTapDetector;
import com.brarevio.viewer.listener.BNKeyboardInputRequest;
import com.brarevio.viewer.listener.BNViewerEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

@SuppressLint("ViewConstructor")
public class BNViewer extends BNGLView implements OnJNIEventListener {
	/**
	 * A copy of the latest touch, sent along with every later posted event.
	 */
	private MotionEvent lastTouchEvent;
	/**
	 * Atomic because it is switched from native callbacks and read on every frame. While it is
	 * false, doFrame draws nothing and the first-frame report waits.
	 */
	private AtomicBoolean mUpdateEnabled = new AtomicBoolean(true);
    /**
     * Becomes true on the UI thread only once the first-frame event reaches at least one listener;
     * until then onTouchEvent leaves every touch unhandled.
     */
    private boolean mUpdatedFirstly = false;
    /**
     * Set on the GL thread while a first-frame report is on its way, so that frames drawn before
     * the UI thread takes it post no other; cleared when it arrives.
     */
    private volatile boolean mFirstRenderPending = false;
	/**
	 * Guarded by the synchronized pause and resume, so at most one timer runs.
	 */
	protected Timer mTimer = null;
	private ArrayList<BNViewerEventListener> mListeners = new ArrayList<>();
    private BNTwoFingersDoubleTapDetector mTFDTapDetector = null;
	
	public BNViewer(Context context, String externalDataPath, boolean isPhone, BNViewerEventListener listener) {
		super(context);
		
		// The constructor's listener is added directly, before the view has a handler.
		if (listener != null)
			mListeners.add(listener);
		
		BNAppContext app = init(context, externalDataPath, isPhone);

		// SURFACE_CREATED goes through handleViewerEvent, which drops it if the view has no
		// handler by then.
		attach(app, new Runnable() {

			@Override
			public void run() {
				handleViewerEvent(BNViewerEventListener.VIEW_SURFACE_CREATED, null, null);
			}
		});
	}

	public void addViewerEventsListener(final BNViewerEventListener listener) {
		// Null listeners, and any added before the view is attached to a window, are dropped.
		// Otherwise the add is posted, so it lands on the thread that walks the list in posted
		// events.
		if (listener == null || getHandler() == null)
			return;
		
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				mListeners.add(listener);
			}	
		});
	}

	public long getNativeMarkup() {
		return nativeGetMarkup();
	}
	
	public long getNativeSnapshot() {
		return nativeGetNativeSnapshot();
	}
	
	public long getNativeDayNightMode() {
		return nativeGetNativeDayNightMode();
	}
	
	public void enableUpdate(boolean enable) {
		mUpdateEnabled.set(enable);
	}
	
	public void setWorkspace(String path) {
		nativeSetWorkspace(path);
	}
	
	public synchronized void pause() {
		if (mTimer == null)
			return;
	
		mTimer.cancel();
		mTimer = null;
	}

	public synchronized void resume() {
		// The native side is marked dirty on every call, even when the timer already runs, so each
		// resume forces a redraw.
		nativeMarkAsDirty();
		if (mTimer != null)
			return;
	
		mTimer = new Timer();
		// The first tick runs at once, then one every 33 ms, about 30 a second. The timer thread
		// only queues the native pump and never calls it itself.
		mTimer.schedule(new TimerTask() {	
			@Override
			public void run() {
				runMessageLoop();
			}
		}, 0, 33);
	}
	
	public void setBackgroundWithImage(String imageName) {
		nativeSetBackground(imageName);
	}
	
	public void loadBmv(final String server, final String companyId, 
			final String projectId, final String documentId, final String versionId, 
			final String viewId, final String apiKey, final String propertiesAPI, final String token,
			final String working, final boolean restoreMode) {
		// The listeners are told first; the native load then runs on the GL thread, and failure is
		// reported as ERROR_UNKNOWN.
		handleViewerEvent(BNViewerEventListener.VIEW_PREPARE_OPEN_MODEL, null, null);
		queueEvent(new Runnable() {

			@Override
			public void run() {
				boolean result = nativeLoadBmv(server, companyId, projectId, documentId, versionId, 
						viewId, apiKey, propertiesAPI, token, working, restoreMode, BNViewer.this);
				if (!result) {
					onFileLoadFailed(BNContentLoadError.ERROR_UNKNOWN);
				}
					
			}
		});
	}
	
	public void destroy() {
		super.stop(new Runnable() {

			@Override
			public void run() {
				onDestroy();
			}
		});
	}
	
	public void onMemoryWarning(final int level) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeMemoryWarning(level);
			}
		});
	}
	
	private BNAppContext init(Context context, String externalDataPath, boolean isPhone) {
		File filesDir = context.getFilesDir();
		// Without a files directory no native context is created, and null is passed on to attach.
		if (filesDir == null) return null;

		return nativeInit(context, externalDataPath, filesDir.getAbsolutePath(), isPhone);
	}
		
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		super.onSurfaceChanged(gl, width, height);
		// Restarts the event timer after each surface change; if the timer already runs, resume
		// only marks the view dirty.
		resume();
	}
	
	protected void onDestroy() {
		// Listeners are told and removed before the native shutdown, and the timer is cancelled
		// last.
		for (BNViewerEventListener listener : mListeners) {
			listener.sendEvent(BNViewerEventListener.VIEW_SURFACE_DESTROY, null, null, null);
		}
		mListeners.clear();
	
		nativeShutdown();
		
		pause();
	}
	
	@Override
	protected void doFrame(float deltaTime) {
		if (!mUpdateEnabled.get()) {
			return;
		}
		
		super.doFrame(deltaTime);
		
		// The first frame drawn after m_okToRender holds triggers the report. It fires again only
		// if a report ends without setting mUpdatedFirstly.
		if (!mUpdatedFirstly && !mFirstRenderPending && m_okToRender) {
			mFirstRenderPending = true;
			doFirstRenderCompleted();
		}
	}
	
	private void doFirstRenderCompleted() {
		
		// The detector is built on the UI thread and posted before the report below, which reaches
		// the same handler later from the GL thread. It therefore exists by the time
		// mUpdatedFirstly lets onTouchEvent use it, and each retried report builds a fresh one.
		this.post(new Runnable() {
			@Override
			public void run() {
				mTFDTapDetector = new BNTwoFingersDoubleTapDetector() {
						
						@Override
						public void onTwoFingerDoubleTap(MotionEvent e) {
							int pointerCount = e.getPointerCount();
							// Pointer coordinates are packed as x, y pairs; two fingers give [x0,
							// y0, x1, y1].
							float[] values = new float[2 * pointerCount];

							int index = 0;
							for (int i = 0; i < pointerCount; i++) {
								values[index++] = e.getX(i);
								values[index++] = e.getY(i);
							}
							
							// Under the GL thread's lock, and not after stop(), as in BNGLView.onTouchEvent.
							synchronized (m_stopped) {
								if (m_stopped[0])
									return;

								switch(e.getActionMasked())
					        	{
					        	// The second finger down starts a native touch with every pointer,
					        	// and the last finger up ends it; other actions are passed over.
					        	case MotionEvent.ACTION_POINTER_DOWN:
					        		nativeTouchBegin(e.getPointerCount(), values, 2);
					        		break;
					        		
					        	case MotionEvent.ACTION_UP:
					        		nativeTouchEnd(e.getPointerCount());
					        		break;
					        	}
							}
						}
				};
			}
			
		});

		// Queued on the GL thread so the report follows that frame's GL work. With no handler, the
		// pending flag is cleared so a later frame tries again.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				Handler handler = getHandler();
				if (handler == null) {
					mFirstRenderPending = false;
					return;
				}
				
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Without listeners the next frame reports it again.
						mFirstRenderPending = false;
						if (mListeners.isEmpty())
							return;
						
						//We have to notify that at least one frame was rendered.
						for (BNViewerEventListener listener : mListeners) {
							// lastTouchEvent is still null here, because touches are ignored until
							// mUpdatedFirstly is set.
							listener.sendEvent(BNViewerEventListener.VIEW_FIRST_FRAME_RENDER, lastTouchEvent, null, null);
						}
						
						mUpdatedFirstly = true;
					}
				});
			}
		});		
	}

	private void runMessageLoop() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeDoEvents();
			}
		});	
	}
	

	@Override
	public void onLongPress(MotionEvent e) {		
		// Sent straight to the listeners on the calling thread, with the event given both as the
		// touch and as the first object.
		for (BNViewerEventListener listener : mListeners) {
			listener.sendEvent(BNViewerEventListener.VIEW_LONG_PRESS, e, e, null);
		}
	}

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mUpdatedFirstly)
            return false;

        // A copy, as the framework recycles the event once this returns.
        lastTouchEvent = MotionEvent.obtain(event);

        // A two-finger double tap is consumed by the detector and reaches neither the listeners
        // nor the base view.
        if (mTFDTapDetector.onTouchEvent(lastTouchEvent))
            return true;

        int action = event.getAction() & MotionEvent.ACTION_MASK;
        for (BNViewerEventListener listener : mListeners) {
            // Listeners get the original event and its masked action; the base view gets the copy.
            listener.sendEvent(BNViewerEventListener.VIEW_TOUCH_EVENT, event, action, null);
        }

        return super.onTouchEvent(lastTouchEvent);
    }

	private void handleViewerEvent(final int event, final Object object1, final Object object2) {
		// Events raised while the view has no handler are dropped. The posted runnable reads
		// lastTouchEvent when it runs, not when the event was raised.
		if (getHandler() == null)
			return;
		
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				for (BNViewerEventListener listener : mListeners) {
					listener.sendEvent(event, lastTouchEvent, object1, object2);
				}		
			}
		});
	}
	
	@Override
	public void onFileLoadComplete() {
		// Rendering is switched back on before listeners hear that the load finished.
		enableUpdate(true);
		handleViewerEvent(BNViewerEventListener.VIEW_FILE_LOAD_COMPLETE, null, null);
	}

	@Override
	public void onFileLoadFailed(long errorCode) {
		handleViewerEvent(BNViewerEventListener.VIEW_FILE_LOAD_FAIL, errorCode, null);
	}

	@Override
	public void onAnnotationClick(String annotName) {
		handleViewerEvent(BNViewerEventListener.VIEW_ANNOTATION_SELECT, annotName, null);
	}

	@Override
	public void onAnnotationDeselect(String annotName) {
		handleViewerEvent(BNViewerEventListener.VIEW_ANNOTATION_DESELECT, annotName, null);
	}

	@Override
	public void onScreenshotGenerated(long screenshotPtr) {
		handleViewerEvent(BNViewerEventListener.VIEW_SCREEN_SHOT_COMPLETE, screenshotPtr, null);
		// Rendering resumes only after the screenshot event is posted.
		enableUpdate(true);
	}

	@Override
	public void onTouchEnd() {
		handleViewerEvent(BNViewerEventListener.VIEW_TOUCH_END_EVENT, null, null);
	}

	@Override
	public void onFieldOfViewInteractionEnd() {
		handleViewerEvent(BNViewerEventListener.VIEW_FOV_CHANGED, null, null);
	}

	@Override
	public void onFieldOfViewInteraction(float[] values) {
		handleViewerEvent(BNViewerEventListener.VIEW_FOV_CHANGING, values, null);
	}

	@Override
	public void onPopupNotification(long notificationPtr) {
		handleViewerEvent(BNViewerEventListener.VIEW_POP_NOTIFICATION, notificationPtr, null);
	}


	@Override
	public boolean onKeyboardInputStart(float[] textColour, float textHeight, final long callback) {
		
		// textColour is RGBA in the range 0..1
		int r = (int)(textColour[0] * 255);
		int g = (int)(textColour[1] * 255);
		int b = (int)(textColour[2] * 255);
		int a = (int)(textColour[3] * 255);
		// For example, {1, 0.5, 0, 1} gives a 255, r 255, g 127 and b 0, since the casts truncate.
		int colour = Color.argb(a, r, g, b);
		
		// Wraps the native callback pointer so the entered string goes back to native code through
		// BNUtilities.
		BNCallback openCallback = new BNCallback() {

			@Override
			public void callWithString(String arg0) {
				BNUtilities.callWithString(callback, arg0);
			}};
		
		// getDimension gives one dp in pixels, so the height is converted to dp; for example, 48
		// px at 3 px per dp is 16.
		float scale = getResources().getDimension(R.dimen.ui_one_dp);
		handleViewerEvent(BNViewerEventListener.VIEW_KEYBOARD_INPUT_START, 
				new BNKeyboardInputRequest(colour, textHeight/scale, openCallback), null);
		
		// Always reports that input started; the request itself reaches listeners later, on the UI
		// thread.
		return true;
	}

	@Override
	public boolean onKeyboardInputEnd(boolean confirmed) {
		handleViewerEvent(BNViewerEventListener.VIEW_KEYBOARD_INPUT_END, confirmed, null);
		return true;
	}

	@Override
	public void onViewChanged() {
		handleViewerEvent(BNViewerEventListener.VIEW_CAMERA_CHANGED, null, null);
	}

	@Override
	public void onClick() {
		handleViewerEvent(BNViewerEventListener.VIEW_TOUCH_CLICK, null, null);
	}
	
	private native void nativeDoEvents();
	private native long nativeGetMarkup();
	private native long nativeGetNativeSnapshot();
	private native long nativeGetNativeDayNightMode();
	private native BNAppContext nativeInit(Context context, String externalStoragePath, String filesDirPath,
										   boolean isPhone);
	private native void nativeMarkAsDirty();
	private native void nativeSetWorkspace(String path);
	private native void nativeShutdown();
    private native void nativeMemoryWarning(int warningSeverity);
	private native void nativeSetBackground(String filePath);
	private native boolean nativeLoadBmv(String server, String companyId,
			String projectId, String documentId, String versionId, String viewId,
			String apiKey, String propertiesAPI, String token, String working,
			boolean isRestoreMode, OnJNIEventListener eventListener);
	
}
