/*
 * Reads and writes app-wide int and string settings in a private SharedPreferences file named
 * "GlobalSettings", using each Name constant's name as the key.
 */
package io.qualetor.otgcamera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in the app's SharedPreferences, one entry per Name.
 */
public class GlobalSettings {

    /**
     * The keys are the constant names, so renaming a constant loses the value stored under its old
     * name.
     */
    public enum Name {KioskLevel, PhotoNumber, RecordNumber, Hospital, HospitalUnit}

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("GlobalSettings", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, Name name, int defaultValue) {
        return getPreferences(context).getInt(name.name(), defaultValue);
    }

    public static void putInt(Context context, Name name, int value) {
        // apply saves to disk in the background, but getInt sees the new value at once.
        getPreferences(context).edit().putInt(name.name(), value).apply();
    }

    public static String getString(Context context, Name name, String defaultValue) {
        return getPreferences(context).getString(name.name(), defaultValue);
    }

    public static void putString(Context context, Name name, String value) {
        getPreferences(context).edit().putString(name.name(), value).apply();
    }
}
