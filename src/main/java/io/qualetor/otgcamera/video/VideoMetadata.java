package io.qualetor.otgcamera.video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * What is known of a recording besides its video: kept as JSON in a .metadata file beside the
 * .mp4 of the same name. mName is the file's base name and is not stored.
 */
public class VideoMetadata {

    public static class CameraFrameFormat {
        public int mWidth;
        public int mHeight;
        public int mFps;
    }

    public String mName;
    public Date mDateTimeTaken;
    public String mHospital;
    public String mHospitalUnit;
    public long mRunningTimeInNs;
    public long mNumberOfFrames;
    public CameraFrameFormat[] mCameraFrameFormats = new CameraFrameFormat[0];

    public boolean saveToFile(String path) {
        try (FileOutputStream stream = new FileOutputStream(path)) {
            JSONArray cameras = new JSONArray();
            for (CameraFrameFormat format : mCameraFrameFormats) {
                cameras.put(new JSONObject().put("width", format.mWidth).put("height", format.mHeight).put("fps", format.mFps));
            }
            JSONObject json = new JSONObject()
                    .put("dateTimeTaken", mDateTimeTaken.getTime())
                    .put("hospital", mHospital)
                    .put("hospitalUnit", mHospitalUnit)
                    .put("runningTimeInNs", mRunningTimeInNs)
                    .put("numberOfFrames", mNumberOfFrames)
                    .put("cameraFrameFormats", cameras);
            stream.write(json.toString(2).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    /** Returns false, leaving the fields as they were, for a missing or unreadable file. */
    public boolean readFromFile(String path) {
        File file = new File(path);
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream stream = new FileInputStream(file)) {
            int length = 0;
            while (length < bytes.length) {
                int read = stream.read(bytes, length, bytes.length - length);
                if (read < 0) {
                    break;
                }
                length += read;
            }
            JSONObject json = new JSONObject(new String(bytes, 0, length, StandardCharsets.UTF_8));
            JSONArray cameras = json.getJSONArray("cameraFrameFormats");
            CameraFrameFormat[] formats = new CameraFrameFormat[cameras.length()];
            for (int i = 0; i < formats.length; ++i) {
                JSONObject camera = cameras.getJSONObject(i);
                formats[i] = new CameraFrameFormat();
                formats[i].mWidth = camera.getInt("width");
                formats[i].mHeight = camera.getInt("height");
                formats[i].mFps = camera.getInt("fps");
            }
            mDateTimeTaken = new Date(json.getLong("dateTimeTaken"));
            mHospital = json.optString("hospital");
            mHospitalUnit = json.optString("hospitalUnit");
            mRunningTimeInNs = json.getLong("runningTimeInNs");
            mNumberOfFrames = json.getLong("numberOfFrames");
            mCameraFrameFormats = formats;
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
