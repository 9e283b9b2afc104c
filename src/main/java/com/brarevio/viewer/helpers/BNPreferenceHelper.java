/*
 * Wraps the private "BNCache" SharedPreferences file in a singleton tied to the last Context
 * passed, with int and string getters and setters.
 */
package com.brarevio.viewer.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class BNPreferenceHelper {

    @SuppressLint("StaticFieldLeak")
    private static BNPreferenceHelper sHelper;

    public static BNPreferenceHelper getInstance(Context context) {
        // Contexts are compared by reference, so passing a different Context replaces the helper,
        // which then reopens the same "BNCache" file.
        if (sHelper == null || sHelper.mCachedContext != context) {
            sHelper = new BNPreferenceHelper(context);
        }
        return sHelper;
    }

    public static void release() {
        sHelper = null;
    }

    private Context mCachedContext;
    private SharedPreferences mSP;

    private BNPreferenceHelper(Context context) {
        mCachedContext = context;
        mSP = context.getSharedPreferences("BNCache", Context.MODE_PRIVATE);
    }

    public void putInt(String key, int value) {
        // apply writes to disk asynchronously, but a later getInt on this instance already sees
        // the new value.
        mSP.edit().putInt(key, value).apply();
    }

    /**
     * Returns def when the key has never been stored.
     */
    public int getInt(String key, int def) {
        return mSP.getInt(key, def);
    }

    public void putString(String key, String value) {
        mSP.edit().putString(key, value).apply();
    }

    public String getString(String key, String def) {
        return mSP.getString(key, def);
    }
}
