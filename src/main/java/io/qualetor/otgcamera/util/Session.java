package io.qualetor.otgcamera.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values handed from one screen to another, such as the recordings list's duration threshold
 * that the PRIF list starts from.
 */
public class Session {

    private static final String PRIF_DURATION = "PRIFDuration";

    private final SharedPreferences mPreferences;

    public Session(Context context) {
        mPreferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
    }

    public void setPRIFDuration(float seconds) {
        mPreferences.edit().putFloat(PRIF_DURATION, seconds).apply();
    }

    public float getPRIFDuration() {
        return mPreferences.getFloat(PRIF_DURATION, 0f);
    }
}
