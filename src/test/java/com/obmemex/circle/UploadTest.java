package com.obmemex.circle;

import static com.obmemex.circle.FanTestSupport.fanFolder;
import static com.obmemex.circle.FanTestSupport.launchConnected;
import static com.obmemex.circle.FanTestSupport.listTexts;
import static com.obmemex.circle.FanTestSupport.started;
import static com.obmemex.circle.FanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest {

    /**
     * The main screen a test launched; JUnit makes a fresh instance per test, so it stays null in
     * tests that never launch it.
     */
    private ActivityController<MainActivity> main;

    @After
    public void closeApp() {
        if (main != null) {
            // The controller needs the lifecycle in this order: pause, then stop, then destroy.
            main.pause().stop().destroy();
        }
    }

    /** A 400 x 300 photo: green, with a red band left of x 50 and a blue one from x 350. */
    static File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GREEN);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // Rectangles end before their right edge, so the red band covers columns 0 to 49 and the
        // blue one covers columns 350 to 399.
        canvas.drawRect(0, 0, 50, 300, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(350, 0, 400, 300, paint);
        File file = File.createTempFile("photo", ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100 keeps the JPEG close to the drawn colours, which lets the pixel checks
            // use tight thresholds.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    /** The upload dialog's choice, and the picker handing back the file. */
    static void pick(MainActivity activity, int choice, File file) throws Exception {
        activity.findViewById(R.id.imageButtonAdd).performClick();
        // This has to run before the choice opens the picker, or an open remembered from an
        // earlier test could make the picker ignore this one.
        pickerReady();
        // The item index picks the kind of upload: 1 for a photo, whose intent carries uploadType
        // 0, and 0 for a video, whose intent carries uploadType 1.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(choice);
        handBack(file);
    }

    /**
     * The picker ignores an open within 600 ms of the last one by the device's uptime, which the
     * host starts again with each test while the picker's memory of the last open stays.
     */
    static void pickerReady() throws Exception {
        Field lastClickTime = DoubleUtils.class.getDeclaredField("lastClickTime");
        lastClickTime.setAccessible(true);
        // With -600000 the last open sits ten minutes before uptime zero, so any current uptime is
        // more than 600 ms past it.
        lastClickTime.setLong(null, -600000L);
    }

    /** The picker's result handed to the screen that opened it. */
    static void handBack(File file) {
        LocalMedia media = LocalMedia.create();
        media.setRealPath(file.getPath());
        // Delivers a one-item list straight to the result listener in the picker's shared config,
        // in place of a selection in the picker's own screens; only the real path is set on the
        // LocalMedia.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(media)));
    }

    /** The action button, then the file name dialog's OK. */
    static void sendAs(BaseTransferActivity upload, String name) {
        upload.findViewById(R.id.buttonAction).performClick();
        // The newest dialog is the file name dialog that the action button just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filenameEditText)).setText(name);
        dialog.findViewById(R.id.buttonConfirmStandard).performClick();
    }

    /** The frames of a file the fan stand-in keeps: each a 4-byte length and a JPEG. */
    static ArrayList<Bitmap> frames(File file) throws Exception {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
        ArrayList<Bitmap> frames = new ArrayList<>();
        while (data.hasRemaining()) {
            // ByteBuffer reads the length big-endian by default. For example, one 5000-byte JPEG
            // makes a 5004-byte file and a one-element list.
            byte[] jpeg = new byte[data.getInt()];
            data.get(jpeg);
            frames.add(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
        }
        return frames;
    }

    @Test
    public void photoGoesToTheFanAsTheSelectedSquare() throws Exception {
        main = launchConnected("a.bin");
        pick(main.get(), 1, photo());
        // started returns the intent that the main screen launched for uploadActivity.
        Intent intent = started(main.get(), uploadActivity.class);
        assertEquals(0, intent.getIntExtra("uploadType", -1));
        assertEquals(2, intent.getIntExtra("currentColorMode", -1));
        uploadActivity upload = Robolectric.buildActivity(uploadActivity.class, intent).setup().get();
        // Sending needs a laid-out picture, so the test waits for a nonzero width.
        waitFor("laid out", () -> upload.findViewById(R.id.CurrentImage).getWidth() > 0);
        sendAs(upload, "sky");
        waitFor("sky.bin in the fan's list", () -> listTexts(main.get()).contains("sky.bin") && upload.isFinishing());

        ArrayList<Bitmap> frames = frames(new File(fanFolder(), "sky.bin"));
        assertEquals(1, frames.size());
        Bitmap frame = frames.get(0);
        // The frame is square even though the photo is 4:3, so a square part of the photo was cut
        // out.
        assertEquals(224, frame.getWidth());
        assertEquals(224, frame.getHeight());
        // The centred square of the 400 x 300 photo is x 50 to 350: all green.
        for (int[] point : new int[][]{{2, 2}, {112, 112}, {221, 221}, {2, 221}, {221, 2}}) {
            int pixel = frame.getPixel(point[0], point[1]);
            // The thresholds leave room for JPEG error around pure green; on failure the message
            // shows the pixel in hex.
            assertTrue(Integer.toHexString(pixel), Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
        }
    }

    @Test
    public void floatingWordsOnAPhotoSendTheTextCrossingTheSelection() throws Exception {
        main = launchConnected("a.bin");
        main.get().findViewById(R.id.imageButtonAdd).performClick();
        // Item 7 opens the floating words screen instead of the picker, so pickerReady is only
        // needed later, before that screen's upload button.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(7);
        Intent wordsIntent = started(main.get(), FloatingWordsActivity.class);
        assertEquals(0, wordsIntent.getIntExtra("uploadType", -1));
        FloatingWordsActivity words = Robolectric.buildActivity(FloatingWordsActivity.class, wordsIntent).setup().get();
        ((EditText) words.findViewById(R.id.editTextContent)).setText("HELLO");
        ((SeekBar) words.findViewById(R.id.movespeedSeekbar)).setProgress(20);
        pickerReady();
        words.findViewById(R.id.buttonUpload).performClick();
        handBack(photo());
        Intent intent = started(words, uploadFloatingwordsActivity.class);
        assertEquals("HELLO", intent.getStringExtra("content"));
        uploadFloatingwordsActivity upload = Robolectric.buildActivity(uploadFloatingwordsActivity.class, intent).setup().get();
        waitFor("laid out", () -> upload.findViewById(R.id.CurrentImage).getWidth() > 0);
        // With an empty name, the test expects the fan to receive the file as 1.bin.
        sendAs(upload, "");
        waitFor("1.bin in the fan's list", () -> listTexts(main.get()).contains("1.bin") && upload.isFinishing());
        ArrayList<Bitmap> frames = frames(new File(fanFolder(), "1.bin"));
        // The stored frames must match the count the screen worked out before sending, and more
        // than three shows the words were sent as a moving sequence.
        assertEquals(upload.baseTransferActivityPreCountedTotalFrame, frames.size());
        assertTrue(frames.size() > 3);
    }

    /** Fingers at the given x on the picture's middle line. */
    private static void touch(View view, int action, float... xs) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xs[i];
            // Every finger shares the view's vertical middle, so only the spacing along x changes
            // between calls.
            at[i].y = view.getHeight() / 2f;
        }
        // Down time 0 and the current uptime as event time; pressure and size 1, no meta state,
        // from a touchscreen source.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, xs.length, fingers, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    /** Two fingers on the picture, moved from one distance apart to another, then one lifted. */
    private static void pinch(View view, float from, float to) {
        float middle = view.getWidth() / 2f;
        // ACTION_POINTER_DOWN with pointer index 1 in the shifted bits means a second finger goes
        // down; no ACTION_DOWN comes before it.
        touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle - from / 2, middle + from / 2);
        for (int step = 1; step <= 10; step++) {
            // The spacing moves in ten even steps: from 200 to 800 it is 260 at step 1, 500 at
            // step 5 and 800 at step 10.
            float span = from + (to - from) * step / 10;
            touch(view, MotionEvent.ACTION_MOVE, middle - span / 2, middle + span / 2);
        }
        // Only the second finger lifts; the first is never released.
        touch(view, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), middle - to / 2, middle + to / 2);
    }

    @Test
    public void aPinchTheSelectionCouldNotFollowLeavesTheShownSizeForTheNext() throws Exception {
        Intent photo = new Intent(RuntimeEnvironment.getApplication(), uploadActivity.class).putExtra("imagePath", photo().getPath());
        // The same pinch checks run on both screens that show a selection over a photo.
        for (Activity screen : Arrays.asList(Robolectric.buildActivity(uploadActivity.class, photo).setup().get(), words("DejaVuSans.ttf"))) {
            View picture = screen.findViewById(R.id.CurrentImage);
            waitFor("laid out", () -> picture.getWidth() > 0);
            // The circle's layout width is the selection's shown size.
            int shown = screen.findViewById(R.id.Circle).getLayoutParams().width;
            // Four times as large would leave the picture, so the selection stays as it is.
            pinch(picture, 200, 800);
            assertEquals(shown, screen.findViewById(R.id.Circle).getLayoutParams().width);
            // Halving the spacing should roughly halve the circle; below 0.6 of the old width
            // leaves room for rounding and limits.
            pinch(picture, 400, 200);
            int half = screen.findViewById(R.id.Circle).getLayoutParams().width;
            assertTrue(screen.getClass().getSimpleName() + " " + shown + " to " + half, half < shown * 0.6);
        }
    }

    /** The floating words on a photo, as FloatingWordsActivity hands them on, in the given font file. */
    private static uploadFloatingwordsActivity words(String font) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), uploadFloatingwordsActivity.class)
                .putExtra("content", "HELLO").putExtra("imagePath", photo().getPath())
                .putExtra("fontIndex", Arrays.asList(new File("/system/fonts").list()).indexOf(font));
        return Robolectric.buildActivity(uploadFloatingwordsActivity.class, intent).setup().get();
    }

    /** The frame in which the words, moving in from the left, have come well into the picture. */
    private static Bitmap wordsInFont(String font) throws Exception {
        uploadFloatingwordsActivity words = words(font);
        Bitmap frame = null;
        // Each call advances the words, so after 40 calls they have moved well in from the left;
        // only the last bitmap is kept.
        for (int i = 0; i < 40; i++) {
            frame = words.drawText2Bitmap("HELLO", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888), words);
        }
        return frame;
    }

    @Test
    public void floatingWordsAreDrawnInTheChosenFont() throws Exception {
        // The same frame drawn in two different font files must differ in at least one pixel.
        assertFalse(wordsInFont("DejaVuSans.ttf").sameAs(wordsInFont("DejaVuSansMono.ttf")));
    }

    @Test
    public void floatingWordsStopMovingWhenTheScreenCloses() throws Exception {
        ActivityController<uploadFloatingwordsActivity> words = Robolectric.buildActivity(uploadFloatingwordsActivity.class, words("DejaVuSans.ttf").getIntent()).setup();
        // Lets the words run for 300 ms of main looper time before the screen closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        words.pause().stop().destroy();
        // The drawable shown at the moment of destroy becomes the reference.
        Drawable shown = ((ImageView) words.get().findViewById(R.id.Circle)).getDrawable();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // After 500 ms more, the drawable must be the very same object, so nothing drew a new
        // frame after the close.
        assertSame(shown, ((ImageView) words.get().findViewById(R.id.Circle)).getDrawable());
    }

    /** A one-second clip at 30 fps with a sound track, as the host's media shadows hold it. */
    static File clip() throws Exception {
        File clip = File.createTempFile("clip", ".mp4");
        // The temp file stays empty; the shadows key the clip's tracks and metadata by this path.
        DataSource source = DataSource.toDataSource(clip.getPath());
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 64, 48);
        video.setLong(MediaFormat.KEY_DURATION, 1000000L);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // 64 * 48 * 3 / 2 is 4608 bytes, the size of one YUV 4:2:0 frame at 64 x 48, given as the
        // track's sample data.
        ShadowMediaExtractor.addTrack(source, video, new byte[64 * 48 * 3 / 2]);
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        audio.setLong(MediaFormat.KEY_DURATION, 1000000L);
        ShadowMediaExtractor.addTrack(source, audio, new byte[4096]);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        // Input and output buffers of 4608 bytes each; the codec copies its input to its output
        // unchanged.
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(64 * 48 * 3 / 2, 64 * 48 * 3 / 2, (in, out) -> out.put(in));
        ShadowMediaCodec.addDecoder("video/avc", copy);
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", copy);
        // Lists a video/avc codec that offers the flexible YUV 4:2:0 colour format, so a lookup in
        // the codec list can find it.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName("video/avc")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(video)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build());

        return clip;
    }

    @Test
    public void videoIsCountedAtTheFansFrameRateAndSentWithItsSound() throws Exception {
        File clip = clip();
        main = launchConnected("a.bin");
        pick(main.get(), 0, clip);
        Intent intent = started(main.get(), uploadActivity.class);
        assertEquals(1, intent.getIntExtra("uploadType", -1));
        uploadActivity upload = Robolectric.buildActivity(uploadActivity.class, intent).setup().get();
        // 1 s at 30 fps is 30 frames; the fan shows 12 a second.
        assertEquals(12, upload.baseTransferActivityPreCountedTotalFrame);
        waitFor("laid out", () -> upload.findViewById(R.id.CurrentImage).getWidth() > 0);
        sendAs(upload, "clip");
        // The MP3 the screen makes from the clip's sound track, in its cache folder.
        File mp3 = new File(upload.getCacheDir(), "upload.mp3");
        waitFor("the sound as MP3", mp3::exists);
        // The host's MediaCodec gives no output Image, so the frames stop at getOutputImage; the
        // decoder's end of the clip is marked here, where the decoding thread would mark it.
        upload.isImageAllFramesAdded = true;
        waitFor("clip.bin in the fan's list", () -> listTexts(main.get()).contains("clip.bin"));
        assertTrue(Arrays.equals(Files.readAllBytes(mp3.toPath()), Files.readAllBytes(new File(fanFolder(), "clip.mp3").toPath())));
    }

    @Test
    public void transferStopsWithTheTipWhenTheFanDisconnects() throws Exception {
        main = launchConnected("a.bin");
        pick(main.get(), 0, clip());
        uploadActivity upload = Robolectric.buildActivity(uploadActivity.class, started(main.get(), uploadActivity.class)).setup().get();
        waitFor("laid out", () -> upload.findViewById(R.id.CurrentImage).getWidth() > 0);
        sendAs(upload, "clip");
        waitFor("the sound as MP3", () -> new File(upload.getCacheDir(), "upload.mp3").exists());
        // Stops the fan while the clip is being sent.
        FanTestSupport.stopFan();
        waitFor("the disconnected tip", () -> FanTestSupport.dialogTexts().contains("The fan is disconnected"));
        // After the disconnected tip, the upload screen's own dialog must no longer be showing.
        assertTrue(!upload.dialog.isShowing());
    }
}
