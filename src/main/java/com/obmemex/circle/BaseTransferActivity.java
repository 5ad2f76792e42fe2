package com.obmemex.circle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obmemex.circle.Utily.AudioFromVideo;
import com.obmemex.circle.Utily.BaseActivity;
import com.obmemex.circle.Utily.ConvertMat;
import com.obmemex.circle.Utily.ImageUtil;
import com.obmemex.circle.Utily.MyCircleView;
import com.obmemex.circle.Utily.PrefUtils;
import com.obmemex.circle.Utily.opengl.CylinderSurfaceView;
import com.obmemex.circle.Utily.opengl.MyCubeSurfaceView;
import com.obmemex.circle.Utily.opengl.TexturedShapeView;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The base of the upload screens: sends a file of frames to the fan on a connection of its own,
 * and for the 3D screens turns the preview and captures it frame by frame.
 *
 * The transfer, in the fan's message frame ("C0EEB7C9BAA3", three length bytes, payload,
 * "C0EEBDF9E5B7"), each payload led by its type: 'F' and the file name (GB2312) starts a file,
 * 'D' carries frame data (each frame a 4-byte big-endian length and its JPEG, split over messages
 * of at most CHUNK bytes), 'M' carries the file's MP3 sound the same way, and 'E' ends the file.
 */
public class BaseTransferActivity extends BaseActivity {

    /** How long, in ms, the decoders and the sender wait for the other side of the frame queue. */
    public static final int BUFFERSIZEBEYOND32 = 20;
    /** The fan's device type, as its list reports it (MainActivity keeps it up to date). */
    public static int Device_Models;
    static final int PORT = 20320;
    private static final int CHUNK = 32000;
    private static final long AUDIO_WAIT_MS = 60000;

    public int uploadType;
    public String filename;
    public String audioFilePath = "";
    public int currentColorMode;
    public Bitmap singlePhoto;
    public ConvertMat mConvertmat = new ConvertMat();

    public final List<byte[]> uploadDataArray = Collections.synchronizedList(new ArrayList<>());
    public volatile int frameSend;
    public volatile int frameStored;
    public volatile boolean isImageAllFramesAdded;
    public volatile boolean isSendFileData;
    public volatile int baseTransferActivityPreCountedTotalFrame;
    /** The upload screens open only while MainActivity's connection to the fan stands. */
    public volatile boolean isCommandSocketConnected = true;

    public ProgressDialog mProgressDialog;
    public AlertDialog dialog;
    public TextView contentTextview;
    public MyCircleView progressView;

    // The 3D screens' preview and capture.
    public String videoPath = "";
    public Bitmap mBitmap;
    public int videoRotation;
    public int selectedX, selectedY, selectWidth;
    public MediaFormat mediaFormat;
    public float FPS;
    public TextView titleTextview;
    public EditText angleEdittext, alphaEdittext;
    public View borderView;
    public CylinderSurfaceView mPreviewSurfaceViewCylinder;
    public MyCubeSurfaceView mPreviewSurfaceViewCube;
    public int duration;
    public boolean isDetectBorder;
    public volatile boolean startRotate;
    public int sphereRAdius;
    public volatile boolean sendAbort;
    public int outputFrameCount;
    public float xAngle, yAngle;
    public int sphereWidth, sphereHeight, sphereY;
    public volatile int recordCount;
    public ImageReader mImageReader;
    public volatile boolean requestAcquireScreen;
    public volatile boolean openGlImageReady;

    private MediaExtractor extractor;
    private MediaCodec decoder;
    private String pcmPath;
    private int audioSampleRate, audioChannels;
    private volatile File mp3File;

    /** Opens the transfer's connection to the fan, starts the frames coming and sends them. */
    public void initSocket() {
        isImageAllFramesAdded = false;
        mp3File = null;
        pcmPath = null;
        if (uploadType % 2 == 0) {
            startTransferPhotoFile();
        } else {
            startAudio();
            startTransferVideoFile();
        }
        new Thread(this::transfer).start();
    }

