package com.obmemex.circle;

import static com.obmemex.circle.FanTestSupport.launchConnected;
import static com.obmemex.circle.FanTestSupport.listTexts;
import static com.obmemex.circle.FanTestSupport.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): opens MainActivity as the launcher does against the fan stand-in,
 * prints what the main screen shows and saves it as target/main-screen.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = launchConnected("clouds.bin", "logo.bin", "snow.bin");
        System.out.println("status: " + text(main.get(), R.id.textViewDeviceInfo));
        System.out.println("files: " + listTexts(main.get()));
        View screen = main.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png");
    }
}
