/*
 * Shows a photo or a video clip as the texture of a rotating 3D cube, lets the user set a pitch
 * angle and an alpha level, then mirrors the screen into an ImageReader so frames can be handed
 * on. onCreate reads the intent to pick video mode (decoder set up, FPS derived, upload type 5) or
 * image mode (bitmap from a binder, upload type 4), wires the controls, starts the preview and a
 * repeating rotation task, and registers a broadcast receiver. Upload checks the duration, locks
 * the controls, rebuilds the cube through init3DVideo and asks for screen-capture consent. After
 * consent, onActivityResult creates the reader and virtual display, attaches setListener and opens
 * the socket. Much of the state, such as the angles, counters and flags, is shared with the base
 * class.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.media.ImageReader;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.obmemex.circle.Utily.ImageBinder;
import com.obmemex.circle.Utily.SoftKeyBoardListener;
import com.obmemex.circle.Utily.fontmanager.FontManager;
import com.obmemex.circle.Utily.fontmanager.RTTypeface;
import com.obmemex.circle.Utily.opengl.MyCubeSurfaceView;
import com.shehuan.niv.NiceImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class ThreedCubeActivity extends BaseTransferActivity {
    private TextView pitchAngleTextview,alphaTextview,durationTextview,fontTextview,recommendTextview,contentTextView;
    private NiceImageView circleBitmap;
    private SeekBar angleSeekbar,alphaSeekbar;
    private Button previewButton,uploadButton,normalButton,blackButton,fontButton;
    private ConstraintLayout topLayout;
    private EditText durationEdittext,fontTextLabel;
    private LinearLayout glLayout;
    /**
     * mParam is refreshed from the current cube view's layout params on each global layout pass;
     * topLayoutParam is captured from the top layout when upload is pressed.
     */
    private ViewGroup.LayoutParams mParam,topLayoutParam;
    private ProgressBar mProgressbar;
    private Context mContext;
    /**
     * textdisplayY takes the cube view's on-screen Y offset once capture is set up.
     */
    private int b,r,g,lastX,lastY,textdisplayY,brightness,singleFingerCount;
    private float[] mHsb2rgb;
    private double widthRate = 1.8849539999999998;
    private ImageView img,pointView, textPreviewImageview;
    private String INPUT_FILE_PATH,OUTPUT_FILE_PATH;
    private Bitmap snapshotBitmap;
    private int fontCount = 0;
    private AlertDialog alertDialogFavList;
    private ArrayAdapter<String> adapter;
    /**
     * favLists holds font names and typeFaceList the matching typefaces, both filled in one loop,
     * so index i in one matches index i in the other.
     */
    private List<String> favLists = new ArrayList<>();
    private String fileName;
    private SortedSet<RTTypeface> fontList;
    private FontManager mFontManager;
    /**
     * sphereRadius is set to 1524 each time init3DVideo rebuilds the view; screenHeight is read
     * from the display when capture starts.
     */
    private int screenHeight,sphereRadius = 1024;
    private FrameMsgReceiver mReceiver;
    private MediaProjection mMediaProjection;
    private MediaProjectionManager mMediaProjectionManager;
    /**
     * isDealingAlpha keeps adjustAlpha from starting a second worker while one runs; the worker
     * thread clears it once the new bitmap is ready.
     */
    private boolean isNeedUpdateAlpha = false,isDealingAlpha = false;
    private List<RTTypeface> typeFaceList = new ArrayList<>();
    private int outputImageFileType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_three_cube);

        // While requestAcquireScreen is false, images from the reader are dropped; setListener's
        // callback clears it again after letting one frame through.
        requestAcquireScreen = false;

        borderView = findViewById(R.id.Borderview);

        // Keeps the display awake for the whole preview and the mirrored capture.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // While the soft keyboard is up the upload button is hidden; closing the keyboard rebuilds
        // the cube from whatever angle and alpha text was entered.
        SoftKeyBoardListener.setListener(getWindow().getDecorView(), new SoftKeyBoardListener.OnSoftKeyBoardChangeListener() {
            @Override
            public void keyBoardShow(int height) {
                uploadButton.setVisibility(View.INVISIBLE);
            }

            @Override
            public void keyBoardHide(int height) {
                uploadButton.setVisibility(View.VISIBLE);
                init3DVideo();
            }
        });
        recommendTextview = findViewById(R.id.textViewButtonDescription);
        recommendTextview.setText(getString(R.string.recommend));

        normalButton = findViewById(R.id.buttonNormal);
        normalButton.setText(getString(R.string.normalvideo));
        normalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Normal preset: angle 15, alpha 0. Setting the angle seekbar fires its change
                // listener, which copies the value to the text field and updates the preview
                // angle; alpha reaches the texture only in image mode, through adjustAlpha.
                angleSeekbar.setProgress(15);
                alphaSeekbar.setProgress(0);
                angleEdittext.setText("15");
                alphaEdittext.setText("0");
                if(videoPath.length()==0)
                adjustAlpha();
            }
        });



        blackButton = findViewById(R.id.buttonBlackbackground);
        blackButton.setText(getString(R.string.blackvideo));
        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Black-background preset: angle 45, alpha 10, applied the same way as the normal
                // preset.
                angleSeekbar.setProgress(45);
                alphaSeekbar.setProgress(10);
                angleEdittext.setText("45");
                alphaEdittext.setText("10");
                if(videoPath.length()==0)
                adjustAlpha();
            }
        });
        durationTextview= findViewById(R.id.textViewDuration);
        durationEdittext = findViewById(R.id.editTextDuration);
        angleSeekbar = findViewById(R.id.angleSeekbar);
        alphaSeekbar = findViewById(R.id.alpahSeekbar);


        durationTextview.setText(getString(R.string.duration));
        // Image mode keeps this default of 10 seconds; video mode overwrites it with the clip
        // length.
        durationEdittext.setText("10");
        videoPath = getIntent().getStringExtra("videoPath");
        audioFilePath = videoPath;

        // An empty videoPath means image mode; anything else means video mode, where frames come
        // from decoding the clip.
        if (videoPath.length() > 0) {
            // In video mode mBitmap is a blank 800×800 ARGB canvas; rotation and the selected
            // rectangle come from extras, with 90 and 100 used when an extra is absent.
            mBitmap = Bitmap.createBitmap(800,800, Bitmap.Config.ARGB_8888);
            videoRotation = getIntent().getIntExtra("videoRotation",90);
            selectedX = getIntent().getIntExtra("selectedRectX", 100);
            selectedY = getIntent().getIntExtra("selectedRectY", 100);
            selectWidth = getIntent().getIntExtra("selectedRectWidth", 100);
            filename = getIntent().getStringExtra("photo_name");
            try {
                setDecoderParams("", videoPath, 3);
            } catch (IOException e) {
                // A clip that can't be decoded has no frames to show or send.
                finish();
                return;
            }
            // KEY_DURATION is in microseconds, so 10,700,000 µs gives 10.7 s and FPS becomes
            // total frames divided by 10.7.
            float duration = mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000000f;
            FPS = getFrameTotalNum() / duration;
            // Adding 0.5 before the cast rounds to the nearest second, so 10.7 s gives 11 and 10.4
            // s gives 10. The field is then hidden because the clip fixes the length.
            durationEdittext.setText(String.valueOf((int)(duration+0.5)));
            durationEdittext.setVisibility(View.INVISIBLE);
            durationTextview.setVisibility(View.INVISIBLE);
            uploadType = 5;

        } else {
            // Image mode takes the bitmap from an ImageBinder in the extras and passes it through
            // horverImage with (true, false) before any use.
            mBitmap = ((ImageBinder) getIntent().getExtras().getBinder("bitmap")).getBitmap();
            mBitmap = horverImage(mBitmap,true,false);
            filename = getIntent().getStringExtra("photo_name");
            uploadType = 4;
        }

        img = findViewById(R.id.img);
        // Tapping img closes the screen; onActivityResult disables it once capture is granted.
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        topLayout = findViewById(R.id.toplayout);
        glLayout = findViewById(R.id.gl_lay);

        mFontManager = new FontManager();
        fontList = FontManager.getFonts(this);
        // Fonts are taken in the SortedSet's order, so list positions follow the set's ordering.
        Iterator<RTTypeface> it = fontList.iterator();
        favLists.clear();
        while (it.hasNext()) {
            RTTypeface typeface = it.next();
            favLists.add(typeface.getName());
            typeFaceList.add(typeface);
        }

        mContext = this;
        titleTextview = findViewById(R.id.titleTextview);

        previewButton = findViewById(R.id.buttonPreview);
        uploadButton = findViewById(R.id.buttonUpload);
        fontButton = findViewById(R.id.buttonChooseFont);
        pitchAngleTextview = findViewById(R.id.textViewBig);
        alphaTextview = findViewById(R.id.textViewSmall);
        alphaTextview.setVisibility(View.VISIBLE);
        pitchAngleTextview.setVisibility(View.VISIBLE);
        pitchAngleTextview.setText(getString(R.string.pitchangle));
        alphaTextview.setText(getString(R.string.alphalevel));
        angleEdittext = findViewById(R.id.editTextPitch);
        alphaEdittext = findViewById(R.id.editTextAlpha);
        uploadButton.setText(getString(R.string.upload));

        // These initial values are set before the seekbar listeners are attached, so they fire no
        // callbacks and touch no preview before startPreview3D runs.
        alphaEdittext.setText("0");
        angleEdittext.setText("15");
        alphaSeekbar.setProgress(0);
        angleSeekbar.setProgress(15);


        angleEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // An empty angle field is filled with 40 when the angle is confirmed, and an
                    // empty alpha field with 10 when the alpha is confirmed.
                    if (angleEdittext.getText().toString().length() == 0)
                        angleEdittext.setText("40");
                    // The angle text is parsed directly, while the alpha text first passes through
                    // isNumeric. Setting the seekbar fires onProgressChanged only if the value
                    // changes, which writes the text back; returning false leaves the IME action
                    // unconsumed, so default handling still runs.
                    int angle = Integer.valueOf(angleEdittext.getText().toString());
                    angleSeekbar.setProgress(angle);
                }
                return false;
            }
        });

        alphaEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // If triggered by an enter key, this is the event;
                // otherwise, this is null.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (alphaEdittext.getText().toString().length() == 0)
                        alphaEdittext.setText("10");
                    int alpha = Integer.valueOf(isNumeric(alphaEdittext.getText().toString()));
                    alphaSeekbar.setProgress(alpha);
                }
                return false;
            }
        });
        alphaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The text mirrors every step, but the texture is recomputed only when the drag
                // ends, because adjustAlpha rebuilds a 1024×1024 bitmap.
                alphaEdittext.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(videoPath.length()==0)
                adjustAlpha();
            }
        });
        angleSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                angleEdittext.setText(String.valueOf(progress));
                // Unlike alpha, angle changes reach the preview on every step.
                mPreviewSurfaceViewCube.updateAngle(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        startPreview3D();



        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                topLayoutParam = topLayout.getLayoutParams();
                // The pattern accepts 1 to 9 digits only, so "0" passes while "", "-5" or "1.5"
                // are rejected. Nine digits top out at 999,999,999, which fits in an int, so the
                // parse below can't overflow.
                if (!durationEdittext.getText().toString().matches("^[0-9]{1,9}$")) {
                    showMessage(getString(R.string.durationnontempty), getString(R.string.tip));
                    return;
                }
                duration = Integer.valueOf(durationEdittext.getText().toString());
                // Border detection and the all-frames flag are reset, and every setting control
                // stays disabled for the rest of the run.
                isDetectBorder = false;
                isImageAllFramesAdded = false;
                borderView.setVisibility(View.VISIBLE);
                alphaSeekbar.setEnabled(false);
                angleSeekbar.setEnabled(false);
                angleEdittext.setEnabled(false);
                alphaEdittext.setEnabled(false);
                normalButton.setEnabled(false);
                blackButton.setEnabled(false);
                durationEdittext.setEnabled(false);

                // Image mode rebuilds the cube and asks for consent at once. Video mode also sets
                // sendAbort and resets outputFrameCount, then waits 2000 ms before asking. Both
                // branches set sphereRAdius to the display width in pixels.
                if (videoPath.length() == 0) {
                    startRotate = false;
                    init3DVideo();
                    sphereRAdius = getWindowManager().getDefaultDisplay().getWidth();
                    requestRecordScreenPermission();
                }
                else
                {
                    sendAbort = true;
                    startRotate = false;
                    outputFrameCount = 0;
                    init3DVideo();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sphereRAdius = getWindowManager().getDefaultDisplay().getWidth();
                            requestRecordScreenPermission();
                        }
                    },2000);
                }
            }
        });

        // Spins the cube preview while startRotate is set
        final Handler mHandler = new Handler();
        Runnable mRunnable = new Runnable() {
            @Override
            public void run() {
                if(startRotate) {
                    mPreviewSurfaceViewCube.rotate(xAngle, yAngle);
                    yAngle += 3;
                    if (yAngle > 360)
                        yAngle -= 360;
                }
                // The task reposts itself every 83 ms even while not rotating, until the screen is
                // destroyed. At 3 degrees per tick, a full turn takes 120 ticks, about 10 seconds.
                if (!isDestroyed())
                    mHandler.postDelayed(this, 83);
            }
        };
        // The first run is posted with no delay; later runs repost themselves.
        mHandler.postDelayed(mRunnable, 0);
        mReceiver = new FrameMsgReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("cn.com.SendToThreeDTextActivity");
        // Registered as not exported, so only broadcasts from within the app deliver this action.
        ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mMediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        if (videoPath.length() > 0) {
            titleTextview.setText(getString(R.string.video3d));
        } else {
            titleTextview.setText(getString(R.string.image3d));
        }

        // currentColorMode is read here and later passed to mConvertmat.adjustGamma when capture
        // begins.
        currentColorMode = getIntent().getIntExtra("currentColorMode",0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Declining consent closes the screen. Only one of the two checks can match, since they
        // test different result codes.
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_CANCELED) {
            finish();
        }
        if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK) {

            uploadButton.setEnabled(false);
            mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
            img.setEnabled(false);
            // Setup runs on the main thread 3000 ms after consent is granted.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            //使用主线程的Handler发送更新任务
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    durationEdittext.setEnabled(false);

                    // location[1] is the cube view's top in screen coordinates. It is stored as
                    // sphereY and textdisplayY, along with the view's width and height.
                    int[] location = new int[2];
                    mPreviewSurfaceViewCube.getLocationOnScreen(location);
                    sphereWidth = mPreviewSurfaceViewCube.getWidth();
                    sphereHeight = mPreviewSurfaceViewCube.getHeight();
                    screenHeight = getWindowManager().getDefaultDisplay().getHeight();
                    sphereY = location[1];
                    textdisplayY = sphereY;
                    recordCount = 0;
                    // Rotation stops and both angles return to 0, and the cube is drawn once in
                    // that pose before capture starts.
                    startRotate = false;
                    xAngle = 0;
                    yAngle = 0;
                    mPreviewSurfaceViewCube.rotate(xAngle, yAngle);
                    uploadButton.setEnabled(false);

                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The reader matches the display size in pixels, uses RGBA_8888 and holds at
                    // most 3 images at once. The virtual display mirrors the screen into its
                    // surface at the device density. setListener dereferences mImageReader, so it
                    // must come after this line.
                    mImageReader = ImageReader.newInstance(getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), PixelFormat.RGBA_8888, 3);
                    mMediaProjection.createVirtualDisplay("shot_image", getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), metrics.densityDpi,
                            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
                    setListener();
                    // The converter is set up for Device_Models and the colour mode, then the send
                    // and store counters and the upload buffer are cleared before the socket
                    // opens.
                    mConvertmat.Set_Device_Config(Device_Models);
                    mConvertmat.adjustGamma(currentColorMode);
                    frameSend = 0;
                    frameStored = 0;
                    isSendFileData = true;
                    uploadDataArray.clear();
                    initSocket();
                }
            },3000);



        }
    }
    /**
     * Request code matched in onActivityResult to recognise the capture-consent result.
     */
    private static final int REQUEST_MEDIA_PROJECTION = 10086;

    /**
     * The thread is created on the first call and reused. Only setListener calls this, so the
     * "catwindow" thread starts when capture is first set up and lives until onDestroy quits its
     * looper.
     */
    private Handler getBackgroundHandler() {
        if (backgroundHandler == null) {
            HandlerThread backgroundThread = new HandlerThread("catwindow", Process.THREAD_PRIORITY_BACKGROUND);
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
        return backgroundHandler;
    }


    Handler backgroundHandler;
    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate, which a clip that can't be decoded skips.
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        // The capture ends with the screen.
        if (mMediaProjection != null)
            mMediaProjection.stop();
        // The reader is closed, and quitSafely lets messages already due run while dropping later
        // ones.
        if (mImageReader != null)
            mImageReader.close();
        if (backgroundHandler != null)
            backgroundHandler.getLooper().quitSafely();
        super.onDestroy();
    }

    /**
     * Rebuilds the cube preview from scratch. It removes the old view, derives a texture from
     * mBitmap with the current alpha text through getImageToChange, scales it to 1024×1024 and
     * creates a new MyCubeSurfaceView with that texture and 255, 255, 255. It then applies the
     * pitch angle from the text field. Both values are read from the text fields through
     * isNumeric, not from the seekbars.
     */
    @Override
    public void init3DVideo() {
        glLayout.removeAllViews();
        sphereRadius = 1524;
        Bitmap newbitmap = null;
            int value = Integer.valueOf(isNumeric(alphaEdittext.getText().toString()));
                newbitmap = getImageToChange(mBitmap,value);
                newbitmap = zoomImg(newbitmap, 1024, 1024);


        if (mPreviewSurfaceViewCube != null) {
            // The old view was already removed from glLayout above; only the reference is dropped
            // here.
            mPreviewSurfaceViewCube = null;
        }
        mPreviewSurfaceViewCube = new MyCubeSurfaceView(mContext, null, newbitmap, 255, 255, 255);
        int pitchangle = Integer.valueOf(isNumeric(angleEdittext.getText().toString()));
        mPreviewSurfaceViewCube.updateAngle(pitchangle);

        glLayout.addView(mPreviewSurfaceViewCube);

        ViewTreeObserver vto = mPreviewSurfaceViewCube.getViewTreeObserver();

        // The listener stays attached to this view and updates mParam on every layout pass, not
        // just the first.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mParam = mPreviewSurfaceViewCube.getLayoutParams();
            }
        });

    }

    /**
     * Callbacks arrive on the background handler's thread, but each image's work then runs on a
     * fresh thread of its own.
     */
    private void setListener() {
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each image spawns its own thread, and the flag is tested and cleared under
                        // one lock before handing over, so one request lets only one frame reach
                        // onFrameDataArrival while later images are ignored.
                        synchronized (ThreedCubeActivity.this) {
                            if (!requestAcquireScreen)
                                return;
                            requestAcquireScreen = false;
                        }
                        onFrameDataArrival(reader);
                    }
                }).start();

            }
        }, getBackgroundHandler());
    }
    /**
     * The listener is detached from any existing reader, so an earlier reader stops forwarding
     * frames while new consent is pending. The result returns to onActivityResult under
     * REQUEST_MEDIA_PROJECTION.
     */
    private void requestRecordScreenPermission() {
        if(mImageReader != null)
        mImageReader.setOnImageAvailableListener(null,null);

        Intent captureIntent = ((MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();

        startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
    }

    /**
     * Recomputes the cube texture for the current alpha off the UI thread. The listed controls
     * stay disabled until the new texture is applied. A call made while one is already running
     * returns at once. Callers invoke it only when videoPath is empty.
     */
    private void adjustAlpha()
    {
        if(isDealingAlpha)
            return;
        normalButton.setEnabled(false);
        blackButton.setEnabled(false);
        uploadButton.setEnabled(false);
        alphaEdittext.setEnabled(false);
        alphaSeekbar.setEnabled(false);

        isDealingAlpha = true;
        if(videoPath.length() == 0) {
            Thread adjustAlphaThread = new Thread(new Runnable() {
                @Override
                public void run() {
                   // Each run starts from the unchanged mBitmap, not the previous result, so
                   // repeated alpha changes don't compound.
                   final Bitmap bitmap = getImageToChange(mBitmap, alphaSeekbar.getProgress());
                    final Bitmap alphaImage = zoomImg(bitmap, 1024, 1024);
                    isDealingAlpha = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The texture update and the re-enabling of controls run on the UI
                            // thread through runOnUiThread.
                            mPreviewSurfaceViewCube.updateTexture(alphaImage);
                            normalButton.setEnabled(true);
                            blackButton.setEnabled(true);
                            uploadButton.setEnabled(true);
                            alphaEdittext.setEnabled(true);
                            alphaSeekbar.setEnabled(true);
                        }
                    });

                }
            });
            adjustAlphaThread.start();
        }
    }

    /**
     * Receives the app's "cn.com.SendToThreeDTextActivity" broadcasts and maps the TYPE extra onto
     * shared flags or the audio step. It runs on the main thread.
     */
    private class FrameMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String type = intent.getStringExtra("TYPE");


                // Each type is tested in its own if, and unrecognised types change nothing.
                if (type.equals("commandSocketConnected")) {
                    isCommandSocketConnected = true;
                }
                if (type.equals("commandSocketDisconnected")) {
                    isCommandSocketConnected = false;
                }



                if (type.equals("drawopenglvideoframecomplete")) {
                    openGlImageReady = true;
                }
                if (type.equals("finishwriteaudiofile")) {
                    try {
                        // An IOException from writeMp3 is rethrown unchecked, so it propagates out
                        // of onReceive instead of being swallowed.
                        writeMp3();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }


}
