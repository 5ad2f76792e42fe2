/*
 * Covers the 3D screens: ThreedImageActivity on a cylinder, ThreedCubeActivity on a cube, and
 * ThreeDTextActivity, which draws text for the cylinder. screen builds a ready intent with a
 * 300-pixel square bitmap, so a screen can open on its own. handedOn instead goes through
 * MainActivity and uploadActivity using UploadTest's helpers, then returns the intent that the
 * upload screen started. The tests then drive the screens' presets, field checks, frame capture
 * and pixel helpers directly through their fields and methods.
 */
package com.obmemex.circle;

import static com.obmemex.circle.FanTestSupport.launchConnected;
import static com.obmemex.circle.FanTestSupport.started;
import static com.obmemex.circle.FanTestSupport.text;
import static com.obmemex.circle.FanTestSupport.waitFor;
import static com.obmemex.circle.UploadTest.photo;
import static com.obmemex.circle.UploadTest.pick;
import static com.obmemex.circle.UploadTest.sendAs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Looper;
import android.view.Surface;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.obmemex.circle.Utily.ImageBinder;
import com.obmemex.circle.Utily.opengl.CylinderSurfaceView;
import com.obmemex.circle.Utily.opengl.MyCubeSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThreeDTest {

    private ActivityController<MainActivity> main;

    @After
    public void closeApp() {
        // main stays null in tests that open a 3D screen without the main screen.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    /** A 3D screen opened as uploadActivity opens it for a photo's square, or for a clip. */
    private static Intent screen(Class<?> screen, String videoPath) {
        Bundle extras = new Bundle();
        // The bitmap goes in an ImageBinder under "bitmap", the same key and binder type the tests
        // read back from the intents that are handed on.
        extras.putBinder("bitmap", new ImageBinder(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(extras)
                .putExtra("videoPath", videoPath).putExtra("photo_name", "turn.bin");
    }

    /** A photo chosen in the upload dialog, its square selected in uploadActivity and handed on. */
    private Intent handedOn(int choice, Class<?> screen) throws Exception {
        main = launchConnected("a.bin");
        // choice is the upload dialog's item; the tests use 4 for the cylinder screen and 6 for
        // the cube.
        pick(main.get(), choice, photo());
        uploadActivity upload = Robolectric.buildActivity(uploadActivity.class, started(main.get(), uploadActivity.class)).setup().get();
        // The square can only be selected once the image view has been laid out with a width.
        waitFor("laid out", () -> upload.findViewById(R.id.CurrentImage).getWidth() > 0);
        assertEquals("Next", text(upload, R.id.buttonAction));
        // With the square chosen the action button reads Next, and sending it as "turn" hands it
        // on under the name turn.bin.
        sendAs(upload, "turn");
        return started(upload, screen);
    }

    @Test
    public void photoOnTheCylinderOpensWithItsPresets() throws Exception {
        Intent intent = handedOn(4, ThreedImageActivity.class);
        assertEquals("turn.bin", intent.getStringExtra("photo_name"));
        Bitmap square = ((ImageBinder) intent.getExtras().getBinder("bitmap")).getBitmap();
        // The bitmap that is handed on must be square.
        assertEquals(square.getWidth(), square.getHeight());
        ThreedImageActivity image = Robolectric.buildActivity(ThreedImageActivity.class, intent).setup().get();
        assertEquals("3D image", text(image, R.id.titleTextview));
        assertTrue(((ViewGroup) image.findViewById(R.id.gl_lay)).getChildAt(0) instanceof CylinderSurfaceView);
        image.findViewById(R.id.buttonBlackbackground).performClick();
        // Black background sets the angle to 55 and the alpha to 10, and Normal resets them to 34
        // and 0.
        assertEquals(55, ((SeekBar) image.findViewById(R.id.angleSeekbar)).getProgress());
        assertEquals("10", text(image, R.id.editTextAlpha));
        image.findViewById(R.id.buttonNormal).performClick();
        assertEquals(34, ((SeekBar) image.findViewById(R.id.angleSeekbar)).getProgress());
        assertEquals("0", text(image, R.id.editTextAlpha));
    }

    @Test
    public void photoOnTheCubeOpensWithItsPresets() throws Exception {
        Intent intent = handedOn(6, ThreedCubeActivity.class);
        ThreedCubeActivity cube = Robolectric.buildActivity(ThreedCubeActivity.class, intent).setup().get();
        assertTrue(((ViewGroup) cube.findViewById(R.id.gl_lay)).getChildAt(0) instanceof MyCubeSurfaceView);
        cube.findViewById(R.id.buttonBlackbackground).performClick();
        // The cube's black-background preset uses an angle of 45 with the same alpha of 10.
        assertEquals(45, ((SeekBar) cube.findViewById(R.id.angleSeekbar)).getProgress());
        assertEquals("10", text(cube, R.id.editTextAlpha));
    }

    @Test
    public void emptiedFieldsAreFilledOrAskedForAgain() throws Exception {
        for (Class<? extends BaseTransferActivity> type : Arrays.asList(ThreedImageActivity.class, ThreedCubeActivity.class)) {
            BaseTransferActivity activity = Robolectric.buildActivity(type, screen(type, "")).setup().get();
            EditText angle = activity.findViewById(R.id.editTextPitch);
            // An emptied angle field must be refilled on Done, leaving the seekbar at 40.
            angle.setText("");
            angle.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(type.getSimpleName(), 40, ((SeekBar) activity.findViewById(R.id.angleSeekbar)).getProgress());
            ((EditText) activity.findViewById(R.id.editTextAlpha)).setText("");
            // As the keyboard closes.
            activity.init3DVideo();
            ((EditText) activity.findViewById(R.id.editTextDuration)).setText("");
            // With the duration empty, upload must show the number tip and start no capture
            // request.
            activity.findViewById(R.id.buttonUpload).performClick();
            assertTrue(type.getSimpleName(), FanTestSupport.dialogTexts().contains("Please enter a number"));
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void closedScreenStopsTurningAndAClipThatCannotBeDecodedClosesIt() throws Exception {
        File notAClip = File.createTempFile("notes", ".mp4");
        for (Class<? extends BaseTransferActivity> type : Arrays.asList(ThreedImageActivity.class, ThreedCubeActivity.class)) {
            // Each screen is set up and then paused, stopped and destroyed at once.
            BaseTransferActivity closed = Robolectric.buildActivity(type, screen(type, "")).setup().pause().stop().destroy().get();
            // A turn already posted may still run once.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The angle is read only after the first 100 ms, so any change in the following second
            // shows a turn after close.
            float angle = closed.yAngle;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(type.getSimpleName(), angle, closed.yAngle, 0f);
            // A .mp4 file that is not a video must make the screen finish during setup.
            assertTrue(type.getSimpleName(), Robolectric.buildActivity(type, screen(type, notAClip.getPath())).setup().get().isFinishing());
        }
    }

    @Test
    public void capturedFrameIsCroppedQueuedAndTheViewTurned() throws Exception {
        ThreedImageActivity image = Robolectric.buildActivity(ThreedImageActivity.class, handedOn(4, ThreedImageActivity.class)).setup().get();
        image.findViewById(R.id.buttonUpload).performClick();
        // Upload must ask for a result with request code 10086.
        assertEquals(10086, shadowOf(image).getNextStartedActivityForResult().requestCode);
        // The host gives no MediaProjection; the capture starts here as onActivityResult starts it.
        image.yAngle = 0;
        image.duration = 1;
        image.startTransferPhotoFile();
        // With a duration of 1 the count is 12, and 12 times the 30-degree step checked below is
        // 360 degrees.
        assertEquals(12, image.baseTransferActivityPreCountedTotalFrame);
        // The crop area inside the 120 by 200 frame is 100 by 100, starting 20 pixels down.
        image.sphereWidth = 100;
        image.sphereHeight = 100;
        image.sphereY = 20;
        // The host's ImageReader hands on the frame posted to its surface, but not what was drawn.
        ImageReader reader = ImageReader.newInstance(120, 200, PixelFormat.RGBA_8888, 3);
        Surface surface = reader.getSurface();
        // Posts one empty frame so the reader has an image to hand on.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        // The flag is cleared first, so the wait below can see onFrameDataArrival set it again.
        image.requestAcquireScreen = false;
        image.onFrameDataArrival(reader);
        waitFor("the next frame asked for", () -> image.requestAcquireScreen);
        // One JPEG must be queued, the view must have turned 30 degrees and the frame must be
        // counted; the queued JPEG decodes to 224 by 224.
        assertEquals(1, image.uploadDataArray.size());
        assertEquals(30f, image.yAngle, 0.01f);
        byte[] jpeg = image.uploadDataArray.get(0);
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(224, frame.getWidth());
        assertEquals(224, frame.getHeight());
        assertEquals(1, image.recordCount);
    }

    @Test
    public void alphaLevelClearsTheDarkAndMirroringTurnsTheSides() throws Exception {
        ThreedImageActivity image = Robolectric.buildActivity(ThreedImageActivity.class, handedOn(4, ThreedImageActivity.class)).setup().get();
        Bitmap picture = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        picture.setPixel(0, 0, Color.rgb(20, 20, 20));
        picture.setPixel(1, 0, Color.rgb(200, 40, 40));
        // An alpha level of 0 leaves the dark pixel opaque; level 10 makes rgb(20,20,20)
        // transparent but keeps the red pixel as it was.
        assertEquals(255, Color.alpha(image.getImageToChange(picture, 0).getPixel(0, 0)));
        Bitmap black = image.getImageToChange(picture, 10);
        assertEquals(0, Color.alpha(black.getPixel(0, 0)));
        assertEquals(Color.rgb(200, 40, 40), black.getPixel(1, 0));
        // Mirroring horizontally must only swap the two pixels.
        Bitmap mirrored = image.horverImage(picture, true, false);
        assertEquals(Color.rgb(200, 40, 40), mirrored.getPixel(0, 0));
        assertEquals(Color.rgb(20, 20, 20), mirrored.getPixel(1, 0));
    }

    @Test
    public void textIsDrawnAndHandedToTheCylinder() throws Exception {
        main = launchConnected("a.bin");
        // Item 2 of the add dialog opens the text screen and passes colour mode 2.
        main.get().findViewById(R.id.imageButtonAdd).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        Intent textIntent = started(main.get(), ThreeDTextActivity.class);
        assertEquals(2, textIntent.getIntExtra("currentColorMode", -1));
        ThreeDTextActivity text = Robolectric.buildActivity(ThreeDTextActivity.class, textIntent).setup().get();
        ((EditText) text.findViewById(R.id.editTextContent)).setText("Hi");
        text.findViewById(R.id.buttonUpload).performClick();
        Intent intent = started(text, ThreedImageActivity.class);
        // The text screen must hand on an empty videoPath, a name made from the text plus .bin,
        // and its colour mode.
        assertEquals("", intent.getStringExtra("videoPath"));
        assertEquals("Hi.bin", intent.getStringExtra("photo_name"));
        assertEquals(2, intent.getIntExtra("currentColorMode", -1));
        Bitmap drawn = ((ImageBinder) intent.getExtras().getBinder("bitmap")).getBitmap();
        assertEquals(800, drawn.getWidth());
        // & binds tighter than |, so the right side is 0xFF000000; ORing it in forces full alpha,
        // so only the centre pixel's colour is compared with white.
        assertEquals(Color.WHITE, drawn.getPixel(400, 400) | 0xFF000000 & Color.WHITE);
        ThreedImageActivity image = Robolectric.buildActivity(ThreedImageActivity.class, intent).setup().get();
        assertEquals("3D image", text(image, R.id.titleTextview));
    }
}
