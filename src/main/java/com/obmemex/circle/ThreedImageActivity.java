/*
 * Shows a still image or a video clip wrapped round a rotating cylinder preview, lets the user set
 * a pitch angle and an alpha level, then records the screen and hands each captured frame on for
 * upload. onCreate reads the intent (an empty videoPath means image mode), wires the controls,
 * starts a rotation tick on the main looper, registers a broadcast receiver and calls
 * startPreview3D. The upload button checks the duration, freezes the controls and asks for screen
 * capture. onActivityResult then mirrors the display into an ImageReader, attaches setListener,
 * resets the send counters and calls initSocket. Most of the shared state (videoPath, mBitmap,
 * startRotate, xAngle, yAngle, mImageReader) is inherited from BaseTransferActivity, and onDestroy
 * releases the receiver, projection, reader and background looper.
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
import android.util.Log;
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
import com.obmemex.circle.Utily.opengl.CylinderSurfaceView;
import com.shehuan.niv.NiceImageView;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Fields such as videoPath, mBitmap, mImageReader, mPreviewSurfaceViewCylinder, startRotate,
 * xAngle and yAngle are not declared here, so they come from BaseTransferActivity and are shared
 * with its methods.
 */
public class ThreedImageActivity extends BaseTransferActivity {

	private Button normalButton;
	private Button blackButton;
	private ConstraintLayout topLayout;
	private ImageView textPreviewImageview;
	private NiceImageView circleBitmap;
	private TextView recommendTextview;

	private ViewGroup.LayoutParams mParam;
	private LinearLayout glLayout;

	private FrameMsgReceiver mReceiver;
	private Context mContext;
	private TextView contentTextView;
	private TextView fontTextview;
	private ArrayAdapter<String> adapter;
	private List<String> favLists = new ArrayList<String>();
	private ImageView pointView;
	private AlertDialog alertDialogFavList;
	private EditText fontTextLabel;

	private float[] mHsb2rgb;
	private List<RTTypeface> typeFaceList = new ArrayList<RTTypeface>();
	private SortedSet<RTTypeface> fontList;
	private FontManager mFontManager;

	private int fontCount = 0;
	private double widthRate = 1.8849539999999998;
	private Button uploadButton;
	private Button previewButton;
	private Button fontButton;
	/**
	 * Request code passed to startActivityForResult for the capture prompt and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_MEDIA_PROJECTION = 10086;

	/**
	 * Raised to 1524 by init3DVideo. This is a separate field from the inherited sphereRAdius,
	 * which the upload path sets to the screen width.
	 */
	private int sphereRadius = 1024;

	private String fileName;
	private TextView pitchAngleTextview;
	private TextView alphaTextview;
	private TextView durationTextview;
	private EditText durationEdittext;
	private boolean isReadyUploadVideoFrame = false;
	private ProgressBar mProgressbar;
	private FileChannel fc_out;

	/**
	 * adjustAlpha sets this while a worker thread rebuilds the texture, and returns early if it is
	 * already set, so only one rebuild runs at a time.
	 */
	private boolean isNeedUpdateAlpha = false;
	private boolean isDealingAlpha = false;

	private ImageView img;
	private boolean isCoverFace = false;

	private int coverFaceY = 0;
	private int coverFaceHeight = 0;
	private ExecutorService executorPools = Executors.newCachedThreadPool();
	private Bitmap videoFrameBitmap;
	private Bitmap snapshotBitmap;
	private SeekBar angleSeekbar;
	private SeekBar alphaSeekbar;

