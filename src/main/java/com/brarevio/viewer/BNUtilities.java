/*
 * Static bridges to native code: one passes a string to a native callback reference, the other
 * builds a Bitmap from a native pointer.
 */
package com.brarevio.viewer;

import android.graphics.Bitmap;

public class BNUtilities {

	static void callWithString(long reference, String string) {
		nativeCallWithString(reference, string);
	}
	
	public static Bitmap createBitmap(int w, int h, long ptr) {
		return nativeCreateBitmap(w, h, ptr);
	}
	
	private static native void nativeCallWithString(long reference, String string);
	private static native Bitmap nativeCreateBitmap(int w, int h, long ptr);
}
