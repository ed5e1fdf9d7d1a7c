/*
 * Keeps per-camera settings in a static map keyed by "vid:pid:serial" and hands out the map's
 * mutable objects through getPreferencesForCamera. The whole map is persisted as one JSON string
 * in SharedPreferences. readFromPreferences replaces the map with the saved contents and
 * saveToPreferences writes it back, so changes made to a returned object are stored only by a
 * later save. The static methods synchronize on the class, but the fields of a returned object are
 * not guarded.
 */
package io.qualetor.otgcamera.camera;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Settings of one camera, known by vid, pid and serial number: its frame format, the pane it
 * prefers and its video control values. All cameras' settings are kept in SharedPreferences.
 */
public class USBCameraPreferences {

    /** In the order the settings screen's pane spinner lists them. */
    public enum Pane {Auto, First, Second}

    private static final String PREFERENCES_NAME = "USBCameraPreferences";
    private static final String CAMERAS_KEY = "cameras";

    private static final HashMap<String, USBCameraPreferences> sCameraPreferences = new HashMap<>();

    /** Null, or 0 for the numbers, means unset: the camera's own default is used. */
    public String mFormat;
    public int mFrameWidth;
    public int mFrameHeight;
    public int mFps;
    public Pane mPane = Pane.Auto;
    /** Control values by control name; Long.MAX_VALUE is auto mode. */
    public HashMap<String, Long> mControlValues = new HashMap<>();

    public static synchronized USBCameraPreferences getPreferencesForCamera(int vid, int pid, String serialNumber, boolean create) {
        // For example, vid 1133, pid 2085 and a null serial give the key "1133:2085:null".
        String key = vid + ":" + pid + ":" + serialNumber;
        USBCameraPreferences preferences = sCameraPreferences.get(key);
        // With create false, an unknown camera gives null rather than a new entry with default
        // values.
        if (preferences == null && create) {
            preferences = new USBCameraPreferences();
            sCameraPreferences.put(key, preferences);
        }
        return preferences;
    }

    public void resetToDefaults() {
        mFormat = null;
        mFrameWidth = 0;
        mFrameHeight = 0;
        mFps = 0;
        mPane = Pane.Auto;
        mControlValues.clear();
    }

    public static synchronized void readFromPreferences(Context context) {
        // Clearing the map drops objects handed out earlier, so edits to them are not written by a
        // later save.
        sCameraPreferences.clear();
        String saved = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(CAMERAS_KEY, "{}");
        try {
            JSONObject cameras = new JSONObject(saved);
            for (Iterator<String> keys = cameras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONObject camera = cameras.getJSONObject(key);
                USBCameraPreferences preferences = new USBCameraPreferences();
                // saveToPreferences leaves out the key when mFormat is null, so the null fallback
                // here brings back the unset state.
                preferences.mFormat = camera.optString("format", null);
                preferences.mFrameWidth = camera.getInt("width");
                preferences.mFrameHeight = camera.getInt("height");
                preferences.mFps = camera.getInt("fps");
                // An unknown pane name throws IllegalArgumentException, which is caught below.
                preferences.mPane = Pane.valueOf(camera.getString("pane"));
                JSONObject controls = camera.getJSONObject("controls");
                for (Iterator<String> names = controls.keys(); names.hasNext(); ) {
                    String name = names.next();
                    preferences.mControlValues.put(name, controls.getLong(name));
                }
                sCameraPreferences.put(key, preferences);
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A bad entry ends the loop: cameras read before it stay in the map, and the rest are
            // skipped.
            e.printStackTrace();
        }
    }

    public static synchronized void saveToPreferences(Context context) {
        JSONObject cameras = new JSONObject();
        try {
            for (Map.Entry<String, USBCameraPreferences> entry : sCameraPreferences.entrySet()) {
                USBCameraPreferences preferences = entry.getValue();
                JSONObject camera = new JSONObject();
                // JSONObject.put with a null value removes the key instead of storing JSON null.
                camera.put("format", preferences.mFormat);
                camera.put("width", preferences.mFrameWidth);
                camera.put("height", preferences.mFrameHeight);
                camera.put("fps", preferences.mFps);
                camera.put("pane", preferences.mPane.name());
                camera.put("controls", new JSONObject(preferences.mControlValues));
                cameras.put(entry.getKey(), camera);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The string is written even after a JSONException, so it holds whatever cameras were
        // added before the failure.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putString(CAMERAS_KEY, cameras.toString()).apply();
    }
}