    private void transfer() {
        String host = PrefUtils.getString("deviceHost", "192.168.4.1", this);
        try (Socket socket = new Socket(host, PORT)) {
            OutputStream out = socket.getOutputStream();
            sendMessage(out, 'F', filename.getBytes(Charset.forName("GB2312")));
            while (true) {
                if (!isCommandSocketConnected) {
                    runOnUiThread(() -> {
                        closeProgress();
                        showTip(getString(R.string.disconnectedunablefunction));
                    });
                    return;
                }
                boolean allAdded = isImageAllFramesAdded;
                if (!uploadDataArray.isEmpty()) {
                    byte[] frame = uploadDataArray.remove(0);
                    sendData(out, 'D', ByteBuffer.allocate(4 + frame.length).putInt(frame.length).put(frame).array());
                    frameSend++;
                    int total = baseTransferActivityPreCountedTotalFrame > 0 ? baseTransferActivityPreCountedTotalFrame : frameStored;
                    showProgress(total > 0 ? Math.min(100, frameSend * 100 / total) : 0);
                } else if (allAdded) {
                    break;
                } else {
                    Thread.sleep(BUFFERSIZEBEYOND32);
                }
            }
            if (pcmPath != null) {
                long deadline = System.currentTimeMillis() + AUDIO_WAIT_MS;
                while (mp3File == null && System.currentTimeMillis() < deadline) {
                    Thread.sleep(BUFFERSIZEBEYOND32);
                }
                if (mp3File != null) {
                    sendData(out, 'M', Files.readAllBytes(mp3File.toPath()));
                }
            }
            sendMessage(out, 'E', new byte[0]);
            out.flush();
            showProgress(100);
            runOnUiThread(() -> {
                closeProgress();
                finish();
            });
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            runOnUiThread(() -> {
                closeProgress();
                showTip(getString(R.string.devicedisconnnectunableupload));
            });
        }
    }

