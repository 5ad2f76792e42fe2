/*
 * Lets the user place a square or round overlay on a photo or a video shown at full screen width.
 * The chosen region is then either encoded and queued for transfer (uploadType 0 and 1) or handed
 * to a 3D image or cube screen (2 to 5). Photos are loaded once on the UI thread. Videos are
 * decoded by MediaCodec on worker threads: once per pass for a looping preview, and once more, to
 * the end of stream, for a transfer. Frames travel from decodeFramesToYUV through compressToJpeg,
 * either to the on-screen views or into the inherited uploadDataArray, and decoding pauses while
 * that queue holds 64 entries. setDecoderParams must run before every decode pass, because
 * previewVideoDecode releases and nulls the decoder and extractor; the flags sendAbort and
 * isPreviewVideo, written by the UI thread and read by the decoding threads, decide whether a pass
 * stops early and where its frames go.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.YuvImage;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.obmemex.circle.Utily.ConvertMat;
import com.obmemex.circle.Utily.ImageBinder;
import com.obmemex.circle.Utily.ImageUtil;
import com.obmemex.circle.Utily.MyCircleView;
import com.gyf.barlibrary.ImmersionBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * Inherits the transfer side from BaseTransferActivity, including uploadType, singlePhoto,
 * uploadDataArray, the frame counters and the dialogs; startUpload sets filename and the
 * selectedRect that the two startTransfer methods read before they fill uploadDataArray.
 */
public class uploadActivity extends BaseTransferActivity {

    /**
     * Path from the "imagePath" extra: a still photo for uploadType 0, 2 and 4, a video file for
     * 1, 3 and 5, and also the audioFilePath for the video types.
     */
    private String selectedPhotoPath;
    private String videoPath;
    private Button actionButton;
    private ImageButton exitButton;
    /**
     * Region chosen for transfer as x, y, width and height, with width equal to height. It is null
     * until the first preview video frame sets it to the whole frame or startUpload maps the
     * overlay into source pixels; both startTransfer methods dereference it, so startUpload has to
     * run before them.
     */
    private Rect selectedRect;
    /**
     * Crop of newBitmap under the overlay, masked square for uploadType 2 and up or round below 2,
     * shown in circleImage.
     */
    private Bitmap circleBmp;
    /**
     * Side length of the square overlay in view pixels, used as both layout width and height;
     * onScale scales from it and onScaleEnd stores the new value.
     */
    private int circleRadius;
    private Bitmap originalImage;
    /**
     * newBitmap is the current photo or video frame scaled to screen width, which every overlay
     * crop is cut from; b is the latest decoded preview frame after rotation, read on the UI
     * thread for the first-frame setup.
     */
    private Bitmap newBitmap, b;
    private ImageView circleImage, currentImage;
    private int screenwidth, screenheight;
    private boolean isFirstPhotoInited;
    /**
     * True between onScaleBegin and onScaleEnd; onSingleTapUp returns early while it is set so a
     * pinch does not also move the overlay.
     */
    private boolean isScaleStart;
    /**
     * Counts single-pointer touch events since the last pinch; the touch listener forwards them to
     * the gesture detector only from the third one on.
     */
    private int singleFingerCount;
    private float oldX, oldY;
    private int totalSendFrames, totalSendLength;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Rotation in degrees for frames and photos: 0, 90, 180 or 270 from the EXIF tag for photos,
     * or the parsed rotation metadata for videos; it is passed to the converters and to the 3D
     * screens.
     */
    private int videoRotation;
    private float realImageHeight;
    /**
     * True while decoding for the on-screen preview, false during a transfer pass; it decides
     * whether compressToJpeg draws or queues a frame and whether decodeFramesToYUV honours
     * sendAbort.
     */
    private boolean isPreviewVideo;
    /**
     * Width and height of the first preview video frame after rotation; startUpload uses them as
     * the source size when singlePhoto is null.
     */
    private int singleX, singleY;
    private GestureDetector mGestureDetector;
    private int skipFrames;
    private int doneFrames;
    private String debugString;
    /**
     * Rate-reduction accumulator in hundredths of a frame: reset to 0 at the start of each decode
     * pass, raised by frameAdd for each stored frame and lowered by 100 for each skipped one.
     */
    private int frameControl;
    private boolean initSend;

    private int Source_Total_Frame_Number;

    private static final int COLOR_FormatI420 = 1;
    private static final int COLOR_FormatNV21 = 2;
    /**
     * Requested as KEY_COLOR_FORMAT in setDecoderParams, and only when the decoder's capabilities
     * list it; otherwise the decoder keeps its default output format.
     */
    private static final int decodeColorFormat = 12;

    /**
     * Output kinds setDecoderParams accepts; only FILE_TypeJPEG makes decodeFramesToYUV pass
     * frames to compressToJpeg, and every call in this class passes it.
     */
    public static final int FILE_TypeI420 = 1;
    public static final int FILE_TypeNV21 = 2;
    public static final int FILE_TypeJPEG = 3;

    private static final boolean VERBOSE = false;

    /**
     * Wait in microseconds for each dequeue call: 10000 us is 10 ms, after which the call returns
     * a negative id and the loop tries again.
     */
    private static final long DEFAULT_TIMEOUT_US = 10000;
    /**
     * Stays -1 until setDecoderParams stores the requested type; while it is -1, decoded images
     * are closed without being converted or counted.
     */
    private int outputImageFileType = -1;
    private String INPUT_FILE_PATH;
    private String OUTPUT_FILE_PATH;

    private MediaExtractor extractor = null;

    private MediaCodec decoder = null;

    private MediaFormat mediaFormat = null;

    /**
     * FPS is the source frame rate, total frames over duration; FPS_Depart is its surplus over the
     * converter's rate as a fraction of that rate, e.g. 1.5 for 30 against 12.
     */
    private float FPS,FPS_Depart,FPS_Depart_Accumulate;
    private int My_FPS=12;

    /**
     * FPS_Depart in hundredths, truncated to int: 1.5 becomes 150. A source slower than the
     * converter's rate gives a negative value, so frameControl never passes 100 and no frame is
     * skipped.
     */
    private int frameAdd;
    /**
     * Supplies the target frame rate through Get_Current_FPS and turns the selected region into
     * the bytes that are queued: convert for a photo, convert2 for each video frame.
     */
    ConvertMat mConvertmat = new ConvertMat();
    /**
     * Non-empty decoded images seen in the current pass while an output type is set, kept and
     * skipped alike; logged after each conversion.
     */
    private int outputFrameCount = 0;
    private FrameMsgReceiver mReceiver;

