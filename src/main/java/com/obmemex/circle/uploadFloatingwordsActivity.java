/*
 * Lets the user pick an area of a photo or video clip and previews a line of text scrolling across
 * it. It then either streams that area frame by frame with the text drawn in, or hands the area to
 * a 3D image or cube screen. onCreate reads the text style from the intent, and startPreview shows
 * the source as a screen-width copy. Touch gestures move and resize the overlay view, which is
 * recut from that copy after each change. Photo frames come from a repeating 50 ms runnable; video
 * frames come from a worker thread that decodes the clip with MediaCodec and converts each frame
 * through RenderScript. After the name dialog, startUpload maps the overlay into source pixels,
 * and the base-class overrides startTransferPhotoFile and startTransferVideoFile queue converted
 * frames in uploadDataArray until the text has crossed the area once, steered by shared flags such
 * as sendAbort, isPreviewVideo and isTextFloatInvisible.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import com.obmemex.circle.Utily.ConvertMat;
import com.obmemex.circle.Utily.ImageBinder;
import com.obmemex.circle.Utily.ImageUtil;
import com.obmemex.circle.Utily.MyCircleView;
import com.gyf.barlibrary.ImmersionBar;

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
 * uploadType, read from the intent, selects the mode. 0 and 1 stream a photo or a video with
 * scrolling text, 2 and 3 pass a photo or video area to ThreedImageActivity, and 4 and 5 pass it
 * to ThreedCubeActivity. Even values load a photo through previewPhoto; odd values decode a video
 * clip.
 */
public class uploadFloatingwordsActivity extends BaseTransferActivity {

    private ImageButton exitButton;
    private Button actionButton;
    private Bitmap newBitmap;
    /**
     * Latest crop of the screen-scaled source under the overlay, as circleImage shows it; it is
     * rebuilt on every move, pinch, tap and preview frame.
     */
    private Bitmap circleBmp;
    private ImageView circleImage;
    /**
     * Side length in screen pixels of the overlay view. countTotalFrame and startUpload map it
     * into source pixels.
     */
    private int circleRadius;
    private ImageView currentImage;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Overlay reference point. previewPhoto stores its top-left corner here, onScaleBegin replaces
     * that with its centre, and onScale keeps that centre fixed while resizing.
     */
    private float oldX;
    private float oldY;
    /**
     * Width and height of the first rotated video frame; they stand in for the photo size when
     * singlePhoto is null.
     */
    private int singleX;
    private int singleY;
    private int screenwidth;
    private int screenheight;
    private Bitmap mBitmap;
    /**
     * Counts consecutive one-finger touch events; a multi-finger event or the end of a pinch
     * resets it to 0.
     */
    private int singleFingerCount;
    private boolean isScaleStart;
    private Handler mHandler;
    private Runnable rHandler;
    private boolean initSend;
    private String displayContent;
    /**
     * Area cut from every frame that is sent. Preview code fills it with screen-sized or
     * full-frame values; startUpload replaces it with the overlay mapped into source pixels, and
     * cropping uses width for both sides.
     */
    private Rect selectedRect;
    private boolean isFirstPhotoInited;
    private float realImageHeight;
    /**
     * FPS is the clip's frame rate; FPS_Depart is how far it exceeds the ConvertMat rate, as a
     * fraction of that rate.
     */
    private float FPS, FPS_Depart_Accumulate, FPS_Depart;
    private int totalSendFrames;
    private String debugString;
    private int Source_Total_Frame_Number;
    private int textSize = 12;
    private int colorR = 255, colorG = 255, colorB = 255;
    private int videoRotation;
    private String videoPath;
    private float currentDisplayRate;
    private float initDisplayRate;
    private int r = 255, g = 255, b = 255;
    /**
     * Frame-skip accumulator in hundredths of a frame: every kept frame adds frameAdd, and every
     * skipped frame takes 100 off.
     */
    private int frameControl;
    private int frameAdd;
    private int skipFrames;
    private int moveSpeed = 2;
    private int currentFontFileIndex;
    private int moveDirection = 1;
    /**
     * Frames the text needs to cross the area once, from countTotalFrame; frameStored is set to it
     * while frames are queued.
     */
    private int preCountedTotalFrame;
    private boolean isBold;
    private float spacing;
    /**
     * Set by drawText2Bitmap during sending once the text has left the area; it ends photo capture
     * and stops getVideoFrames from decoding the clip again.
     */
    private boolean isTextFloatInvisible;
    /**
     * False until drawText2Bitmap places the text off the edge it enters from; both transfer
     * starts clear it.
     */
    private boolean isStartPositionInitialed;
    private int My_FPS = 12;
    /**
     * Left x of the text in area pixels, advanced one step per drawText2Bitmap call and shared by
     * preview and sending.
     */
    private int positionX = -1, positionY;
    private FrameMsgReceiver mReceiver;
    public static final int FILE_TypeI420  = 1;
    public static final int FILE_TypeNV21  = 2;
    public static final int FILE_TypeJPEG  = 3;
    /**
     * Stays -1 until setDecoderParams stores the requested type; while it is -1 the decode loop
     * releases every frame without using it.
     */
    private int outputImageFileType = -1;
    /**
     * True while decoded frames only refresh the screen; getVideoFrames clears it so that
     * compressToJpeg queues frames instead.
     */
    private boolean isPreviewVideo;
    private static final long DEFAULT_TIMEOUT_US = 10000;
    /**
     * Requested only when the codec lists it, so that getOutputImage can hand out each frame as a
     * YUV Image.
     */
    private static final int decodeColorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;

    private String INPUT_FILE_PATH;
    private String OUTPUT_FILE_PATH;
    private static final boolean VERBOSE = false;
    private int circleWidth;
    private int doneFrames;
    /**
     * Stop flag for the looping video preview, set by the action button, startUpload and
     * onDestroy.
     */
    private boolean sendAbort;
    private Bitmap originalImage;
    private File[] fontFiles;

    private MediaExtractor extractor = null;
    private MediaCodec decoder = null;
    private FileChannel fc_out;
    private static final int COLOR_FormatI420 = 1;
    private static final int COLOR_FormatNV21 = 2;
    private MediaFormat mediaFormat = null;
    private String selectedPhotoPath;
    private int totalSendLength;
    /**
     * Turns each cropped, texted bitmap into the byte array that is queued; both transfer starts
     * configure it before any frame is converted.
     */
    ConvertMat mConvertmat = new ConvertMat();
    private int outputFrameCount = 0;
    private Bitmap mYUVBitmap;
    private ExecutorService executorPools= Executors.newCachedThreadPool();
    private boolean isCoverFace=false;
    private int coverFaceY = 0, coverFaceHeight = 0;
    /**
     * While true, compressToJpeg does nothing and the decode loop stops growing debugString.
     */
    private boolean isCountFileLength;
    private boolean isThreedImageVideo;


