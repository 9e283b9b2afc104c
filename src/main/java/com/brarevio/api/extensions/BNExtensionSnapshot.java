/*
 * Snapshot extension with a fixed Type; capture takes a size and a crop flag and returns nothing,
 * delivering a Bitmap and a path through the listener instead.
 */
package com.brarevio.api.extensions;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

@Keep
public abstract class BNExtensionSnapshot extends BNExtension {

    public static final String Type = "brarevio_Snapshot";

    public BNExtensionSnapshot() {
        super(Type);
    }

    abstract public void capture(int width, int height, boolean crop, IBNSnapshotReadyListener onReady);

    public interface IBNSnapshotReadyListener {
        void onReady(Bitmap bitmap, String path);
    }
}