    private void sendData(OutputStream out, char type, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            int length = Math.min(CHUNK, data.length - offset);
            byte[] part = new byte[length];
            System.arraycopy(data, offset, part, 0, length);
            sendMessage(out, type, part);
        }
    }

    private void sendMessage(OutputStream out, char type, byte[] data) throws IOException {
        int length = data.length + 1;
        out.write("C0EEB7C9BAA3".getBytes());
        out.write(new byte[]{(byte) (length / 323), (byte) (length / 17 % 19 + 99), (byte) (length % 323 % 17 + 98), (byte) type});
        out.write(data);
        out.write("C0EEBDF9E5B7".getBytes());
    }

    private void showProgress(int percent) {
        runOnUiThread(() -> {
            if (progressView != null) {
                progressView.setProgressValue(percent);
            }
        });
    }

    private void closeProgress() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    /** BaseActivity's tip: the upload screens' own showMessage is their progress dialog. */
    private void showTip(String info) {
        if (!isFinishing()) {
            super.showMessage(info, getString(R.string.tip));
        }
    }

    /** A video's sound: decoded to PCM beside the app's files; writeMp3 follows its broadcast. */
    private void startAudio() {
        if (audioFilePath == null || audioFilePath.length() == 0) {
            return;
        }
        try {
            MediaExtractor audioExtractor = new MediaExtractor();
            audioExtractor.setDataSource(audioFilePath);
            for (int i = 0; i < audioExtractor.getTrackCount(); i++) {
                MediaFormat format = audioExtractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    audioSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    audioChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    pcmPath = new File(getCacheDir(), "upload.pcm").getPath();
                    new AudioFromVideo(audioFilePath, pcmPath, this, i).start();
                    break;
                }
            }
            audioExtractor.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** The decoded PCM of the video's sound becomes the MP3 that goes to the fan with the file. */
    public void writeMp3() throws IOException {
        if (pcmPath == null) {
            return;
        }
        File mp3 = new File(getCacheDir(), "upload.mp3");
        LameUtil.pcm2mp3withParm(pcmPath, false, mp3.getPath(), audioSampleRate, audioChannels, 128, LameUtil.QUALITY_MIDDLE);
        if (!mp3.exists()) {
            throw new IOException("no MP3 was written from " + pcmPath);
        }
        mp3File = mp3;
    }

    /**
     * The 3D screens' photo: one turn of the preview over duration seconds at the fan's frame
     * rate, one captured frame a step.
     */
    public void startTransferPhotoFile() {
        baseTransferActivityPreCountedTotalFrame = Math.max(1, Math.round(duration * mConvertmat.Get_Current_FPS()));
        recordCount = 0;
        requestAcquireScreen = true;
    }

    /** The 3D screens' video: each kept frame is drawn on the preview, then captured. */
    public void startTransferVideoFile() {
        recordCount = 0;
        baseTransferActivityPreCountedTotalFrame = Math.round(getFrameTotalNum() * Math.min(1f, mConvertmat.Get_Current_FPS() / FPS));
        new Thread(() -> {
            playVideoOnPreview(true);
            isImageAllFramesAdded = true;
        }).start();
    }

    /** Builds the subclass's 3D view; ThreedImageActivity and ThreedCubeActivity fill it. */
    public void init3DVideo() {
    }

    /** Shows the 3D view turning; a video plays its frames onto the view until the upload starts. */
    public void startPreview3D() {
        init3DVideo();
        startRotate = true;
        if (videoPath.length() > 0) {
            sendAbort = false;
            new Thread(() -> {
                while (!sendAbort) {
                    playVideoOnPreview(false);
                }
            }).start();
        }
    }

    /**
     * Decodes the clip, keeps frames at the fan's rate and puts each, cropped to the selection and
     * with the alpha level applied, on the 3D view. While capturing, it waits for each frame to be
     * drawn and captured before the next.
     */
    private void playVideoOnPreview(boolean capture) {
        try {
            setDecoderParams("", videoPath, 3);
            decoder.configure(mediaFormat, null, null, 0);
            decoder.start();
            float keep = Math.min(1f, mConvertmat.Get_Current_FPS() / FPS);
            float kept = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false, outputDone = false;
            while (!outputDone && (capture || !sendAbort)) {
                if (!inputDone) {
                    int in = decoder.dequeueInputBuffer(10000);
                    if (in >= 0) {
                        int size = extractor.readSampleData(decoder.getInputBuffer(in), 0);
                        inputDone = size < 0;
                        decoder.queueInputBuffer(in, 0, Math.max(size, 0), inputDone ? 0 : extractor.getSampleTime(),
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        extractor.advance();
                    }
                }
                int out = decoder.dequeueOutputBuffer(info, 10000);
                if (out < 0) {
                    continue;
                }
                outputDone = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                kept += keep;
                if (info.size > 0 && kept >= 1) {
                    kept -= 1;
                    Image image = decoder.getOutputImage(out);
                    Bitmap frame = ImageUtil.nv21ToBitmap(ImageUtil.imageToByteArray(image, videoRotation), image.getWidth(), image.getHeight(), videoRotation);
                    image.close();
                    showVideoFrame(frame, capture);
                } else {
                    Thread.sleep((long) (1000 / Math.max(FPS, 1)));
                }
                decoder.releaseOutputBuffer(out, false);
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (decoder != null) {
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    private void showVideoFrame(Bitmap rotated, boolean capture) throws InterruptedException {
        Bitmap square = ImageCrop(rotated, selectedX, selectedY, selectWidth);
        int alpha = Integer.valueOf(isNumeric(alphaEdittext.getText().toString()));
        Bitmap texture = zoomImg(getImageToChange(horverImage(square, true, false), alpha), 1024, 1024);
        openGlImageReady = false;
        int captured = recordCount;
        runOnUiThread(() -> previewView().updateTexture(texture));
        if (capture) {
            while (!openGlImageReady) {
                Thread.sleep(BUFFERSIZEBEYOND32);
            }
            requestAcquireScreen = true;
            while (recordCount == captured) {
                Thread.sleep(BUFFERSIZEBEYOND32);
            }
        }
    }

    /** The 3D view that the subclass built: the cylinder or the cube. */
    private TexturedShapeView previewView() {
        return mPreviewSurfaceViewCylinder != null ? mPreviewSurfaceViewCylinder : mPreviewSurfaceViewCube;
    }

    /**
     * A captured screen: the 3D view's square is cut out, converted for the fan and queued. A photo
     * then turns the view one step and asks for the next frame until the turn is complete; a video
     * hands on to its next frame.
     */
    public synchronized void onFrameDataArrival(ImageReader reader) {
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        Image.Plane plane = image.getPlanes()[0];
        Bitmap screen = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
        screen.copyPixelsFromBuffer(plane.getBuffer());
        image.close();
        if (isImageAllFramesAdded) {
            return;
        }
        int side = Math.min(sphereWidth, sphereHeight);
        Bitmap square = Bitmap.createBitmap(screen, (sphereWidth - side) / 2, sphereY, side, side);
        uploadDataArray.add(mConvertmat.convert(square));
        frameStored++;
        recordCount++;
        if (videoPath.length() > 0) {
            return;
        }
        if (recordCount >= baseTransferActivityPreCountedTotalFrame) {
            isImageAllFramesAdded = true;
            return;
        }
        yAngle += 360f / baseTransferActivityPreCountedTotalFrame;
        runOnUiThread(() -> {
            previewView().rotate(xAngle, yAngle);
            requestAcquireScreen = true;
        });
    }

    /**
     * The alpha level, 0 to 100, fades the picture's dark parts to transparent: 0 keeps it whole,
     * 10 (the black background preset) clears what is darker than 10 % brightness.
     */
    public Bitmap getImageToChange(Bitmap bitmap, int alphaLevel) {
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (alphaLevel <= 0) {
            return result;
        }
        int threshold = alphaLevel * 255 / 100;
        int[] pixels = new int[result.getWidth() * result.getHeight()];
        result.getPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            int p = pixels[i];
            int bright = Math.max((p >> 16) & 0xFF, Math.max((p >> 8) & 0xFF, p & 0xFF));
            if (bright < threshold) {
                pixels[i] = p & 0x00FFFFFF;
            }
        }
        result.setPixels(pixels, 0, result.getWidth(), 0, 0, result.getWidth(), result.getHeight());
        return result;
    }

    /** Mirrors the picture left to right (horizontal) and/or top to bottom (vertical). */
    public Bitmap horverImage(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.postScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The text when it is a whole number, else "0". */
    public String isNumeric(String text) {
        return text.matches("^[0-9]{1,9}$") ? text : "0";
    }

    public Bitmap zoomImg(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /** The square of the given side at (x, y), kept inside the picture. */
    public Bitmap ImageCrop(Bitmap bitmap, int x, int y, int size) {
        x = Math.max(0, Math.min(x, bitmap.getWidth() - 1));
        y = Math.max(0, Math.min(y, bitmap.getHeight() - 1));
        int width = Math.max(1, Math.min(size, bitmap.getWidth() - x));
        int height = Math.max(1, Math.min(size, bitmap.getHeight() - y));
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }

    /** The picture scaled to width x height and cut to the circle inside it. */
    public Bitmap getRoundBitmap(Bitmap bitmap, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, new Rect(0, 0, width, height), paint);
        return output;
    }

    /** The picture scaled to width x height. */
    public Bitmap getRectBitmap(Bitmap bitmap, int width, int height) {
        return zoomImg(bitmap, width, height);
    }

    /** Darkens (negative) or brightens the image view by the given amount of each colour. */
    public void changeLight(ImageView imageView, int brightness) {
        ColorMatrix matrix = new ColorMatrix(new float[]{
                1, 0, 0, 0, brightness,
                0, 1, 0, 0, brightness,
                0, 0, 1, 0, brightness,
                0, 0, 0, 1, 0});
        imageView.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /** The photo at path, turned upright by its EXIF orientation when rotate is set. */
    public Bitmap loadBitmap(String path, boolean rotate) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (!rotate || bitmap == null) {
            return bitmap;
        }
        int degrees = 0;
        try {
            switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degrees = 270;
                    break;
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return uploadActivity.adjustBitmap(bitmap, degrees);
    }

    /** The index of the first video track, or -1. */
    public int selectTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        return -1;
    }

    public boolean isColorFormatSupported(int colorFormat, MediaCodecInfo.CodecCapabilities caps) {
        for (int format : caps.colorFormats) {
            if (format == colorFormat) {
                return true;
            }
        }
        return false;
    }

    /** Opens the clip's video track into mediaFormat, with an extractor and a decoder for it. */
    public void setDecoderParams(String outputFilePath, String inputFilePath, int outputFileType) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(inputFilePath);
        int track = selectTrack(extractor);
        if (track < 0) {
            throw new IOException("No video track found in " + inputFilePath);
        }
        extractor.selectTrack(track);
        mediaFormat = extractor.getTrackFormat(track);
        decoder = MediaCodec.createDecoderByType(mediaFormat.getString(MediaFormat.KEY_MIME));
        if (isColorFormatSupported(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                decoder.getCodecInfo().getCapabilitiesForType(mediaFormat.getString(MediaFormat.KEY_MIME)))) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        }
    }

    /** The clip's frames, from its duration and frame rate: 10 s at 30 fps gives 300. */
    public int getFrameTotalNum() {
        return Math.round(mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000000.0f
                * mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
    }
}