	private int r,g,b;
	private int brightness;
	private int singleFingerCount;
	private Pattern FilePattern = Pattern.compile("[\\\\/:*?\"<>|]");

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_three_image);

		requestAcquireScreen = false;

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
							 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		borderView = findViewById(R.id.Borderview);
		// While the keyboard is up, the upload button is hidden. When it closes, init3DVideo
		// rebuilds the preview from the current angle and alpha text, so typed values take effect
		// even without pressing Done.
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

				// Normal preset: angle 34, alpha 0. setProgress fires onProgressChanged, which
				// already writes the fields and applies the angle. Only image mode re-renders the
				// texture, because video mode reads alpha only in init3DVideo.
				angleSeekbar.setProgress(34);
				alphaSeekbar.setProgress(0);
				angleEdittext.setText("34");
				alphaEdittext.setText("0");

				if(videoPath.length() == 0){
					adjustAlpha();
				}
			}
		});
		 blackButton = findViewById(R.id.buttonBlackbackground);
		blackButton.setText(getString(R.string.blackvideo));
		blackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Black-background preset: angle 55, alpha 10, applied the same way as the normal
				// preset.
				angleSeekbar.setProgress(55);
				alphaSeekbar.setProgress(10);
				angleEdittext.setText("55");
				alphaEdittext.setText("10");

				if(videoPath.length() == 0){
					adjustAlpha();
				}
			}
		});

		durationTextview = findViewById(R.id.textViewDuration);
		durationEdittext = findViewById(R.id.editTextDuration);
		angleSeekbar = findViewById(R.id.angleSeekbar);
		alphaSeekbar = findViewById(R.id.alpahSeekbar);

		durationTextview.setText(getString(R.string.duration));
		// Default of 10 seconds for image mode. Video mode overwrites it with the clip's rounded
		// length.
		durationEdittext.setText("10");



		// An empty string selects image mode. Every later videoPath.length() check chooses between
		// the two paths on this value.
		videoPath = getIntent().getStringExtra("videoPath");
		audioFilePath = videoPath;
		if(videoPath.length() > 0){
			// In video mode mBitmap is a blank 800×800 ARGB canvas rather than a picture from the
			// intent.
			mBitmap = Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888);

			// Crop rectangle and rotation of the clip, with defaults of 90 and 100 when the extras
			// are absent.
			videoRotation = getIntent().getIntExtra("videoRotation",90);
			selectedX = getIntent().getIntExtra("selectedRectX",100);
			selectedY = getIntent().getIntExtra("selectedRectY",100);
			selectWidth = getIntent().getIntExtra("selectedRectWidth",100);
			filename = getIntent().getStringExtra("photo_name");

			try {
				setDecoderParams("",videoPath, 3);
			} catch (IOException e) {
				// A clip that can't be decoded has no frames to show or send.
				finish();
				return;
			}

			// The duration in seconds, with its fraction. For example, 12,700,000 µs gives 12.7.
			float durationSeconds = mediaFormat.getLong(MediaFormat.KEY_DURATION)/1000000f;

			// Frames per second from the frame count and seconds. For example, 300 frames over
			// 10 s gives 30.
			FPS = getFrameTotalNum() / durationSeconds;

			// Rounds to the nearest second: 12.7 + 0.5 = 13.2 gives 13, while 12.4 + 0.5 = 12.9
			// gives 12.
			durationEdittext.setText(String.valueOf((int)(durationSeconds+0.5)));

			// The clip fixes the duration, so the field is hidden and only serves as the value the
			// upload check reads.
			durationEdittext.setVisibility(View.INVISIBLE);
			durationTextview.setVisibility(View.INVISIBLE);
			uploadType = 3;
		}
		else{
			// Image mode takes the bitmap from an ImageBinder in the extras and then passes it
			// through horverImage before any use.
			mBitmap = ((ImageBinder) getIntent().getExtras().getBinder("bitmap")).getBitmap();//获取我们需要设置的bitmap
			mBitmap = horverImage(mBitmap,true,false);
			filename = getIntent().getStringExtra("photo_name");
			uploadType = 2;
		}

		img = findViewById(R.id.img);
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
		favLists.clear();


		// Walks the sorted font set once, so favLists and typeFaceList hold the same font at the
		// same index.
		for (Iterator<RTTypeface> it =fontList.iterator(); it.hasNext(); ) {
			RTTypeface fontInfo = it.next();


			favLists.add(fontInfo.getName());
			typeFaceList.add(fontInfo);
		}


		// Kept for init3DVideo, which builds the cylinder view with this context.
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
		// Start values match the normal preset. No seek bar listener is attached yet, so these
		// calls trigger nothing else.
		alphaEdittext.setText("0");
		angleEdittext.setText("34");
		alphaSeekbar.setProgress(0);
		angleSeekbar.setProgress(34);

		angleEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{

					// An empty angle field is filled with "40" here, and an empty alpha field with
					// "10" in the alpha editor below.
					if(angleEdittext.getText().toString().length() == 0){
						angleEdittext.setText("40");
					}

					// The parsed value goes to the seek bar, whose change listener then writes it
					// back to the field and updates the preview angle.
					int angle = Integer.valueOf(angleEdittext.getText().toString());

					angleSeekbar.setProgress(angle);
				}
				return false;
			}
		});

		alphaEdittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{

					// Whatever the field holds goes through isNumeric before parsing, as
					// init3DVideo does with the alpha text.
					if(alphaEdittext.getText().toString().length() == 0){
						alphaEdittext.setText("10");
					}

					int alphaLevel = Integer.valueOf(isNumeric(alphaEdittext.getText().toString()));

					alphaSeekbar.setProgress(alphaLevel);
				}
				return false;
			}
		});

		alphaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Keeps the text field in step with the bar on every change, including changes
				// made in code.
				alphaEdittext.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				// The texture is rebuilt only when the finger lifts, not on each step, since each
				// rebuild processes the whole bitmap on a worker thread.
				if(videoPath.length() == 0){
					adjustAlpha();
				}
			}
		});

		angleSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				angleEdittext.setText(String.valueOf(progress));
				// Unlike alpha, the angle reaches the preview live on every progress change.
				mPreviewSurfaceViewCylinder.updateAngle(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});


		uploadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				topLayoutParam = topLayout.getLayoutParams();


				// The duration field must hold an integer; anything else is asked again.
				if (!durationEdittext.getText().toString().matches("^[0-9]{1,9}$")) {
					showMessage(getString(R.string.durationnontempty), getString(R.string.tip));
					return;
				}
				// The 1–9 digit pattern keeps this parse in int range: the largest accepted value,
				// 999,999,999, is below 2,147,483,647.
				duration = Integer.valueOf(durationEdittext.getText().toString());


				isDetectBorder = false;

				borderView.setVisibility(View.VISIBLE);

				// Every control that changes angle, alpha or duration is frozen, so the preview
				// cannot change while the screen is being recorded.
				alphaSeekbar.setEnabled(false);
				angleSeekbar.setEnabled(false);
				angleEdittext.setEnabled(false);
				alphaEdittext.setEnabled(false);


				normalButton.setEnabled(false);
				blackButton.setEnabled(false);

				durationEdittext.setEnabled(false);

				// Image mode rebuilds the preview and asks for capture at once. sphereRAdius
				// becomes the display width, for example 1080 on a 1080-pixel-wide screen.
				if(videoPath.length() == 0){
					startRotate = false;
					init3DVideo();

					sphereRAdius = (getWindowManager().getDefaultDisplay().getWidth());

					requestRecordScreenPermission();
				}
				else{
					// Video mode sets sendAbort, stops rotation and zeroes outputFrameCount, then
					// waits 2000 ms on the main looper before asking for capture.
					sendAbort = true;
					startRotate = false;

					outputFrameCount = 0;

					Handler mainHandler = new Handler(Looper.getMainLooper());

					mainHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							sphereRAdius = (getWindowManager().getDefaultDisplay().getWidth());

							requestRecordScreenPermission();
						}
					},2000);

				}
			}
		});


		// The Handler is created on the UI thread, so rotate runs there. yAngle wraps past 360:
		// 360 + 3 = 363 becomes 3.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (startRotate) {
					mPreviewSurfaceViewCylinder.rotate(xAngle, yAngle);
					yAngle += 3f;
					if (yAngle > 360) {
						yAngle = yAngle - 360;
					}
				}
				// The handler reposts itself every 83 ms and adds 3 degrees per tick. That is
				// about 36 degrees per second, or one full turn in 120 ticks (about 10 s). It
				// keeps ticking while startRotate is false, it just does not move, and stops
				// with the screen.
				if (!isDestroyed())
					handler.postDelayed(this, 83);//每83毫秒旋转3度
			}
		}, 0);

		mReceiver = new FrameMsgReceiver();
		IntentFilter intentFilter = new IntentFilter();				//新建Intent filter
		intentFilter.addAction("cn.com.SendToThreeDTextActivity");
		// Not exported, so only broadcasts from this app with this action reach FrameMsgReceiver.
		ContextCompat.registerReceiver(this, mReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


		mMediaProjectionManager = (MediaProjectionManager) this.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

		if(videoPath.length() > 0 ){
			titleTextview.setText(getString(R.string.video3d));
		}
		else{
			titleTextview.setText(getString(R.string.image3d));
		}

		// Colour mode from the intent, default 0, later passed to mConvertmat.adjustGamma when
		// capture starts.
		currentColorMode = getIntent().getIntExtra("currentColorMode",0);


		startPreview3D();

	}

	private MediaProjectionManager mMediaProjectionManager;


	/**
	 * Created in onActivityResult from the granted capture result and stopped in onDestroy.
	 */
	private MediaProjection mMediaProjection;

	private ViewGroup.LayoutParams topLayoutParam;
	private int lastX;
	private int lastY;
	private int screenHeight;
	private int textdisplayY;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,
							   resultCode, data);

		// Declining screen capture closes the activity instead of leaving the controls disabled.
		if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_CANCELED) {
			finish();
		}

		// Only then is the projection created and capture set up, after a 3000 ms delay on the
		// main looper.
		if (requestCode == REQUEST_MEDIA_PROJECTION && resultCode == RESULT_OK) {

			// The upload button stays disabled from here on; a new upload needs a new screen.
			uploadButton.setEnabled(false);

			mMediaProjection = mMediaProjectionManager.getMediaProjection(resultCode, data);
			img.setEnabled(false);

			Handler mHandler = new Handler(Looper.getMainLooper());

			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {

					durationEdittext.setEnabled(false);

					// The preview's current on-screen top and size are stored in inherited fields
					// just before capture begins.
					int location[] = new int[2];

					mPreviewSurfaceViewCylinder.getLocationOnScreen(location);

					sphereWidth = mPreviewSurfaceViewCylinder.getWidth();

					sphereHeight = mPreviewSurfaceViewCylinder.getHeight();
					screenHeight = getWindowManager().getDefaultDisplay().getHeight();
					sphereY = location[1];

					textdisplayY = location[1];

					recordCount = 0;

					// Rotation is reset to 0,0 and drawn once, and startRotate is cleared so the
					// main-looper tick leaves the angle alone.
					xAngle = 0;
					yAngle = 0;
					mPreviewSurfaceViewCylinder.rotate(xAngle, yAngle);

					uploadButton.setEnabled(false);

					startRotate = false;

					DisplayMetrics metric = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(metric);


					// The reader matches the full display size in RGBA_8888 and holds up to 3
					// images. The virtual display mirrors the screen into its surface.
					mImageReader = ImageReader.newInstance(
						getWindowManager().getDefaultDisplay().getWidth(),
						getWindowManager().getDefaultDisplay().getHeight(),
						PixelFormat.RGBA_8888, 3);
					mMediaProjection.createVirtualDisplay("shot_image",
						getWindowManager().getDefaultDisplay().getWidth(), getWindowManager().getDefaultDisplay().getHeight(), metric.densityDpi,
						DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
						mImageReader.getSurface(), null, null);

					// should get data before readFrame
					setListener();
					// The converter gets the device configuration and a gamma for currentColorMode
					// before any frame arrives.
					mConvertmat.Set_Device_Config(Device_Models);
					mConvertmat.adjustGamma(currentColorMode);

					// Counters and the pending upload list are cleared, so frames from an earlier
					// attempt are not mixed in.
					frameSend = 0;
					frameStored = 0;
					isSendFileData = true;
					uploadDataArray.clear();
					initSocket();

				}
			}, 3000);

		}
	}

	/**
	 * Created lazily by getBackgroundHandler and its looper quit in onDestroy.
	 */
	Handler backgroundHandler;

	/**
	 * Builds a background-priority HandlerThread on first use; later calls return the same
	 * handler.
	 */
	private Handler getBackgroundHandler()
	{

		if (backgroundHandler == null)
		{
			HandlerThread thread = new HandlerThread("catwindow",
				Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
			backgroundHandler = new Handler(thread.getLooper());
		}


		return backgroundHandler;
	}

	@Override
	public void onDestroy() {
		// Must pair with the registerReceiver call in onCreate, which a clip that can't be
		// decoded skips.
		if (mReceiver != null)
			unregisterReceiver(mReceiver);
		// The capture ends with the screen.
		if (mMediaProjection != null)
			mMediaProjection.stop();
		if (mImageReader != null)
			mImageReader.close();
		if (backgroundHandler != null)
			backgroundHandler.getLooper().quitSafely();

		super.onDestroy();
	}

	/**
	 * Each TYPE value is checked on its own: socket state updates isCommandSocketConnected, a
	 * finished OpenGL frame sets openGlImageReady, and a finished audio file runs writeMp3, whose
	 * IOException is rethrown unchecked.
	 */
	private class FrameMsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				String type  = intent.getStringExtra("TYPE");

				if(type.equals("commandSocketConnected")){
					isCommandSocketConnected = true;

				}

				if(type.equals("commandSocketDisconnected")){
					isCommandSocketConnected = false;
				}

				if(type.equals("drawopenglvideoframecomplete")){
					openGlImageReady = true;
				}

				if(type.equals("finishwriteaudiofile")){
					try {
						writeMp3();
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}

	@Override
	public void init3DVideo() {

		Log.e("Threeimage","init 3d");
		// Removing the old views first keeps exactly one preview in glLayout after each rebuild.
		glLayout.removeAllViews();

		sphereRadius = 1524;

		// Empty or non-numeric alpha text counts as 0.
		int alphaLevel = Integer.valueOf(isNumeric(alphaEdittext.getText().toString()));

		Bitmap imgNeedShow = getImageToChange(mBitmap, alphaLevel);

		Bitmap alphaBitmap = zoomImg(imgNeedShow, 1024, 1024);



		if(mPreviewSurfaceViewCylinder!= null){
			mPreviewSurfaceViewCylinder = null;
		}
		mPreviewSurfaceViewCylinder = new CylinderSurfaceView(mContext, null, alphaBitmap, 255,
			255, 255);

		int angle = Integer.valueOf(isNumeric(angleEdittext.getText().toString()));
		mPreviewSurfaceViewCylinder.updateAngle(angle);
		glLayout.addView(mPreviewSurfaceViewCylinder);

		// The listener is never removed, so mParam is refreshed on every layout pass of the new
		// view.
		mPreviewSurfaceViewCylinder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mParam = mPreviewSurfaceViewCylinder.getLayoutParams();
			}
		});

	}

	/**
	 * ImageReader callbacks arrive on the background handler thread. Each one starts a new thread
	 * for onFrameDataArrival, so several frames can be handled at the same time.
	 */
	private void setListener(){
		mImageReader.setOnImageAvailableListener(  new ImageReader.OnImageAvailableListener() {
			@Override
			public void onImageAvailable(ImageReader reader) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						onFrameDataArrival(reader);
					}
				}).start();

			}

		},getBackgroundHandler());
	}



	private void requestRecordScreenPermission(){

		// Detaching the previous reader's listener stops its frames reaching onFrameDataArrival
		// while the new capture is prompted for.
		if(mImageReader != null){
			mImageReader.setOnImageAvailableListener(null,null);
		}


		Intent captureIntent = ((MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();

		// The user's answer returns through onActivityResult with REQUEST_MEDIA_PROJECTION.
		startActivityForResult(captureIntent, REQUEST_MEDIA_PROJECTION);
	}


	/**
	 * In image mode the alpha level is applied to the image off the UI thread, and the controls
	 * disabled here are re-enabled once the new texture is set.
	 */
	private void adjustAlpha(){
		if(isDealingAlpha){
			return;
		}
		normalButton.setEnabled(false);
		blackButton.setEnabled(false);
		uploadButton.setEnabled(false);
		alphaEdittext.setEnabled(false);
		alphaSeekbar.setEnabled(false);
		isDealingAlpha = true;

		if(videoPath.length() == 0){
			new Thread(new Runnable() {
				@Override
				public void run() {
					// The level is read from the seek bar, not the text field, so the bar is the
					// value that counts here.
					Bitmap imgNeedShow = getImageToChange(mBitmap, alphaSeekbar.getProgress());

					final Bitmap alphaBitmap	 = zoomImg(imgNeedShow, 1024, 1024);

					// Cleared on the worker thread before the UI update is posted, so the next
					// adjustAlpha call is accepted from this point.
					isDealingAlpha = false;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// The texture swap and the control changes run on the UI thread, where
							// the views live.
							mPreviewSurfaceViewCylinder.updateTexture(alphaBitmap);

							normalButton.setEnabled(true);
							blackButton.setEnabled(true);
							uploadButton.setEnabled(true);
							alphaEdittext.setEnabled(true);
							alphaSeekbar.setEnabled(true);
						}
					});

				}
			}).start();
		}

	}



}
