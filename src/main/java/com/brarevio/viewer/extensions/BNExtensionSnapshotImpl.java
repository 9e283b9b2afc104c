/*
 * Takes a viewer snapshot in two halves. capture records the size, listener and caching choice in
 * fields and queues a native capture on the viewer with updates paused. sendEvent, on
 * VIEW_SCREEN_SHOT_COMPLETE, turns the native pixel buffer into a bitmap, optionally writes it as
 * a JPEG to the native cache path, and hands it to the listener once. Because the request lives in
 * fields, a second capture made before completion replaces the first.
 */
package com.brarevio.viewer.extensions;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.brarevio.api.extensions.BNExtensionSnapshot;
import com.brarevio.viewer.BNUtilities;
import com.brarevio.viewer.BNViewer;
import com.brarevio.viewer.listener.BNViewerEventListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BNExtensionSnapshotImpl extends BNExtensionSnapshot implements BNViewerEventListener {
    private long mNativePtr;
    private int mSnapshotWidth;
    private int mSnapshotHeight;
    private boolean mCacheToLocal;
    private IBNSnapshotReadyListener mListener;
    private BNViewer mViewer;

    public BNExtensionSnapshotImpl(long ptr, BNViewer viewer) {
        mNativePtr = ptr;
        mViewer = viewer;
    }

    @Override
    public void capture(int width, int height, boolean cacheToLocal, final IBNSnapshotReadyListener listener) {
        mSnapshotWidth = width;
        mSnapshotHeight = height;
        mListener = listener;
        mCacheToLocal = cacheToLocal;
        mViewer.queueEvent(new Runnable() {
            @Override
            public void run() {
                // Updates stay disabled until sendEvent receives the completion event.
                mViewer.enableUpdate(false);
                nativeCapture(mSnapshotWidth, mSnapshotHeight);
            }
        });
    }

    @Override
    public void sendEvent(int event, MotionEvent motion, Object ptr, Object extra) {
        if (event != VIEW_SCREEN_SHOT_COMPLETE) return;
        mViewer.enableUpdate(true);
        // Updates are re-enabled even when no capture is waiting for a listener.
        if (mListener == null) return;
        // ptr carries the native pixel address as a Long, and the bitmap uses the size requested
        // in capture.
        Bitmap b = BNUtilities.createBitmap(mSnapshotWidth, mSnapshotHeight, (Long) ptr);
        if (mCacheToLocal) {
            // recreate the cache file and save
            String savePath = nativeGetCachePath(0);
            File file = new File(savePath);
            if (file.exists()) file.delete();
            try {
                file.createNewFile();
                // Closed when the write fails too.
                try (FileOutputStream stream = new FileOutputStream(file)) {
                    b.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    stream.flush();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An empty path tells the listener that the image was not cached.
                savePath = "";
            }
            mListener.onReady(b, savePath);
        } else {
            mListener.onReady(b, "");
        }
        // Cleared so each capture reaches its listener only once.
        mListener = null;
    }

    private native void nativeCapture(int width, int height);

    private native String nativeGetCachePath(int type);
}