    /**
     * Intent extras missing from the launch fall back to the defaults given here, so the text is
     * black (0,0,0), moves at speed 1 and runs in direction 1.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        // The listing order of /system/fonts decides which file fontIndex selects; listFiles gives
        // null if the directory cannot be listed.
        fontFiles = (new File("/system/fonts")).listFiles();
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        displayContent = getIntent().getStringExtra("content");
        textSize = getIntent().getIntExtra("textsize",12);
        moveSpeed = getIntent().getIntExtra("movespeed",1);
        currentFontFileIndex = getIntent().getIntExtra("fontIndex",0);
        moveDirection = getIntent().getIntExtra("direction",1);
        spacing = getIntent().getFloatExtra("letterspaceing",0f);
        r = getIntent().getIntExtra("r",0);
        g = getIntent().getIntExtra("g",0);
        b = getIntent().getIntExtra("b",0);
        isBold=getIntent().getBooleanExtra("isBold",false);
        if (moveDirection == -1) {
            currentDisplayRate = 1;
        }
        exitButton = findViewById(R.id.imageButtonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // uploadType and imagePath must be read before initUI and startPreview, which both branch
        // on them.
        uploadType = getIntent().getIntExtra("uploadType",0);
        selectedPhotoPath = getIntent().getStringExtra("imagePath");
        ImmersionBar.with(uploadFloatingwordsActivity.this).init();
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        screenwidth = wm.getDefaultDisplay().getWidth();
        screenheight = wm.getDefaultDisplay().getHeight();
        initUI();
        startPreview();

        audioFilePath = "";
        // Video modes 1, 3 and 5 reuse the clip as the audio source; photo modes leave
        // audioFilePath empty.
        boolean isVideo = uploadType == 1 | uploadType == 3 | uploadType == 5;
        if (isVideo) {
            audioFilePath = selectedPhotoPath;
        }


        // previewPhoto has already placed a photo's overlay, so its frame count is known now;
        // video modes count once their first frame has been laid out.
        if (uploadType == 0) {
            preCountedTotalFrame = countTotalFrame();
            baseTransferActivityPreCountedTotalFrame = preCountedTotalFrame;
        }
        mHandler = new Handler();
        // Does work only in mode 0; in other modes a run does nothing and is not posted again.
        // Before sending, it redraws the overlay with the next text step, which animates the
        // preview. Once isSendFileData is set, the same loop switches to queuing frames, so a
        // photo transfer needs no new callback.
        rHandler = new Runnable() {
            @Override
            public void run() {
                if (uploadType == 0) {
                    if (isSendFileData) {
                        if (isTextFloatInvisible) {
                            isImageAllFramesAdded = true;
                        } else {
                            // Cut from the full-resolution photo, as a square of side
                            // selectedRect.width at the source-pixel corner set by startUpload.
                            mBitmap = Bitmap.createBitmap(singlePhoto, selectedRect.x,
                                    selectedRect.y, selectedRect.width, selectedRect.width);
                            mBitmap = drawText2Bitmap(displayContent, mBitmap, uploadFloatingwordsActivity.this);
                            byte[] argb = mConvertmat.convert(mBitmap);
                            // Only the converted byte array is queued; the bitmap is recycled
                            // straight away.
                            mBitmap.recycle();
                            mBitmap = null;
                            uploadDataArray.add(argb);
                            frameStored = preCountedTotalFrame;
                        }

                        // Once isImageAllFramesAdded is true the runnable is not posted again, so
                        // capture ends with the step where the text left the area.
                        if (!isImageAllFramesAdded)
                            mHandler.postDelayed(this, 50);
                    } else {
                        // The overlay is cut from newBitmap, the screen-width copy, so the view's
                        // own position and height serve as crop values.
                        int radius = circleImage.getLayoutParams().height;
                        circleBmp = ImageCrop(newBitmap, (int)circleImage.getX(), (int)circleImage.getY(), radius);
                        circleBmp =  getRoundBitmap(circleBmp,radius,radius);
                        if (circleBmp != null) {
                            circleBmp = drawText2Bitmap(displayContent, circleBmp,uploadFloatingwordsActivity.this);
                            circleImage.setImageBitmap(circleBmp);
                        }
                        mHandler.postDelayed(this, 50);
                    }
                }

            }
        };
        // The first pass waits 200 ms; each later pass follows 50 ms after a run, which sets both
        // the preview scroll pace and the photo capture rate.
        mHandler.postDelayed(rHandler, 200);
        currentColorMode = getIntent().getIntExtra("currentColorMode",0);
    }

    public void onDestroy() {

        unregisterReceiver(mReceiver);
        // The photo's redraw and a looping video preview end with the screen.
        mHandler.removeCallbacks(rHandler);
        sendAbort = true;
        if (uploadType == 0) {
            singlePhoto.recycle();
            singlePhoto = null;
        }
        super.onDestroy();
    }

    /**
     * Sets up the progress dialog, the broadcast receiver, the action button and the overlay's
     * touch handling, then locks the screen to portrait.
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

        // onDestroy unregisters this receiver, so initUI must run exactly once per onCreate.
        mReceiver = new FrameMsgReceiver();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("cn.com.SendToThreeDTextActivity");
        // From API 33 the receiver is registered as not exported, so only broadcasts sent inside
        // the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, mIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, mIntentFilter);
        }
        circleImage = findViewById(R.id.Circle);
        currentImage = findViewById(R.id.CurrentImage);
        actionButton = findViewById(R.id.buttonAction);
        actionButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting sendAbort first ends the looping video preview before the name dialog
                // opens.
                sendAbort=true;
                enterFileNameAndChooseMode();
            }
        });
        actionButton.setText(getString(R.string.start));
        // Modes 2 to 5 lead on to another screen, so the button reads next instead of start.
        if (uploadType > 1) {
            actionButton.setText(getString(R.string.next));
            isThreedImageVideo=true;
        } else {
            isThreedImageVideo=false;
        }
        scaleGestureDetector = new ScaleGestureDetector(uploadFloatingwordsActivity.this,
                new MyScaleGestureDetector());
        mGestureDetector = new GestureDetector(new GestureListener());
        // One finger moves the selection, two fingers scale it
        currentImage.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // The first two one-finger events after a reset are swallowed. The counter resets
                // only on a multi-finger event or at the end of a pinch, so later single-finger
                // gestures reach the GestureDetector whole.
                int fingers = event.getPointerCount();
                if (fingers == 1) {
                    singleFingerCount++;
                    if (singleFingerCount > 2)
                        mGestureDetector.onTouchEvent(event);
                    return true;
                } else {
                    singleFingerCount = 0;
                    return scaleGestureDetector.onTouchEvent(event);
                }
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    private void startPreview() {
        if (uploadType == 0 || uploadType == 4 || uploadType == 2) {
            previewPhoto();
        }
        if (uploadType == 1 || uploadType == 5 || uploadType == 3) {

            // The decoder is opened on the calling thread so that mediaFormat already exists when
            // previewVideo reads the clip duration on the worker thread.
            try {
                setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
            } catch (IOException e) {
                e.printStackTrace();
            }
            isPreviewVideo = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    previewVideo();
                }
            }).start();

        }
    }

    /**
     * Loads the photo, shows a screen-width copy and places the overlay at the largest size that
     * fits, centred on the image, with the first text step drawn in.
     */
    private void previewPhoto() {
        ExifInterface ei;
        try {
            ei = new ExifInterface(selectedPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
            ei = null;
        }
        if (ei != null) {
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only the three rotation tags map to an angle; mirrored or undefined orientations
            // give 0. If the EXIF cannot be read, videoRotation keeps its current value.
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    videoRotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    videoRotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    videoRotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    videoRotation = 270;
                    break;
                default:
                    videoRotation = 0;
                    break;
            }
        }

        singlePhoto = loadBitmap(selectedPhotoPath, true);
        // For a 1080-pixel screen and a 4000 by 3000 photo this gives 1080 * 3000 / 4000 = 810.
        realImageHeight = (float) screenwidth * (singlePhoto.getHeight()) / (singlePhoto.getWidth());
        int imgheight = (int) realImageHeight;
        newBitmap = zoomImg(singlePhoto, screenwidth, imgheight);
        currentImage.setImageBitmap(newBitmap);
        changeLight(currentImage, -120);
        // The overlay takes the smaller of screen width and shown image height: 810 in that
        // example, placed at x = 540 - 405 = 135.
        circleRadius = screenwidth;
        if (imgheight <= screenwidth)
            circleRadius = imgheight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                circleRadius, circleRadius);
        circleImage.setLayoutParams(layoutParams);
        circleImage.setX(screenwidth / 2 - circleRadius / 2);
        circleImage.setY(currentImage.getY() + imgheight / 2 - circleRadius / 2);
        // Placeholder in screen pixels; startUpload overwrites it with source coordinates before
        // anything is sent.
        selectedRect = new Rect(0, 0, circleRadius,
                circleRadius);
        oldX = circleImage.getX();
        oldY = circleImage.getY();
            circleBmp = ImageCrop(newBitmap, (int)oldX, (int)oldY, circleRadius);
            // Modes 2 to 5 use getRectBitmap and modes 0 and 1 use getRoundBitmap; the same choice
            // recurs wherever the overlay is redrawn.
            if(uploadType>=2)
                circleBmp = getRectBitmap(circleBmp, circleRadius, circleRadius);
            else
                circleBmp = getRoundBitmap(circleBmp, circleRadius, circleRadius);
            circleBmp = drawText2Bitmap(displayContent, circleBmp,uploadFloatingwordsActivity.this);
             circleImage.setImageBitmap(circleBmp);

    }

    /**
     * Runs on a worker thread and decodes the clip end to end in preview mode. It then calls
     * itself for another pass unless sendAbort is set, so the preview loops.
     */
    private void previewVideo() {

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(selectedPhotoPath);
        // Uses the mediaFormat opened by the previous setDecoderParams call, made either in
        // startPreview or in the pass before.
        Source_Total_Frame_Number = getFrameTotalNum();
        // The duration is in microseconds and keeps its fraction. A 4.9 s clip with 147 frames
        // gives FPS 30.
        FPS = Source_Total_Frame_Number / (mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000000f);
        String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        // With singlePhoto null, countTotalFrame and startUpload take the frame size from singleX
        // and singleY instead.
        singlePhoto = null;
        videoRotation = Integer.valueOf(rotation);
        try {
            retriever.release();
            // A fresh extractor and decoder are opened for each pass, because previewVideoDecode
            // releases and clears them when it ends.
            setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {

            previewVideoDecode();
            Source_Total_Frame_Number = getFrameTotalNum();
            isPreviewVideo = true;
            if (!sendAbort) {
                previewVideo();
            }
        } catch (IOException e) {
        }


    }

    /**
     * The finally block releases the decoder and extractor and sets both fields to null even when
     * decoding throws, so the next setDecoderParams starts from new objects.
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
     * Feeds compressed samples from the extractor into the decoder and hands each decoded frame to
     * compressToJpeg. Frames are dropped to bring the clip rate down to the ConvertMat rate.
     */
    private void decodeFramesToYUV(MediaCodec decoder, MediaExtractor extractor, MediaFormat mediaFormat) throws IOException {

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        decoder.configure(mediaFormat, null, null, 0);
        decoder.start();

        debugString = "";

        FPS_Depart_Accumulate = 0;
        // Example: a 30 fps clip and a rate of 12 give FPS_Depart 1.5 and frameAdd 150. The skip
        // rule below then keeps frames 1, 3, 5, 8, 10, 13 and so on, two of every five, which
        // matches 12 of 30. A clip slower than that rate gives a negative frameAdd and no skips.
        FPS_Depart = (FPS - mConvertmat.Get_Current_FPS()) / mConvertmat.Get_Current_FPS();
        initSend = true;
        outputFrameCount = 0;
        skipFrames = 0;
        doneFrames = 0;
        frameControl = 0;
        frameAdd = (int) (FPS_Depart * 100);
        boolean sawOutputEOS = false;
        boolean sawInputEOS = false;
        // A preview run stops once sendAbort is set; a send run, with isPreviewVideo false, goes
        // on until the decoder reports end of stream.
        while (!sawOutputEOS && (!sendAbort || !isPreviewVideo)) {
            // Decoding pauses while 64 or more frames wait in uploadDataArray, sleeping
            // BUFFERSIZEBEYOND32 ms per check.
            while (uploadDataArray.size() >= 64) {
                try {
                    Thread.sleep(BUFFERSIZEBEYOND32);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!sawInputEOS) {
                // Input and output are polled in the same loop with 10 ms timeouts, so a stalled
                // side never blocks the other for long.
                int inputBufferId = decoder.dequeueInputBuffer(10000);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferId);
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    // A negative size means the extractor has no more samples; an empty buffer
                    // flagged as end of stream tells the decoder to drain.
                    if (sampleSize < 0) {
                        decoder.queueInputBuffer(inputBufferId, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        sawInputEOS = true;
                    } else {
                        long presentationTimeUs = extractor.getSampleTime();
                        decoder.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                }
            }

            int outputBufferId = decoder.dequeueOutputBuffer(info, 10000);

            if (outputBufferId >= 0) {

                // The end-of-stream buffer may still carry a frame, so the flag is only recorded
                // and the buffer is still rendered if it has data.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    sawOutputEOS = true;
                }
                boolean doRender = (info.size != 0);
                if (doRender) {
                    Image image = decoder.getOutputImage(outputBufferId);
                    if (outputImageFileType != -1) {
                        outputFrameCount++;

                        if (outputImageFileType == FILE_TypeJPEG) {
                            if (!isCountFileLength) {
                                debugString = debugString + " Acc=" + String.valueOf(frameControl) + "\n";
                            }
                            // A frame is dropped only while the accumulator is above 100; at
                            // exactly 100 the frame is still kept.
                            if (frameControl > 100) {
                                frameControl = frameControl - 100;
                                if (!isCountFileLength) {
                                    debugString = debugString + " after -100=" + String.valueOf(frameControl) + "  \n";
                                }
                                skipFrames++;
                            } else {
                                // Once the text has left the area during sending, frames are no
                                // longer converted and isImageAllFramesAdded marks capture as
                                // done, while decoding still runs on to end of stream.
                                if (!isTextFloatInvisible) {

                                    frameStored = preCountedTotalFrame;
                                    compressToJpeg(OUTPUT_FILE_PATH, image);
                                    frameControl=frameControl+frameAdd;
                                } else {
                                    isImageAllFramesAdded=true;
                                }
                            }

                        }

                    }
                    // The Image is closed before its buffer goes back to the codec.
                    image.close();
                    decoder.releaseOutputBuffer(outputBufferId, false);

                }
            }
        }

    }

    /**
     * Turns one decoded frame into an upright RGBA bitmap. In preview it refreshes the overlay; in
     * sending it crops, texts, converts and queues the selected area. Nothing is written to disk.
     */
    private void compressToJpeg(String fileName, Image image) {
        byte[] data = null;

        if(!isCountFileLength) {
               // The RenderScript input type below is declared NV21 at the image's own width and
               // height, so these bytes must follow that layout.
               data = ImageUtil.imageToByteArray(image,videoRotation);

                // A RenderScript context is created and destroyed for every frame.
                RenderScript rs = RenderScript.create(uploadFloatingwordsActivity.this);
                ScriptIntrinsicYuvToRGB sIntrinsic = ScriptIntrinsicYuvToRGB.create(rs,
                        Element.RGBA_8888(rs));
                int w = image.getWidth();
                int h = image.getHeight();

                Type t1 = new Type.Builder(rs, Element.U8(rs)).setX(w).setY(h).setYuvFormat(ImageFormat.NV21).create();
                Allocation ain = Allocation.createTyped(rs, t1, Allocation.USAGE_SCRIPT);

                Type t2 = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(w).setY(h).create();
                Allocation aOut = Allocation.createTyped(rs, t2, Allocation.USAGE_SCRIPT);

                ain.copyFrom(data);

                sIntrinsic.setInput(ain);
                sIntrinsic.forEach(aOut);

                mYUVBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                aOut.copyTo(mYUVBitmap);
                rs.destroy();

                // videoRotation comes from the clip's rotation metadata, so a 90 or 270 degree
                // clip yields a bitmap with width and height swapped.
                Bitmap rotatedBitmap = adjustBitmap(mYUVBitmap, videoRotation);
                mYUVBitmap = rotatedBitmap;


                // In preview the frame is scaled to screen width as a photo is, and the overlay is
                // recut from it at its current position.
                if (isPreviewVideo) {
                    realImageHeight = (float) screenwidth * rotatedBitmap.getHeight() / (rotatedBitmap.getWidth());
                    int imgheight = (int) realImageHeight;
                    int circleSize = imgheight;
                    if (circleSize > screenwidth)
                        circleSize = screenwidth;
                    newBitmap = zoomImg(rotatedBitmap, screenwidth, imgheight);
                    int circleWidth4preview = circleImage.getWidth();
                    // getWidth is 0 until the overlay has been laid out, so the earliest frames
                    // skip the crop.
                    if (circleWidth4preview > 0) {
                        if(uploadType>=2)
                            circleBmp = getRectBitmap(ImageCrop(newBitmap, (int) circleImage.getX(), (int) circleImage.getY(), circleWidth4preview),circleWidth4preview,circleWidth4preview);
                        else
                            circleBmp = getRoundBitmap(ImageCrop(newBitmap, (int) circleImage.getX(), (int) circleImage.getY(), circleWidth4preview),circleWidth4preview,circleWidth4preview);
                  }
                    int finalCircleSize = circleSize;
                    // View updates must run on the main thread, while this method runs on the
                    // decoder thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            currentImage.setImageBitmap(newBitmap);
                            changeLight(currentImage, -120);
                            // The first frame to arrive places the overlay at the largest size
                            // that fits, centred on the image, records the frame size and counts
                            // the text frames. Later frames find selectedRect set and only redraw.
                            if(selectedRect==null)
                            {
                                selectedRect = new Rect(0, 0, rotatedBitmap.getWidth(),
                                        rotatedBitmap.getHeight());

                                singleX = rotatedBitmap.getWidth();
                                singleY = rotatedBitmap.getHeight();

                                circleImage.setImageAlpha(180);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        finalCircleSize, finalCircleSize);
                                circleRadius = finalCircleSize;
                                circleImage.setLayoutParams(layoutParams);
                                circleImage.setX(screenwidth / 2 - finalCircleSize / 2);
                                circleImage.setY(currentImage.getY() + imgheight / 2 - finalCircleSize / 2);
                                preCountedTotalFrame = countTotalFrame();
                            }
                            if (circleBmp != null) {
                                circleBmp = drawText2Bitmap(displayContent, circleBmp,uploadFloatingwordsActivity.this);
                                circleImage.setImageBitmap(circleBmp);
                            }
                            if(selectedRect==null)
                            {
                                selectedRect = new Rect(0, 0, rotatedBitmap.getWidth(),
                                        rotatedBitmap.getHeight());

                                singleX = rotatedBitmap.getWidth();
                                singleY = rotatedBitmap.getHeight();

                                circleImage.setImageAlpha(180);
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        finalCircleSize, finalCircleSize);
                                circleRadius = finalCircleSize;
                                circleImage.setLayoutParams(layoutParams);
                                circleImage.setX(screenwidth / 2 - finalCircleSize / 2);
                                circleImage.setY(currentImage.getY() + imgheight / 2 - finalCircleSize / 2);
                                Bitmap crop = ImageCrop(newBitmap, (int)circleImage.getX(), (int)circleImage.getY(), finalCircleSize);
                                if(uploadType>=2)
                                     crop = getRectBitmap(crop,finalCircleSize,finalCircleSize);
                                else
                                     crop = getRoundBitmap(crop,finalCircleSize,finalCircleSize);
                                if (crop != null) {
                                    crop = drawText2Bitmap(displayContent, crop,uploadFloatingwordsActivity.this);
                                    circleImage.setImageBitmap(crop);
                                }
                            }
                        }
                    });


                } else {
                    // In send mode selectedRect holds the source-pixel values from startUpload,
                    // cut as a square of side width from the rotated frame.
                    Bitmap bitmap = Bitmap.createBitmap(rotatedBitmap, selectedRect.x,
                            selectedRect.y, selectedRect.width, selectedRect.width);
                     bitmap = drawText2Bitmap(displayContent, bitmap, uploadFloatingwordsActivity.this);
                    byte[] argb =mConvertmat.convert(bitmap);
                    uploadDataArray.add(argb);
                }

        }
    }
    /**
     * Rotates an I420 frame a quarter turn clockwise through OpenCV, optionally blanking a
     * horizontal band, and returns a new I420 buffer of the same size. A 640 by 480 frame is 640 *
     * 480 * 1.5 = 460800 bytes, held as a 720-row, 640-column single-channel Mat; the result is
     * 480 wide and 640 tall.
     */
    private byte[] rotationYuvByOpenCV(byte[] yuv, int yuv_width, int yuv_height, int light) {
        // 旋转YUV格式图片
        byte[] rotationSourceYuv = new byte[(int) (yuv_width * yuv_height * 1.5)];
        Mat rgbaMat = new Mat((int) (yuv_height * 1.5), yuv_width, CvType.CV_8UC1);
        rgbaMat.put(0, 0, yuv);
        Imgproc.cvtColor(rgbaMat, rgbaMat, Imgproc.COLOR_YUV2BGR_I420);
        // Transposing and then flipping around the vertical axis turns the image a quarter turn
        // clockwise.
        Core.transpose(rgbaMat, rgbaMat);
        Core.flip(rgbaMat, rgbaMat, 1);

             // With isCoverFace set, rows coverFaceY to coverFaceY + coverFaceHeight are
             // overwritten across the full width with zeros, which are black in BGR.
             if (isCoverFace) {
               Mat faceHiderMat = Mat.zeros(coverFaceHeight, rgbaMat.cols(), rgbaMat.type());
               Mat roi = new Mat(rgbaMat, new org.opencv.core.Rect(0, coverFaceY, faceHiderMat.width(), coverFaceHeight));
                faceHiderMat.copyTo(roi);
           }

        Imgproc.cvtColor(rgbaMat, rgbaMat, Imgproc.COLOR_BGR2YUV_I420);

        rgbaMat.get(0, 0, rotationSourceYuv);

        return rotationSourceYuv;
    }
    /**
     * Returns the input bitmap itself when the angle is 0; otherwise it returns a new, filtered,
     * rotated copy.
     */
    public static Bitmap adjustBitmap(Bitmap bitmap, int angle) {
        if (angle != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(angle);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }


    /**
     * Resizes the overlay around a fixed centre during a two-finger pinch.
     */
    private class MyScaleGestureDetector extends
            ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // onScale always returns false, so the detector keeps measuring from the gesture
            // start. The factor is therefore cumulative and is applied to the size stored at the
            // last pinch end. Example: starting at 500 and spreading by 1.2 gives 600.
            float scaleFactor = detector.getScaleFactor();
            float circlew = circleRadius * scaleFactor;
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    (int) circlew, (int) circlew);
            int imageheight = currentImage.getHeight();
            int imagewidth = currentImage.getWidth();
            // A size that would push the overlay past any image edge around the stored centre is
            // rejected, and the overlay keeps its last accepted size.
            if (oldX + circlew / 2 > imagewidth)
                return false;
            else if (oldY + circlew / 2 > imageheight) {
                return false;
            }
            if (oldX - circlew / 2 < 0)
                return false;
            else if (oldY - circlew / 2 < 0) {
                return false;
            }
            // The text is not redrawn during the pinch; the next text redraw adds it.
            circleImage.setLayoutParams(layoutParams);
            circleImage.setX(oldX - circlew / 2);
            circleImage.setY(oldY - circlew / 2);
            circleBmp = ImageCrop(newBitmap, (int)circleImage.getX(), (int)circleImage.getY(), (int) circlew);
            if (uploadType >= 2)
                circleBmp = getRectBitmap(circleBmp, (int) circlew, (int) circlew);
            else
                circleBmp = getRoundBitmap(circleBmp, (int) circlew, (int) circlew);
            if (circleBmp != null) {
                circleImage.setImageBitmap(circleBmp);
            }

            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // The centre is taken from the committed circleRadius, which matches the overlay's
            // size at gesture start.
            isScaleStart = true;
            oldX = circleImage.getX() + circleRadius / 2;
            oldY = circleImage.getY() + circleRadius / 2;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            isScaleStart = false;
            // The size shown is committed only here, and the centre is recomputed from it: onScale
            // leaves the circle as it was for a step it rejected.
            float circlew = circleImage.getLayoutParams().width;
            circleRadius = (int) circlew;
            oldX = circleImage.getX() + circlew / 2;
            oldY = circleImage.getY() + circlew / 2;
            singleFingerCount=0;
        }

    }

    /**
     * Moves the overlay with one finger: a drag follows the finger, and a tap jumps to the tap
     * point.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {
            // Coordinates are relative to the image view; the overlay's y is shifted by the image
            // view's y because the overlay is positioned in the parent.
            float x = e2.getX();
            float y = e2.getY();
            int imagewidth;
            int imageheight;
            int circleheight = circleImage.getLayoutParams().height;
            imageheight = currentImage.getHeight();
            imagewidth = currentImage.getWidth();

            // The centre is clamped so that the overlay stays inside the image. With a 300-pixel
            // overlay on a 1080-wide image, x = 50 becomes 150 and x = 1000 becomes 930.
            if (x < circleheight / 2)
                x = circleheight / 2;
            if (y < circleheight / 2)
                y = circleheight / 2;
            if (x + circleheight / 2 > imagewidth)
                x = imagewidth - circleheight / 2;

            if (y + circleheight / 2 > imageheight)
                y = imageheight - circleheight / 2;
            circleImage.setX(x - circleImage.getWidth() / 2);

            circleImage.setY(y + currentImage.getY() - circleImage.getHeight()
                    / 2);
            // The crop side is the layout height, while the position above used the measured width
            // and height.
            circleBmp = ImageCrop(newBitmap, (int)circleImage.getX(), (int)circleImage.getY(), circleheight);
            if (uploadType >= 2)
                circleBmp = getRectBitmap(circleBmp, circleheight, circleheight);
            else
                circleBmp = getRoundBitmap(circleBmp, circleheight, circleheight);
            if (circleBmp != null) {
                circleBmp = drawText2Bitmap(displayContent, circleBmp,uploadFloatingwordsActivity.this);
                circleImage.setImageBitmap(circleBmp);
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        /**
         * Flings are consumed without moving anything.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // A tap that is part of a pinch is ignored.
            if (isScaleStart) {
                return true;
            }
            float x = e.getX();
            float y = e.getY();
            int imagewidth;
            int imageheight = 0;
            imageheight = currentImage.getHeight();
            imagewidth = currentImage.getWidth();
            int circleSize = circleImage.getWidth();
            if (x < circleSize / 2)
                x = circleSize / 2;
            if (y < circleSize / 2)
                y = circleSize / 2;
            if (x + circleSize / 2 > imagewidth)
                x = imagewidth - circleSize / 2;

            if (y + circleSize / 2 > imageheight)
                y = imageheight - circleSize / 2;

            circleImage.setX(x - circleImage.getWidth() / 2);

            circleImage.setY(y + currentImage.getY() - circleImage.getHeight()
                    / 2);
            // Unlike a drag, a tap shows the crop without text; the next text redraw adds it.
            circleBmp = ImageCrop(newBitmap, (int)circleImage.getX(), (int)circleImage.getY(), circleSize);
            if (uploadType >= 2)
                circleBmp = getRectBitmap(circleBmp, circleSize, circleSize);
            else
                circleBmp = getRoundBitmap(circleBmp, circleSize, circleSize);
            if (circleBmp != null) {
                circleImage.setImageBitmap(circleBmp);
            }
            return false;
        }

        public void onMove(MotionEvent e) {


        }
    }

    /**
     * Duration in seconds times the declared frame rate, rounded: 4,900,000 microseconds at 30 fps
     * gives 147.
     */
    public int getFrameTotalNum() {
        return Math.round(((mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000000.0f)
                * mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE)));
    }

    /**
     * Validates the output type and input path, opens an extractor on the chosen track and creates
     * a decoder for its MIME type. The decoder is left unconfigured; decodeFramesToYUV configures
     * and starts it with mediaFormat.
     */
    public void setDecoderParams(String yuvfilePath, String mp4Path, int outputImageFileType) throws IOException {
        // Any type other than the three constants is refused with IllegalArgumentException; a
        // missing file throws RuntimeException and a directory throws IllegalArgumentException.
        boolean isSupport = (outputImageFileType == FILE_TypeI420 || outputImageFileType == FILE_TypeNV21||outputImageFileType == FILE_TypeJPEG );
        if (!isSupport) {
            throw new IllegalArgumentException("only support FILE_TypeI420 and FILE_TypeNV21 and FILE_TypeJPEG");
        }
        File file = new File(mp4Path);
        if (!file.exists()) {
            throw new RuntimeException("mp4 file do not exist");
        }
        if (file.isDirectory()) {
            throw new IllegalArgumentException("mp4Path is not a mp4 file , it is a directory");
        }
        this.INPUT_FILE_PATH = mp4Path;
        this.outputImageFileType = outputImageFileType;
        OUTPUT_FILE_PATH = yuvfilePath;
        File inputFile = new File(INPUT_FILE_PATH); // must exist

        extractor = new MediaExtractor();
        extractor.setDataSource(inputFile.getPath());
        // A negative index throws. The found track is selected so that readSampleData returns only
        // its samples.
        int trackIndex = selectTrack(extractor);
        if (trackIndex < 0) {
            throw new RuntimeException("No video track found in " + INPUT_FILE_PATH);
        }
        extractor.selectTrack(trackIndex);
        mediaFormat = extractor.getTrackFormat(trackIndex);
        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
        decoder = MediaCodec.createDecoderByType(mime);
        // The flexible YUV format is set only if the codec lists it; otherwise the codec keeps its
        // own output format.
        if (isColorFormatSupported(decodeColorFormat, decoder.getCodecInfo().getCapabilitiesForType(mime))) {
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, decodeColorFormat);

        }
    }

    @Override
    public void startTransferPhotoFile() {
        isSendFileData = true;
        exitButton.setEnabled(false);
        // ConvertMat must be configured, gamma-adjusted for the colour mode and prepared with the
        // final selectedRect before the first frame is converted.
        mConvertmat.Set_Device_Config(Device_Models);
        // Recounted here because the overlay may have moved or been resized since the preview
        // count.
        preCountedTotalFrame = countTotalFrame();
        baseTransferActivityPreCountedTotalFrame = preCountedTotalFrame;
        mConvertmat.adjustGamma(currentColorMode);
        mConvertmat.prePareForConvert(selectedRect, selectedRect.x, selectedRect.y, selectedRect.width, selectedRect.height);
        totalSendFrames = 0;
        frameSend = 0;
        frameStored = 0;
        totalSendLength = 0;
        isFirstPhotoInited = false;
        // Counters and the queue are cleared so the transfer starts empty.
        uploadDataArray.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Resetting the start flag makes the next drawText2Bitmap call put the text back
                // off its entry edge, so the send begins with the text outside the area.
                isStartPositionInitialed = false;
                initSend = true;
            }
        }).start();
    }

    @Override
    public void startTransferVideoFile() {
        isSendFileData = true;
        exitButton.setEnabled(false);
        mConvertmat.Set_Device_Config(Device_Models);
        preCountedTotalFrame = countTotalFrame();
        baseTransferActivityPreCountedTotalFrame = preCountedTotalFrame;
        mConvertmat.adjustGamma(currentColorMode);
        mConvertmat.prePareForConvert(selectedRect, selectedRect.x, selectedRect.y, selectedRect.width, selectedRect.height);
        totalSendFrames =0;
        frameSend = 0;
        frameStored = 0;
        totalSendLength = 0;
        isFirstPhotoInited = false;
        uploadDataArray.clear();
        currentDisplayRate = initDisplayRate;
        isStartPositionInitialed = false;
        getVideoFrames();
    }

    /**
     * Each call decodes the whole clip once, on a new thread, in send mode. It starts another call
     * while the text is still visible, so a short clip repeats until the text has crossed the
     * area.
     */
    private void getVideoFrames() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                isPreviewVideo = false;
                try {
                    setDecoderParams("", selectedPhotoPath, FILE_TypeJPEG);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    previewVideoDecode();
                    if (!isTextFloatInvisible) {
                        getVideoFrames();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();


    }

    /**
     * Name dialog with three colour-mode buttons, each of which sets currentColorMode to 0, 1 or 2
     * before calling startUpload.
     */
    private void enterFileNameAndChooseModeBak(){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window =  dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setContentView(R.layout.utility_alertlayout);
        TextView tvContent = window.findViewById(R.id.textViewContent);
        tvContent.setText(getString(R.string.enterfilename));
        TextView tvTitle=window.findViewById(R.id.textViewTitle);
        tvTitle.setText(getString(R.string.tip));
        final Button cancel = window.findViewById(R.id.buttonConfirmColorful);
        final Button ok1 = window.findViewById(R.id.buttonConfirmStandard);
        final Button ok2 = window.findViewById(R.id.buttonConfirmHighlight);
        cancel.setText(getString(R.string.colorful));
        ok1.setText(getString(R.string.Standard));
        ok2.setText(getString(R.string.highlight));
        cancel.setVisibility(View.INVISIBLE);
        ok1.setVisibility(View.INVISIBLE);
        ok2.setVisibility(View.INVISIBLE);
        dialog.getWindow ( ). clearFlags (WindowManager.LayoutParams. FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams. FLAG_ALT_FOCUSABLE_IM );
        final EditText filenameEdittext = window.findViewById(R.id.filenameEditText);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {

                dialog.dismiss();
                String inputType = filenameEdittext.getText().toString();
                currentColorMode = 0;
                startUpload(inputType);

            }
        });
        ok1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String inputType = filenameEdittext.getText().toString();
                currentColorMode = 1;
                startUpload(inputType);
            }
        });
        ok2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String inputType = filenameEdittext.getText().toString();
                currentColorMode = 2;
                startUpload(inputType);
            }
        });
    }
    /**
     * Name dialog in use: only the middle button is left visible, and it keeps the colour mode
     * taken from the intent.
     */
    private void enterFileNameAndChooseMode(){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.show();
        Window window =  dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setContentView(R.layout.utility_alertlayout);
        TextView tvContent = window.findViewById(R.id.textViewContent);
        tvContent.setText(getString(R.string.enterfilename));
        TextView tvTitle=window.findViewById(R.id.textViewTitle);
        tvTitle.setText(getString(R.string.tip));
        final Button cancel = window.findViewById(R.id.buttonConfirmColorful);
        final Button ok1 = window.findViewById(R.id.buttonConfirmStandard);
        final Button ok2 = window.findViewById(R.id.buttonConfirmHighlight);
        cancel.setText(getString(R.string.colorful));
        ok1.setText(getString(R.string.ok));
        ok2.setText(getString(R.string.highlight));
        cancel.setVisibility(View.INVISIBLE);
        ok2.setVisibility(View.INVISIBLE);
        dialog.getWindow ( ). clearFlags (WindowManager.LayoutParams. FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams. FLAG_ALT_FOCUSABLE_IM );
        final EditText filenameEdittext = window.findViewById(R.id.filenameEditText);
        cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {

                dialog.dismiss();
                String inputType = filenameEdittext.getText().toString();
                currentColorMode = 0;
                startUpload(inputType);

            }
        });
        ok1.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String inputType = filenameEdittext.getText().toString();
                startUpload(inputType);
            }
        });
        ok2.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String inputType = filenameEdittext.getText().toString();
                currentColorMode = 2;
                startUpload(inputType);
            }
        });
    }
    /**
     * Turns the entered name into a .bin file name and maps the overlay into source pixels. It
     * then either hands the area to a 3D screen for modes 2 to 5, or shows progress and opens the
     * connection for a direct transfer.
     */
    private void startUpload(String enterFileName)
    {
        filename = enterFileName;
        // An empty entry becomes 1.bin; abc becomes abc.bin.
        if (filename.length() == 0) {
            filename = "1";
        }
        filename = filename + ".bin";
        float circlex = circleImage.getX();
        float circley = circleImage.getY() - currentImage.getY();
        float imageHeight, imageWidth;
        if (singlePhoto != null) {
            imageHeight = singlePhoto.getHeight();
            imageWidth = singlePhoto.getWidth();
        } else {
            imageHeight = singleY;
            imageWidth = singleX;
        }

        // Example with a 1080-wide image view and a 4000 by 3000 photo: the shown height is 810,
        // and an overlay at x 135, y 0 with side 810 maps to x 500, y 0 and side 3000.
        float newimageheight = screenwidth * imageHeight / imageWidth;
        circlex = (int) (circlex / currentImage.getWidth() * imageWidth);
        circley = (int) (circley / newimageheight * imageHeight);
        int finalCircleRadius = (int) ((float) circleRadius / currentImage.getWidth() * imageWidth);
        // The side is trimmed so that the square cannot run past the right or bottom edge after
        // rounding.
        if (circlex + finalCircleRadius > imageWidth) {
            finalCircleRadius = (int) (imageWidth - circlex);
        }
        if (circley + finalCircleRadius > imageHeight) {
            finalCircleRadius = (int) (imageHeight - circley);
        }
        selectedRect = new Rect((int) circlex, (int) circley,
                finalCircleRadius, finalCircleRadius);
        Bundle mbundle = new Bundle();
        if (uploadType >= 2) {
            if (uploadType == 2) {
                Bitmap bitmapThreedImage = ImageCrop(singlePhoto, selectedRect.x,
                        selectedRect.y, selectedRect.width);
                // Bundle.putBinder exists from API 18, so below that level the cropped bitmap is
                // not attached.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mbundle.putBinder("bitmap", new ImageBinder(bitmapThreedImage));
                }
                Intent intent = new Intent(this, ThreedImageActivity.class);
                intent.putExtra("photo_name", filename);
                intent.putExtra("videoPath", "");
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                intent.putExtras(mbundle);
                startActivity(intent);
            }
            // Video modes pass the clip path instead of a bitmap.
            if (uploadType == 3) {
                Intent intent = new Intent(this, ThreedImageActivity.class);
                intent.putExtra("videoPath", selectedPhotoPath);
                intent.putExtra("photo_name", filename);
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                startActivity(intent);
            }
            if (uploadType == 4) {
                Bitmap bitmapThreedImage = ImageCrop(singlePhoto, selectedRect.x,
                        selectedRect.y, selectedRect.width);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    mbundle.putBinder("bitmap", new ImageBinder(bitmapThreedImage));
                }
                Intent intent = new Intent(this, ThreedCubeActivity.class);
                intent.putExtra("photo_name", filename);
                intent.putExtra("videoPath", "");
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                intent.putExtras(mbundle);
                startActivity(intent);
            }
            if (uploadType == 5) {
                Intent intent = new Intent(this, ThreedCubeActivity.class);
                intent.putExtra("videoPath", selectedPhotoPath);
                intent.putExtra("photo_name", filename);
                intent.putExtra("videoRotation", videoRotation);
                intent.putExtra("selectedRectX", selectedRect.x);
                intent.putExtra("selectedRectY", selectedRect.y);
                intent.putExtra("currentColorMode", currentColorMode);
                intent.putExtra("selectedRectWidth", selectedRect.width);
                startActivity(intent);
            }
            // The activity finishes 3 s after the next screen is launched, with finish called from
            // a separate thread.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(new Runnable() {

                        public void run() {
                            finish();
                        }
                    }).start();

                }
            }, 3000);
        } else {
            // sendAbort stops the video preview before initSocket starts the transfer connection.
            showMessage("", "");
            sendAbort=true;
            initSocket();
        }
    }

    /**
     * Returns a copy of the bitmap with the text drawn one step further along its path, or null if
     * anything throws.
     */
    public Bitmap drawText2Bitmap(String text, Bitmap bitmap, Context context) {
        try {
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            if (bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // Drawing happens on a mutable copy, so the input bitmap stays unchanged.
            Bitmap textBitmap = bitmap.copy(bitmapConfig, true);
            Canvas canvas = new Canvas(textBitmap);
            Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.rgb(r, g, b));
            // Text size is a percentage of the bitmap width: 12 on a 400-pixel crop gives 48
            // pixels.
            float textSizeFloat = (float) textSize / 100;
            mPaint.setTextSize((int) (textBitmap.getWidth() * textSizeFloat));//设置字体大小
            mPaint.setShadowLayer(1f, 0f, 1f, 0xff444444);//设置阴影
            mPaint.setLetterSpacing(spacing);
            mPaint.setFakeBoldText(isBold);
            // The font is the file at currentFontFileIndex in the /system/fonts listing.
            mPaint.setTypeface(Typeface.createFromFile(fontFiles[currentFontFileIndex]));
            android.graphics.Rect bounds = new android.graphics.Rect();
            mPaint.getTextBounds(text, 0, text.length(), bounds);
            int textRealWidth = (int) mPaint.measureText(text);
            // The start position is set once per run, off the edge the text moves in from
            if (!isStartPositionInitialed) {
                isStartPositionInitialed = true;
                if (moveDirection == 1) {
                    positionX = -textRealWidth;
                } else {
                    positionX = selectedRect.width;
                }
            }
            // The step is a percentage of the area width, truncated to whole pixels before the
            // direction is applied: speed 2 on 400 pixels moves the text 8 pixels per call.
            float moveStep = moveSpeed / 100f * selectedRect.width;
            positionX += (int) moveStep * moveDirection;
            // Past the right edge the text goes back to its entry edge; in send mode this also
            // marks the text as gone.
            if (positionX > selectedRect.width) {
                if (moveDirection == 1) {
                    positionX = -textRealWidth;
                } else {
                    positionX = selectedRect.width;
                }
                if (isSendFileData) {
                    isTextFloatInvisible = true;
                }
            }
            // When moving left, the text is gone once its whole width is past the left edge.
            if (positionX < 0 && moveDirection <= 0 && Math.abs(positionX) > textRealWidth) {
                positionX = selectedRect.width;
                if (isSendFileData) {
                    isTextFloatInvisible = true;
                }
            }
            // The baseline sits half the text height below the middle, which centres the glyphs
            // vertically.
            int textY = (textBitmap.getHeight() + bounds.height()) / 2;
            // Text moving right is drawn with its characters in reversed order.
            canvas.drawText(moveDirection == 1 ? TextUtils.getReverse(text, 0, text.length()).toString() : text,
                    positionX, textY, mPaint);
            return textBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void showMessage(String title, String message) {
        dialog = new AlertDialog.Builder(this,
                R.style.AlertDialogSetWifiPassword).create();
        Resources rs = getResources();
        DisplayMetrics dm = rs.getDisplayMetrics();
        int dmWidth = dm.widthPixels;
        View mView = View.inflate(this, R.layout.progresslayout, null);
        dialog.setView(mView);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        dialog.show();
        WindowManager.LayoutParams p = dialog.getWindow().getAttributes(); // 获取对话框当前的参数值
        p.y = -150;
        p.height = (int) (dmWidth * 0.5);
        p.width = (int) (dmWidth * 0.5); // 宽度设置为屏幕的0.5
        dialog.getWindow().setAttributes(p); // 设置生效
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        contentTextview = mView.findViewById(R.id.textViewTitle);
        contentTextview.setText(title);
        progressView = mView.findViewById(R.id.myView);
    }

    /**
     * Width in pixels of filamentcontent at the given text size, measured as a single line.
     */
    private int getTextWidth(int textSize, String filamentcontent) {
        int ruler_value = 0;
        TextPaint mPaint = new TextPaint();
        mPaint.setTextSize(textSize);
        mPaint.setColor(Color.BLUE);
        mPaint.setAntiAlias(true);//是否使用抗锯齿功能，会消耗较大资源，绘制图形速度会变慢。
        mPaint.setStyle(Paint.Style.FILL);//设置画笔类型,填充
        ruler_value = (int) Layout.getDesiredWidth(filamentcontent, mPaint);
        return ruler_value;
    }

    /**
     * Predicts how many frames drawText2Bitmap will produce before the text leaves the area. It
     * maps the overlay to source pixels as startUpload does and sizes the text by that side.
     */
    private int countTotalFrame() {
        float circlex = circleImage.getX();
        float circley = circleImage.getY() - currentImage.getY();
        float imageHeight, imageWidth;
        if (singlePhoto != null) {
            imageHeight = singlePhoto.getHeight();
            imageWidth = singlePhoto.getWidth();
        } else {
            imageHeight = singleY;
            imageWidth = singleX;
        }

        float newimageheight = screenwidth * imageHeight / imageWidth;
        circlex = (int) (circlex / currentImage.getWidth() * imageWidth);
        circley = (int) (circley / newimageheight * imageHeight);
        int finalCircleRadius = (int) ((float) circleRadius / currentImage.getWidth() * imageWidth);
        if (circlex + finalCircleRadius > imageWidth) {
            finalCircleRadius = (int) (imageWidth - circlex);
        }
        if (circley + finalCircleRadius > imageHeight) {
            finalCircleRadius = (int) (imageHeight - circley);
        }
        // Mode 1 uses selectedRect.width directly as the side instead of the mapped value.
        if (uploadType == 1) {
            finalCircleRadius = selectedRect.width;
        }
        Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float textSizeFloat = (float) textSize / 100;
        mPaint.setColor(Color.rgb(r, g, b));
        mPaint.setTextSize(textSizeFloat * finalCircleRadius);//设置字体大小
        mPaint.setShadowLayer(1f, 0f, 1f, 0xff444444);//设置阴影
        mPaint.setLetterSpacing(spacing);
        mPaint.setFakeBoldText(isBold);
        mPaint.setTypeface(Typeface.create(fontFiles[currentFontFileIndex].getName(), Typeface.NORMAL));
        android.graphics.Rect bounds = new android.graphics.Rect();
        mPaint.getTextBounds(displayContent, 0, displayContent.length(), bounds);
        int textRealWidth = (int) mPaint.measureText(displayContent);
        int finalCircleRadius1 = finalCircleRadius;
        int moveWidth;
        if (moveDirection == 1) {
            moveWidth = -textRealWidth;
        } else {
            moveWidth = finalCircleRadius1;
        }
        // Same stepping as drawText2Bitmap, counted until the text has left the area
        int totalFrames = 0;
        // Example: side 400, speed 2, text 100 wide. Moving right, the text starts at -100 and
        // moves 8 per frame; after 63 frames it is at 404, past 400, so 63 is returned. Moving
        // left from 400, it reaches -104, more than its width past the edge, also after 63 frames.
        do {
            int moveStep = (int) (moveSpeed / 100.0F * finalCircleRadius1);
            moveWidth += moveStep * moveDirection;
            totalFrames++;
        } while (moveWidth <= finalCircleRadius1 && (moveWidth >= 0 || moveDirection > 0 || Math.abs(moveWidth) <= textRealWidth));
        return totalFrames;
    }

    /**
     * Updates the connection flag from command-socket broadcasts and writes the MP3 once the audio
     * file is finished.
     */
    private class FrameMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent == null) return;

            final String type = intent.getStringExtra("TYPE");
            if (type == null) return;
            switch (type) {

                case "commandSocketConnected":
                    isCommandSocketConnected = true;
                    break;
                case "commandSocketDisconnected":
                    isCommandSocketConnected = false;
                    break;
                case "finishwriteaudiofile":
                   // An IOException from writeMp3 is rethrown unchecked from onReceive.
                   try {  writeMp3();
                    }catch (IOException e){
                       throw  new RuntimeException(e);  }
                    break;
            }


        }
    }

}
