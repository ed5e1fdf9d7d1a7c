package io.qualetor.otgcamera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric, its host here (see README): MainActivity through onCreate,
 * onStart and onResume, with one stand-in camera attached when -Dcamera=1 is given. Prints the
 * screen on top and saves a picture of the window as target/app-window.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void startApp() throws IOException {
        start();
        if (Boolean.parseBoolean(System.getProperty("camera", "false").replace("1", "true"))) {
            attach(camera("/dev/bus/usb/001/002", 0x1234, 0x5678), true);
            sleep(500);
        }
        System.out.println("Screen on top: " + top().getClass().getSimpleName());
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File file = new File("target/app-window.png");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Window picture: " + file.getAbsolutePath());
    }
}