    private boolean isThreedImageVideo;
    /**
     * Set by the action button, startUpload and onDestroy. A preview pass ends at its next loop
     * check once it is true, and previewVideo then starts no new pass.
     */
    private boolean sendAbort;
    private ExecutorService  executorPools = Executors.newCachedThreadPool();
    /**
     * When true, rotationYuvByOpenCV paints a black band coverFaceHeight rows tall, starting at
     * row coverFaceY, across the rotated image.
     */
    private boolean isCoverFace = false;
    private int coverFaceY = 0;
    private int coverFaceHeight = 0;
    /**
     * Expected number of frames a transfer will store: the source frame count scaled by the
     * converter's rate over the source rate; copied into the inherited
     * baseTransferActivityPreCountedTotalFrame.
     */
    private int preCountedTotalFrame = 0;
    private FileChannel fc_out;
    private boolean isCountFileLength;

    /**
     * Reads uploadType, the file path and the colour mode from the starting intent, builds the
     * views and starts the preview. initUI must come before startPreview, since previewPhoto draws
     * into the views it looks up; for uploadType 1 the frame count is worked out first, which
     * opens the video once before the preview opens it again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        exitButton = findViewById(R.id.imageButtonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        uploadType = getIntent().getIntExtra("uploadType", 0);
        selectedPhotoPath = getIntent().getStringExtra("imagePath");
        ImmersionBar.with(this).init();
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        // Display size in pixels; screenwidth is the width every shown bitmap is scaled to, and
        // startUpload maps back to source pixels against the image view's width.
        screenwidth = wm.getDefaultDisplay().getWidth();
        screenheight = wm.getDefaultDisplay().getHeight();
        initUI();
        if(uploadType==1 )
        {
            preCountedTotalFrame = preCountFrames();
            baseTransferActivityPreCountedTotalFrame = preCountedTotalFrame;
        }
        startPreview();
        audioFilePath = "";
        // The single bars are non-short-circuit ORs with the same result here; photos leave
        // audioFilePath empty, and videos use the video file itself.
        if (uploadType==1 | uploadType == 3 |uploadType == 5)
            audioFilePath = selectedPhotoPath;
        currentColorMode = getIntent().getIntExtra("currentColorMode", 0);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in initUI.
        unregisterReceiver(mReceiver);
        // Ends a looping video preview with the screen.
        sendAbort = true;
        // singlePhoto is recycled and cleared only for uploadType 0.
        if(uploadType==0 && singlePhoto !=null)
        {singlePhoto.recycle();singlePhoto = null;}
        super.onDestroy();
    }
    /**
     * Builds the spinner progress dialog, registers the receiver for the in-app
     * "cn.com.SendToThreeDTextActivity" broadcast, wires the action button and sets up pinch and
     * drag handling on the image view. Because the receiver is not exported, broadcasts from other
     * apps do not reach it.
     */
    private void initUI() {
        selectedRect = null;
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setTitle("");
        mProgressDialog.setMax(100);
        mProgressDialog.setMessage("");
        mReceiver = new uploadActivity.FrameMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("cn.com.SendToThreeDTextActivity");
        ContextCompat.registerReceiver(this, mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        circleImage = findViewById(R.id.Circle);
        currentImage = findViewById(R.id.CurrentImage);
        actionButton = findViewById(R.id.buttonAction);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops the looping preview decode before the filename dialog opens; startUpload
                // sets the same flag again.
                sendAbort = true;
                enterFileNameAndChooseMode();
            }
        });
        actionButton.setText(getString(R.string.start));
        // uploadType 2 and above continue to a 3D screen, so the button shows the next label and
        // isThreedImageVideo is set.
        if(uploadType>1)
        {actionButton.setText(getString(R.string.next));isThreedImageVideo=true;}
        else
        {
            isThreedImageVideo=false;
        }
        scaleGestureDetector = new ScaleGestureDetector(this, new MyScaleGestureDetector());
        mGestureDetector = new GestureDetector(new GestureListener());
        //定义动作
        currentImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // One pointer means drag or tap, two or more mean pinch. The first two
                // single-pointer events after start-up or after any pinch are not forwarded,
                // because the counter has to exceed 2 first.
                if (event.getPointerCount() == 1) {
                    singleFingerCount ++ ;
                    if(singleFingerCount>2)
                    mGestureDetector.onTouchEvent(event);
                }
                else
                {
                    singleFingerCount = 0;
                    // Multi-pointer events go to the scale detector, and its result is returned as
                    // the listener's result.
                    return scaleGestureDetector.onTouchEvent(event);
                }
                // Returning true for single-pointer events keeps the rest of the touch sequence
                // coming to this listener.
                return true;
            }
        });
        // Portrait only; screenwidth and screenheight are read once in onCreate and nothing here
        // recomputes them.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Photo types are loaded and drawn at once on the calling thread; video types are decoded on a
     * new thread.
     */
    private void startPreview() {
        if (uploadType == 0 || uploadType == 4|| uploadType == 2) {
            previewPhoto();
        }
        if (uploadType == 1||uploadType == 5 || uploadType == 3) {
            try {
                // Opens the video here so mediaFormat is set before previewVideo reads its
                // duration; previewVideo then reopens the file before decoding. A missing file, a
                // directory path or a negative track index throws an unchecked exception that is
                // not caught here.
                setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set before the thread starts, so the first decoded frames are drawn rather than
            // queued.
            isPreviewVideo = true;
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    previewVideo();
                }
            });
            t.start();
        }
    }

    /**
     * Reads the EXIF orientation into videoRotation, scales the photo to screen width and centres
     * the largest square overlay that fits on it. If the EXIF data cannot be read, videoRotation
     * keeps its previous value, 0 on a fresh screen.
     */
    private void previewPhoto() {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(selectedPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exifInterface != null) {
            switch (exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    videoRotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    videoRotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    videoRotation = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    videoRotation = 0;
                    break;
            }
        }
        singlePhoto = loadBitmap(selectedPhotoPath, true);
        // Shown height at screen width: a 4000 by 3000 photo on a 1080-pixel-wide screen gives
        // 1080 * 3000 / 4000 = 810.
        realImageHeight = (float)screenwidth * singlePhoto.getHeight() / singlePhoto.getWidth();
        newBitmap = zoomImg(singlePhoto, screenwidth, (int)realImageHeight);
        currentImage.setImageBitmap(newBitmap);
        changeLight(currentImage, -120);
        // The overlay side is the smaller of the shown height and the screen width: 810 in that
        // example, while a 3000 by 4000 photo shows 1440 high and so gets 1080.
        int circleRadius = (((int) realImageHeight) <= screenwidth) ? ((int) realImageHeight) : screenwidth;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(circleRadius, circleRadius);
        this.circleRadius = circleRadius;
        circleImage.setLayoutParams(layoutParams);
        // Centres the square horizontally, 540 - 405 = 135 in the 810 example, and vertically
        // within the shown image.
        circleImage.setX(screenwidth / 2 - circleRadius / 2);
        circleImage.setY(currentImage.getY() + (int) realImageHeight / 2 - circleRadius / 2);
        oldX = circleImage.getX();
        oldY = circleImage.getY();
        //resize origin to circled bitmap for speed up
        circleBmp = ImageCrop(newBitmap, (int) oldX, (int) oldY, circleRadius);
        // uploadType 2 and above get a square mask and 0 and 1 a round one; the same split is
        // repeated wherever circleBmp is rebuilt.
        if (uploadType >= 2) {
            circleBmp = getRectBitmap(circleBmp, circleRadius, circleRadius);
        }
        else
        {
            circleBmp = getRoundBitmap(circleBmp, circleRadius, circleRadius);
        }
        circleImage.setImageBitmap(circleBmp);

    }

    /**
     * Each call is one preview pass. It derives the source frame rate and rotation, reopens the
     * file and decodes it to the end or until sendAbort, then calls itself again while sendAbort
     * is still false, so the video loops. An IOException from the decode ends the loop without a
     * message.
     */
    private void previewVideo() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(selectedPhotoPath);
        Source_Total_Frame_Number = getFrameTotalNum();
        long mediaduration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        float durationsecond = mediaduration / 1000000f;
        // getFrameTotalNum rounds duration times KEY_FRAME_RATE, so FPS comes out close to that
        // rate: 10 s at 30 fps gives 300 frames and FPS 30.0.
        FPS = Source_Total_Frame_Number / durationsecond;
        String value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        singlePhoto = null;
        // The rotation entry is a decimal string such as "90"; if the file has none,
        // extractMetadata returns null and Integer.valueOf throws NumberFormatException, which
        // nothing here catches.
        videoRotation = Integer.valueOf(value);
        try {
            mmr.release();
            // A fresh extractor and decoder are needed for every pass because previewVideoDecode
            // releases them and sets them to null when it finishes.
            setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            previewVideoDecode();
            // mediaFormat survives the release, so the count can still be read after decoding.
            Source_Total_Frame_Number = getFrameTotalNum();
            isPreviewVideo = true;
            if(sendAbort==false)
            {previewVideo();}
        } catch (IOException e) {
        }
    }

    /**
     * Runs one full decode pass with the current decoder and extractor, then stops and releases
     * both and sets the fields to null, whether the pass succeeds or throws; setDecoderParams has
     * to run again before the next pass.
     */
    public void previewVideoDecode() throws IOException {
        try {
            decodeFramesToYUV(decoder, extractor, mediaFormat);
            decoder.stop();
        } finally {
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    /**
     * Configures the decoder with no output surface, so each decoded frame can be read back with
     * getOutputImage, then feeds compressed samples in and pulls frames out in one loop. It first
     * resets the per-pass counters and derives frameAdd from the source and converter rates; kept
     * frames go to compressToJpeg, and dropped ones only lower frameControl.
     */
    private void decodeFramesToYUV(MediaCodec decoder, MediaExtractor extractor, MediaFormat mediaFormat) throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();
        debugString = "";
        FPS_Depart_Accumulate = 0;
        // Relative surplus of the source rate: a source of 30 and a converter rate of 12 give (30
        // - 12) / 12 = 1.5.
        FPS_Depart = (FPS-mConvertmat.Get_Current_FPS())/mConvertmat.Get_Current_FPS();
        initSend = true;
        outputFrameCount = 0;
        skipFrames = 0;
        doneFrames = 0;
        frameControl = 0;
        // With frameAdd 150 the decisions run store, skip, store, skip, store, skip, skip, store
        // and so on. Each store adds 150 and each skip removes 100, so over time 100 of every 250
        // frames are kept, 12 of each 30, matching the converter's rate.
        frameAdd = (int)(FPS_Depart * 100);
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        // A preview pass stops once sendAbort is set. A transfer pass, with isPreviewVideo false,
        // ignores sendAbort and runs until the end-of-stream flag comes out of the decoder.
        while (!sawOutputEOS&& (sendAbort==false | isPreviewVideo==false))
        {
            // Back-pressure: while 64 or more encoded frames wait in uploadDataArray, decoding
            // pauses, sleeping BUFFERSIZEBEYOND32 milliseconds per check, so the queue stays
            // bounded when sending is slower than decoding.
            while (uploadDataArray.size()>=64)
            {
                try {
                    Thread.sleep(BUFFERSIZEBEYOND32);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Input is fed at most one sample per loop turn, and only until end of stream has been
            // queued.
            if (!sawInputEOS) {
                int inputBufferId = decoder.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferId);
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged END_OF_STREAM is queued once and input stops.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs,
                                0);
                        extractor.advance();
                    }
                }
            }
            // Negative ids, such as a timeout or a format-change notice, are ignored and the loop
            // goes round again.
            int outputBufferId = decoder.dequeueOutputBuffer(info, DEFAULT_TIMEOUT_US);
            if (outputBufferId >= 0) {
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
                // Images are read only from buffers that carry data; the end-of-stream flag is
                // checked before this, so an empty final buffer still ends the loop.
                boolean doRender = (info.size != 0);
                if (doRender) {
                    Image image = decoder.getOutputImage(outputBufferId);
                    // With no output type set, the image is closed unconverted and
                    // outputFrameCount is not raised.
                    if (outputImageFileType != -1) {
                        outputFrameCount++;
                        if (outputImageFileType == FILE_TypeJPEG)
                        {
                            if(isCountFileLength==false)
                            {
                                debugString = debugString+" Acc="+String.valueOf(frameControl)+"\n";
                            }
                            // frameControl accumulates the source/target FPS surplus; every 100 a frame is dropped
                            if(frameControl >100)
                            {
                                frameControl = frameControl - 100;
                                if(isCountFileLength==false)
                                {  debugString = debugString+" after -100="+String.valueOf(frameControl)+"  \n";}
                                skipFrames++;
                            }
                            else {
                                // frameStored rises for every kept frame, in preview passes as
                                // well as transfers; the startTransfer methods set it to 0 first.
                                frameStored ++;
                                compressToJpeg(OUTPUT_FILE_PATH, image);
                                frameControl = frameControl + frameAdd;
                            }

                        }
                    }
                    // The image is closed before its buffer goes back with releaseOutputBuffer;
                    // false means nothing is rendered to a surface.
                    image.close();
                    decoder.releaseOutputBuffer(outputBufferId, false);
                }
            }
        }
    }

    /**
     * Handles one kept frame: its bytes are read with the current videoRotation, then either drawn
     * on screen during a preview pass or encoded by convert2 and appended to uploadDataArray
     * during a transfer. It runs on the decoding thread, so view updates are posted to the UI
     * thread.
     */
    private void compressToJpeg(String fileName, Image image) {


        // When isCountFileLength is true the frame is neither read, shown nor queued.
        if(!isCountFileLength)
        {
        Log.e("compressJpeg", "读取开始");
        byte[] data = ImageUtil.imageToByteArray(image, videoRotation);
            Log.e("compressJpeg", "读取结束");
        if(isPreviewVideo)
        {
            // A new RenderScript context and new allocations are built for every preview frame and
            // destroyed once it is copied out.
            RenderScript rs = RenderScript.create(this);
            ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.RGBA_8888(rs));

            int width = image.getWidth();
            int height = image.getHeight();

            final android.renderscript.Type.Builder yuvType = new android.renderscript.Type.Builder(rs, Element.U8(rs))
                    .setX(width)
                    .setY(height)
                    .setYuvFormat(ImageFormat.NV21);
            Allocation inputAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

            // 准备输出图像的 Allocation
            final Type.Builder argbType = new Type.Builder(rs, Element.RGBA_8888(rs))
                    .setX(width)
                    .setY(height);
            Allocation outputAllocation = Allocation.createTyped(rs, argbType.create(), Allocation.USAGE_SCRIPT);

            // 将 YUV 图像复制到 inputAllocation
            inputAllocation.copyFrom(data);

            // 配置 RenderScript 内置函数转换
            yuvToRgbIntrinsic.setInput(inputAllocation);
            yuvToRgbIntrinsic.forEach(outputAllocation);

            // 将转换后的图像复制到 Bitmap
            b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            outputAllocation.copyTo(b);
            rs.destroy();
            // Rotates the RGBA frame by videoRotation: a 1920 by 1080 frame with rotation 90
            // becomes 1080 by 1920.
            b = adjustBitmap(b, videoRotation);

            // Fit to screen width: for that 1080 by 1920 frame on a 1080-wide screen,
            // imageHeightShow is 1920 and the overlay side heightShow is capped at 1080; a 1920 by
            // 1080 frame gives 607 for both.
            int widthShow = screenwidth;
            realImageHeight = (float) widthShow * b.getHeight() / b.getWidth();
            final int imageHeightShow = (int) realImageHeight;
            int heightShow = (realImageHeight > widthShow) ? widthShow : ((int) realImageHeight);

            newBitmap = zoomImg(b, widthShow, imageHeightShow);
            int imageviewWidth = circleImage.getWidth();
            // Before circleImage has been laid out its width is 0 and no overlay crop is made; the
            // first-frame branch below sizes the overlay.
            if (imageviewWidth > 0) {
                if (uploadType >= 2) {
                    circleBmp = getRectBitmap(ImageCrop(newBitmap, (int) (circleImage.getX()), (int) (circleImage.getY()), imageviewWidth), imageviewWidth, imageviewWidth);
                } else {
                    circleBmp = getRoundBitmap(ImageCrop(newBitmap, (int) (circleImage.getX()), (int) (circleImage.getY()), imageviewWidth), imageviewWidth, imageviewWidth);
                }
            }
            // Views may only be touched on the UI thread; this block runs there after the frame
            // has been prepared on the decoding thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    currentImage.setImageBitmap(newBitmap);

                    changeLight(currentImage, -120);
                    if (circleBmp != null) circleImage.setImageBitmap(circleBmp);
                    // selectedRect is null only until the first preview frame; setting it here
                    // stops later frames and later passes from re-centring the overlay, and
                    // startUpload later replaces it with the user's region.
                    if (selectedRect == null) {
                        //first frame init
                        selectedRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                        // The rotated frame size is kept for startUpload, which has no singlePhoto
                        // for a video.
                        singleX = b.getWidth();
                        singleY = b.getHeight();
                        circleImage.setImageAlpha(180);

                        // The overlay starts as the largest centred square, heightShow on each
                        // side, and circleRadius is set to match.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(heightShow, heightShow);
                        circleRadius = heightShow;
                        circleImage.setLayoutParams(layoutParams);
                        circleImage.setX(screenwidth / 2 - heightShow / 2);
                        circleImage.setY(currentImage.getY() + imageHeightShow / 2 - heightShow / 2);
                        Bitmap tempBmp;
                        if (uploadType >= 2) {

                            tempBmp = getRectBitmap(ImageCrop(newBitmap, (int) (circleImage.getX()), (int) (circleImage.getY()), heightShow), heightShow, heightShow);
                        } else {
                            tempBmp = getRoundBitmap(ImageCrop(newBitmap, (int) (circleImage.getX()), (int) (circleImage.getY()), heightShow), heightShow, heightShow);
                        }
                        if (tempBmp != null) {
                            circleImage.setImageBitmap(tempBmp);
                        }
                    }
                }
            });
        }
        else
        {
                    Log.e("upload", "转码开始");
                    // Transfer branch: convert2 runs after startTransferVideoFile has called
                    // Set_Device_Config, adjustGamma and prePareForConvert, and each result is one
                    // entry of uploadDataArray.
                    byte[] jpeg = mConvertmat.convert2(data, image.getWidth(), image.getHeight(),videoRotation);
                    Log.e("upload", "转码结束");
                    uploadDataArray.add(jpeg);
        }

        Log.e("upload","frame done : "+outputFrameCount);
        }
    }

    /**
     * Rotates an I420 frame a quarter turn through BGR, optionally blacks out a band, and converts
     * back to I420. The input holds width * height luma bytes followed by two quarter-size chroma
     * planes, 3/2 of that in all, hence a working Mat of height * 1.5 rows of width bytes; 640 by
     * 480 gives 720 rows and 460800 bytes.
     */
    private byte[] rotationYuvByOpenCV(byte[] yuv, int width, int height, int rotationDegrees) {
        byte[] rotationYuv = new byte[width * height * 3 / 2];
        Mat yuvMat = new Mat((int) (height * 1.5), width, CvType.CV_8UC1);
        yuvMat.put(0, 0, yuv);
        Imgproc.cvtColor(yuvMat, yuvMat, Imgproc.COLOR_YUV2BGR_I420);
        Core.transpose(yuvMat, yuvMat);
        // After the transpose, OpenCV's flip code picks the turn: a positive value such as 90
        // mirrors left to right, giving a clockwise quarter turn, while 0 mirrors top to bottom,
        // giving a counter-clockwise one.
        Core.flip(yuvMat, yuvMat, rotationDegrees);
        if (isCoverFace)
        {
            // The band spans every column and has to fit inside the rotated image, whose row count
            // is the input width.
            Mat faceHiderMat = Mat.zeros(coverFaceHeight, yuvMat.cols(), yuvMat.type());
            faceHiderMat.copyTo(new Mat(yuvMat, new Rect(0,coverFaceY,faceHiderMat.width(), coverFaceHeight)));
        }
        // The result is I420 again with width and height swapped, so a 640 by 480 input comes back
        // 480 wide and 640 high in the same number of bytes.
        Imgproc.cvtColor(yuvMat, yuvMat, Imgproc.COLOR_BGR2YUV_I420);
        yuvMat.get(0, 0, rotationYuv);
        return rotationYuv;
    }

    /**
     * Adjust bitmap.
     */
    public static Bitmap adjustBitmap(Bitmap oldbitmap, int degree) {
        // Degree 0 returns the same Bitmap object; any other value returns a new rotated, filtered
        // copy and leaves the original in place, e.g. 90 turns 1920 by 1080 into 1080 by 1920.
        if (degree != 0) {
            Matrix m = new Matrix();
            m.postRotate(degree);
            oldbitmap = Bitmap.createBitmap(oldbitmap, 0, 0, oldbitmap.getWidth(),
                    oldbitmap.getHeight(), m, true);
        }
        return oldbitmap;
    }

    /**
     * Estimates the frame count as the track's duration in microseconds times its declared frame
     * rate, rounded: 10,010,000 us at 30 fps gives 300.3 and so 300. mediaFormat must already be
     * set by setDecoderParams.
     */
    @Override
    public int getFrameTotalNum() {
        long mediaduration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        int mediaframeRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        int frameNum = Math.round(mediaduration / 1000000.0f * mediaframeRate);
        return frameNum;
    }

    /**
     * Checks the arguments, stores them, opens the file's video track with a new MediaExtractor
     * and creates a decoder for its MIME type without configuring or starting it;
     * decodeFramesToYUV does that. Each call replaces extractor, decoder and mediaFormat, and
     * every caller here passes an empty output path.
     */
    @Override
    public void setDecoderParams(String OUTPUT_FILE_PATH, String INPUT_FILE_PATH, int outputFileType) throws IOException {
        if (outputFileType != FILE_TypeI420 && outputFileType != FILE_TypeNV21 && outputFileType != FILE_TypeJPEG) {
            throw new IllegalArgumentException("only support FILE_TypeI420 and FILE_TypeNV21 and FILE_TypeJPEG");
        }
        File inputFile = new File(INPUT_FILE_PATH);
        if (!inputFile.exists()) {
            throw new RuntimeException("mp4 file do not exist");
        }
        if (inputFile.isDirectory()) {
            throw new IllegalArgumentException("mp4Path is not a mp4 file , it is a directory");
        }
        this.INPUT_FILE_PATH = INPUT_FILE_PATH;
        this.outputImageFileType = outputFileType;
        this.OUTPUT_FILE_PATH = OUTPUT_FILE_PATH;

        extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.getPath());
        int trackIndex = selectTrack(extractor);
        if (trackIndex < 0) {
            throw new RuntimeException("No video track found in " + this.INPUT_FILE_PATH);
        }
        extractor.selectTrack(trackIndex);
        mediaFormat = extractor.getTrackFormat(trackIndex);

        String mediaFormatString = mediaFormat.getString(MediaFormat.KEY_MIME);
        decoder = MediaCodec.createDecoderByType(mediaFormatString);

        // decodeColorFormat is requested only when the decoder's capabilities for this MIME type
        // include it; otherwise the decoder's default colour format stays.
        MediaCodecInfo.CodecCapabilities decoderCapabilities = decoder.getCodecInfo().getCapabilitiesForType(mediaFormatString);
        boolean isColorFormatSupported = isColorFormatSupported(decodeColorFormat, decoderCapabilities);
        if (isColorFormatSupported) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, decodeColorFormat);
        }
    }

    /**
     * Prepares the converter for the chosen region and then, on a new thread, encodes the single
     * photo frame and queues it. Counters are reset and uploadDataArray is cleared first, so a
     * repeated transfer starts from an empty queue; isImageAllFramesAdded is set only after the
     * frame is queued.
     */
    @Override
    public void startTransferPhotoFile() {
        isSendFileData = true;
        exitButton.setEnabled(false);
        mConvertmat.Set_Device_Config(Device_Models);
        mConvertmat.adjustGamma(currentColorMode);
        mConvertmat.prePareForConvert(selectedRect,selectedRect.x,selectedRect.y,selectedRect.width,selectedRect.height);
        totalSendFrames = 0;
        frameSend = 0;
        frameStored = 0;
        totalSendLength = 0;
        isFirstPhotoInited = false;
        uploadDataArray.clear();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run()
            {
                initSend = true;
                // The crop is square, selectedRect.width on each side, taken from the full-size
                // singlePhoto; startUpload shrinks the side so it fits both dimensions, and the
                // copy is recycled once encoded.
                Bitmap finalBmp = Bitmap.createBitmap(singlePhoto, selectedRect.x, selectedRect.y, selectedRect.width, selectedRect.width);
                byte[] jpegByte = mConvertmat.convert(finalBmp);
                uploadDataArray.add(jpegByte);
                finalBmp.recycle();
                frameStored++;
                isImageAllFramesAdded = true;
            }
        });
        t. start();
    }

    /**
     * Recounts the frames, prepares the converter and then, on a new thread, decodes the whole
     * video again with isPreviewVideo false, so every kept frame goes into uploadDataArray.
     * isImageAllFramesAdded is set when that pass returns without an IOException.
     */
    @Override
    public void startTransferVideoFile() {
        isSendFileData = true;
        exitButton.setEnabled(false);
        mConvertmat.Set_Device_Config(Device_Models);
        // preCountFrames reopens the file and refreshes FPS and videoRotation, which
        // decodeFramesToYUV and compressToJpeg use for skipping and rotation.
        preCountedTotalFrame = preCountFrames();
        baseTransferActivityPreCountedTotalFrame = preCountedTotalFrame;
        mConvertmat.adjustGamma(currentColorMode);
        mConvertmat.prePareForConvert(selectedRect,selectedRect.x,selectedRect.y, selectedRect.width, selectedRect.height);
        totalSendFrames = 0;
        frameSend = 0;
        frameStored = 0;
        totalSendLength = 0;
        isFirstPhotoInited = false;
        uploadDataArray.clear();

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

            isPreviewVideo = false;
            try {
                // Replaces the decoder left by preCountFrames with a fresh one for this pass.
                setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                previewVideoDecode();
                isImageAllFramesAdded = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

            }
        });
        t. start();
    }

    /**
     * Shows a custom dialog asking for a file name; each button dismisses it and calls startUpload
     * with the typed text. The colourful and highlight buttons, which would set currentColorMode
     * to 0 or 2, are invisible, so the OK button keeps the mode read from the intent.
     */
    private void enterFileNameAndChooseMode()
    {
        AlertDialog dialog = new AlertDialog.Builder(uploadActivity.this).create();
        dialog.show();
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setContentView(R.layout.utility_alertlayout);
        TextView textViewcontent = window.findViewById(R.id.textViewContent);
        textViewcontent.setText(getString(R.string.enterfilename));
        TextView textViewtitle = window.findViewById(R.id.textViewTitle);
        textViewtitle.setText(getString(R.string.tip));
        Button buttonColorful = window.findViewById(R.id.buttonConfirmColorful);
        Button buttonStandard = window.findViewById(R.id.buttonConfirmStandard);
        Button buttonHighLight = window.findViewById(R.id.buttonConfirmHighlight);
        buttonColorful.setText(getString(R.string.colorful));
        buttonStandard.setText(getString(R.string.ok));
        buttonHighLight.setText(getString(R.string.highlight));
        buttonColorful.setVisibility(View.INVISIBLE);
        buttonHighLight.setVisibility(View.INVISIBLE);
        // Clearing these flags lets the EditText placed by setContentView take focus and bring up
        // the soft keyboard inside the AlertDialog window.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        EditText filenameEdittext = window.findViewById(R.id.filenameEditText);
        buttonColorful.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String editTextstr = filenameEdittext.getText().toString();
                currentColorMode = 0;
                startUpload(editTextstr);
            }
        });
        buttonStandard.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String editTextstr = filenameEdittext.getText().toString();
                startUpload(editTextstr);
            }
        });
        buttonHighLight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String editTextstr = filenameEdittext.getText().toString();
                currentColorMode = 2;
                startUpload(editTextstr);
            }
        });
    }
    /**
     * Builds filename, maps the overlay from view pixels to source pixels in selectedRect, and
     * then either starts a 3D screen with that region (uploadType 2 to 5) or begins the transfer
     * (0 and 1).
     */
    private void startUpload(String filenamestr)
    {
        filename = filenamestr;
        // An empty entry becomes "1", and ".bin" is always appended: "clip" gives "clip.bin".
        if (filename.length() == 0) filename = "1";
        filename = filename+".bin";
        // circleTop subtracts the image view's top so it is relative to the shown image;
        // circleLeft is used as is.
        float circleLeft = circleImage.getX();
        float circleTop = circleImage.getY()-currentImage.getY();
        int width;
        float height;
        if(singlePhoto !=null)
        {
            height = singlePhoto.getHeight();
            width = singlePhoto.getWidth();
        }
        else
        {
            height = singleY;
            width = singleX;
        }
        // Worked mapping: a 4000 by 3000 source on a 1080-wide view shows 810 high, and an overlay
        // at left 135, top 0 with side 810 gives realX 135 / 1080 * 4000 = 500, realY 0 and a side
        // of 810 / 1080 * 4000 = 3000.
        float shownHeight = (float) screenwidth *height/width;
        int realX =(int)( (circleLeft/currentImage.getWidth())*width);
        int realY = (int)( (circleTop/shownHeight)*height);
        int realRadius =  (int)(((float)circleRadius/currentImage.getWidth())*width);
        // Shrinks the side so the square stays inside the source; only the side changes, never the
        // position. In the example 500 + 3000 fits 4000 and 0 + 3000 fits 3000, so nothing
        // changes.
        if((realX+realRadius)>width) {realRadius = width-realX;}
        if((realY+realRadius)>height) {realRadius = (int)(height-realY);}
        // The OpenCV Rect takes x, y, width and height, so this is a square of side realRadius at
        // (realX, realY).
        selectedRect = new Rect(realX,realY,realRadius,realRadius);
        if (uploadType >= 2)
        {
            if(uploadType == 2)
            {
                Bitmap finalBmp = ImageCrop(singlePhoto, selectedRect.x, selectedRect.y, selectedRect.width);
                Intent intent = new Intent(getApplication(), ThreedImageActivity.class);
                Bundle mBundle = new Bundle();
                // Bundle.putBinder exists from API 18, so on older devices the photo types start
                // the next screen without the cropped bitmap.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mBundle.putBinder("bitmap", new ImageBinder(finalBmp));
                }
                intent.putExtra("photo_name",filename);
                intent.putExtra("videoPath","");
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
            if(uploadType == 3)
            {

                Intent intent = new Intent(getApplication(), ThreedImageActivity.class);
                intent.putExtra("videoPath",selectedPhotoPath);
                intent.putExtra("photo_name",filename);
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                startActivity(intent);
            }
            if (uploadType==4)
            {
                Bitmap finalBmp = ImageCrop(singlePhoto, selectedRect.x, selectedRect.y, selectedRect.width);
                Intent intent = new Intent(getApplication(), ThreedCubeActivity.class);
                Bundle mBundle = new Bundle();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mBundle.putBinder("bitmap", new ImageBinder(finalBmp));
                }
                intent.putExtra("photo_name",filename);
                intent.putExtra("videoPath","");
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                intent.putExtras(mBundle);
                startActivity(intent);
            }
            if (uploadType==5)
            {
                Intent intent = new Intent(getApplication(), ThreedCubeActivity.class);
                intent.putExtra("videoPath",selectedPhotoPath);
                intent.putExtra("photo_name",filename);
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                startActivity(intent);
            }
            // About 3000 ms after the next screen is started this one finishes, through finish
            // called from a freshly started thread.
            final Handler mhandler =
                    new Handler(Looper.getMainLooper());

            mhandler.postDelayed(new Runnable() {
                public void run() {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                    finish();
                    }
                    }).start();
                }
            }, 3000);
            //直接退出
        }
        else
        {
            // Video transfers show the custom progress dialog from showMessage, and photo
            // transfers show the spinner; sendAbort is then set so any preview pass still decoding
            // stops at its next loop check.
            if(uploadType == 1)
            {
                showMessage("","");
            }
            else {
                mProgressDialog.show();
            }
            sendAbort = true;
            initSocket();
        }
    }
    /**
     * Opens the video, derives FPS and videoRotation from it and returns how many frames a
     * transfer is expected to keep. It also sets singlePhoto to null and leaves a fresh extractor
     * and decoder in the fields.
     */
    private int preCountFrames() {
        try {
            setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
        } catch (IOException e) {
            e.printStackTrace();
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        Log.e("upload", "image path=" + selectedPhotoPath);
        mmr.setDataSource(selectedPhotoPath);
        Source_Total_Frame_Number = getFrameTotalNum();
        long mediaduration = mediaFormat.getLong(MediaFormat.KEY_DURATION);
        float durationsecond = mediaduration / 1000000f;
        FPS = Source_Total_Frame_Number / durationsecond;
        String value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        singlePhoto = null;
        videoRotation = Integer.valueOf(value);
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Source frames scaled by converter rate over source rate: 300 frames at 30 fps with a
        // rate of 12 gives 12 / 30 * 300 = 120, truncated to int.
        return  (int)(mConvertmat.Get_Current_FPS() / FPS * Source_Total_Frame_Number);
    }

    /**
     * Configures and starts the given decoder and resets the same per-pass counters as
     * decodeFramesToYUV, then returns 0 without feeding or draining any buffers.
     */
    private int countFramesDecode(MediaCodec decoder, MediaExtractor extractor, MediaFormat mediaFormat) throws IOException {
        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();
        debugString = "";
        FPS_Depart_Accumulate = 0;
        FPS_Depart = (FPS-mConvertmat.Get_Current_FPS())/mConvertmat.Get_Current_FPS();
        initSend = true;
        outputFrameCount = 0;
        skipFrames = 0;
        doneFrames = 0;
        frameControl = 0;
        frameAdd = (int)(FPS_Depart * 100);
        return 0;
    }

    /**
     * Shows a non-cancelable dialog built from the progress layout, a square half the screen width
     * across and moved 150 pixels up. Its title view and progress view are stored in inherited
     * fields, and the title text comes from the first argument.
     */
    @Override
    public void showMessage(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.AlertDialogSetWifiPassword);
        dialog = builder.create();
        int width = getResources().getDisplayMetrics().widthPixels;
        View view = View.inflate(this, R.layout.progresslayout, null);
        dialog.setView(view);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            dialog.show();
        // The window attributes are changed after show(), on the window the dialog has by then.
        WindowManager.LayoutParams a = dialog.getWindow().getAttributes();
        a.y = -150;
        a.height = a.width = (int) (width * 0.5);
        dialog.getWindow().setAttributes(a);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        contentTextview = view.findViewById(R.id.textViewTitle);
        contentTextview.setText(title);
        progressView = view.findViewById(R.id.myView);
    }

    /**
     * Resizes the overlay around a fixed centre during a pinch and rebuilds its crop; the centre
     * is taken in onScaleBegin and the final size is stored in onScaleEnd.
     */
    private class MyScaleGestureDetector extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        //侦测缩放动作
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // newSize is the side at the start of the pinch times the scale factor: 600 pixels
            // with the fingers spread to 1.5 times their first distance gives 900.
            float scaleMultiplier = detector.getScaleFactor();
            float newSize = circleRadius * scaleMultiplier;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) newSize, (int) newSize);
            int visibleheight = currentImage.getHeight();
            int visibleWidth = currentImage.getWidth();
            // A size that would push any edge past the image view is refused, and the overlay
            // stays as it was.
            if ((oldX + newSize / 2) > visibleWidth) return false;
            if ((oldY + newSize / 2) > visibleheight) return false;
            if ((oldX - newSize / 2) < 0) return false;
            if ((oldY - newSize / 2) < 0) return false;
            circleImage.setLayoutParams(layoutParams);
            circleImage.setX(oldX - newSize / 2);
            circleImage.setY(oldY - newSize / 2);
            circleBmp = ImageCrop(newBitmap, (int) circleImage.getX(), (int) circleImage.getY(), (int) newSize);
            if (uploadType >= 2) {
                circleBmp = getRectBitmap(circleBmp, (int) newSize, (int) newSize);
            }
            else
            {
                circleBmp = getRoundBitmap(circleBmp, (int) newSize, (int) newSize);
            }
            if (circleBmp != null) {
                circleImage.setImageBitmap(circleBmp);
            }
            // Returning false tells the detector the event was not handled, so it keeps measuring
            // the factor from the gesture's first span; that is why circleRadius, unchanged until
            // onScaleEnd, serves as the base.
            return false;
        }

        /**
         * Recomputes the centre from the final position and resets singleFingerCount, so the next
         * two single-pointer events are again held back from the gesture detector.
         */
        @Override
        //缩放动作完成
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaleStart = false;
            // The size kept is the one shown: onScale leaves the square as it was for a step it
            // rejected.
            float newSize = circleImage.getLayoutParams().width;
            circleRadius = (int) newSize;
            oldX = circleImage.getX() + newSize / 2;
            oldY = circleImage.getY() + newSize / 2;
            singleFingerCount = 0;
        }

        /**
         * Fixes the centre from the overlay's current top-left corner and side; returning true
         * lets the detector go on to deliver onScale.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            isScaleStart = true;
            oldX = circleImage.getX() + circleRadius / 2;
            oldY = circleImage.getY() + circleRadius / 2;
            return true;
        }

    }
    /**
     * Handles drag and tap: both move the overlay's centre to the finger, clamped inside the image
     * view, and rebuild the crop from newBitmap.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        public boolean onSingleTapUp(MotionEvent event) {
            if(isScaleStart)
            {
                return true;
            }
            float X = event.getX();
            float Y = event.getY();
            int visibleheight = currentImage.getHeight();
            int visibleWidth = currentImage.getWidth();
            int circleSize = circleImage.getWidth();
            int radius = circleSize/2;
            float offsetX = X;
            float offsetY = Y;
            // Clamping example: on a 1080-wide view with a 600 overlay the radius is 300, so a tap
            // at x 100 centres it at 300 and a tap at x 1000 centres it at 780.
            if(offsetX < radius)
            {offsetX = radius;}
            if(offsetY < radius)
            {offsetY = radius;}
            if((offsetX+radius)> visibleWidth)
            {offsetX = visibleWidth-radius;}
            if((offsetY+radius)> visibleheight)
            {offsetY = visibleheight-radius;}
            circleImage.setX(offsetX - circleImage.getWidth() / 2);
            // Event coordinates are relative to the image view while setY works in the parent, so
            // the view's top is added back.
            circleImage.setY(offsetY+currentImage.getY() - circleImage.getHeight() / 2);
            circleBmp = ImageCrop(newBitmap, (int) circleImage.getX(), (int) circleImage.getY(), circleSize);
            if (uploadType >= 2) {
                circleBmp = getRectBitmap(circleBmp, circleSize, circleSize);
            }
            else
            {
                circleBmp = getRoundBitmap(circleBmp, circleSize, circleSize);
            }
            if (circleBmp != null) {
                circleImage.setImageBitmap(circleBmp);
            }
            return false;
        }
        public void onLongPress(MotionEvent event) {

        }
        public void onMove(MotionEvent event)
        {}
        public boolean onScroll(MotionEvent e1, MotionEvent event,float distanceX, float distanceY) {
            //存储用户指针事件最后一点的位置
            // distanceX = last.x - current.x
            // distanceY = last.y - current.y
            // 因此distanceX > 0 为左移，< 0 为右移
            // distanceY > 0 为上移，< 0 为下移
            float X = event.getX();
            float Y = event.getY();
            // Reads the size from the layout params, which a pinch has just set, rather than the
            // laid-out width, which changes only after the next layout pass.
            int circleSize = circleImage.getLayoutParams().height;
            int visibleheight =currentImage.getHeight();
            int visibleWidth = currentImage.getWidth();
            int radius = circleSize/2;
            // Only the finger's current position is used; the distance arguments described above
            // are ignored.
            float offsetX = X;
            float offsetY = Y;
            if(offsetX < radius)
            {offsetX = radius;}
            if(offsetY < radius)
            {offsetY = radius;}
            if((offsetX+radius)> visibleWidth)
            {offsetX = visibleWidth-radius;}
            if((offsetY+radius)> visibleheight)
            {offsetY = visibleheight-radius;}
            circleImage.setX(offsetX - circleImage.getWidth() / 2);
            circleImage.setY(offsetY+currentImage.getY() - circleImage.getHeight() / 2);
            circleBmp = ImageCrop(newBitmap, (int) circleImage.getX(), (int) circleImage.getY(), circleSize);
            if (uploadType >= 2) {
                circleBmp = getRectBitmap(circleBmp, circleSize, circleSize);
            }
            else
            {
                circleBmp = getRoundBitmap(circleBmp, circleSize, circleSize);
            }
            if (circleBmp != null) {
                circleImage.setImageBitmap(circleBmp);
            }
            return true;
            }

        /**
         * Flings are reported as handled and do nothing; the last onScroll has already placed the
         * overlay.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,float velocityY){
            return true;
            }

        }
        /**
         * Handles the broadcasts registered in initUI by their "TYPE" extra: socket connect and
         * disconnect set the inherited isCommandSocketConnected flag, and "finishwriteaudiofile"
         * calls writeMp3.
         */
        private class FrameMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String msg = intent.getStringExtra("TYPE");

                if(msg.equals("commandSocketConnected"))
                {
                    isCommandSocketConnected = true;
                }
                if(msg.equals("commandSocketDisconnected"))
                {
                    isCommandSocketConnected = false;
                }
                if(msg.equals("finishwriteaudiofile"))
                {
                    try {
                        // A writeMp3 IOException is rethrown unchecked from onReceive, which runs
                        // on the main thread.
                        writeMp3();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
    /**
     * Builds a Bitmap from a YUV Image by way of a JPEG and optionally rotates it. The Y, V and U
     * plane buffers are copied back to back, in that order, into one array treated as NV21;
     * together they must fit width * height * 2 bytes, or put throws BufferOverflowException.
     */
    public Bitmap imageToBitmap(Image image,float rotationDegrees)
    {
        ByteBuffer buffer = ByteBuffer.allocate(image.getHeight() * image.getWidth() * 2);
        final Image.Plane yPlane = image.getPlanes()[0];
        final Image.Plane uPlane = image.getPlanes()[1];
        final Image.Plane vPlane = image.getPlanes()[2];

        final ByteBuffer yBuffer = yPlane.getBuffer();
        final ByteBuffer uBuffer = uPlane.getBuffer();
        final ByteBuffer vBuffer = vPlane.getBuffer();

        buffer.put(yBuffer);
        buffer.put(vBuffer);
        buffer.put(uBuffer);

        YuvImage yuvImage = new YuvImage(buffer.array(), ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Compresses the whole frame at quality 50, and the JPEG is decoded straight back into a
        // Bitmap.
        yuvImage.compressToJpeg(new android.graphics.Rect(0, 0, image.getWidth(), image.getHeight()), 50, out);

        byte[] imageBytes = out.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        // Any non-zero angle rotates a copy: 90 turns 640 by 480 into 480 by 640.
        if(rotationDegrees!=0)
        {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), true);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

}
