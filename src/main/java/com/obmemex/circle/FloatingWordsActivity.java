/*
 * Lets the user style a line of text (size, move speed, letter spacing, bold, direction, and a
 * colour picked by dragging on a circular wheel) and previews it scrolling sideways across a
 * square bitmap. A Handler-posted runnable redraws the preview after a delay of 1000 / deviceFps
 * ms. Each redraw calls drawText2Bitmap, which reads the shared style fields and advances the
 * persistent positionX. Seekbars, hidden EditTexts and the gesture listener write those same
 * fields, and hsb2rgb turns a drag angle into r, g and b. The next button opens a one-item
 * PictureSelector gallery for images or videos, chosen by the uploadType extra, then sends the
 * chosen path and every style value to uploadFloatingwordsActivity and finishes.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obmemex.circle.Utily.AngleUtil;
import com.obmemex.circle.Utily.BaseActivity;
import com.obmemex.circle.Utily.ConvertMat;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPreviewInterceptListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.GlideEngine;
import com.shehuan.niv.NiceImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FloatingWordsActivity extends BaseActivity {
    private NiceImageView circleBitmap;
    private InputMethodManager mInputMethodManager;
    private AlertDialog alertDialog = null;
    private String originalPassword;
    private TextView boldTextview;
    private TextView reverseTextview;
    private ImageView contentImageview;
    private Button nextButton;
    private Handler mHandler;
    private EditText contentEditText;
    private SeekBar letterSpacingSeekbar;
    private SeekBar textSizeSeekbar;
    private SeekBar movespeedSeekbar;
    private TextView sizeTextview;
    private TextView speedTextview;
    private TextView spacingTextview;
    private EditText editTextMoveSpeed;
    private EditText editTextSpacing;
    private EditText etFontSize;
    private File[] fontFiles;
    /**
     * Frame rate that paces the preview runnable: the delay is 1000 / deviceFps ms, so 60 gives
     * (int) 16.67 = 16 ms between frames.
     */
    private float deviceFps;
    private GestureDetector mGestureDetector;

    //字体大小
    private int textSize = 20;
    //移动速度，每帧移动屏幕宽度的百分比
    private int moveSpeed = 2;
    //字符间距
    private float letterSpace = 0.01f;
    //字体颜色
    private int r = 255, g = 255, b = 255;

    /**
     * Last drag point seen by onScroll, in coordinates of the colour wheel view.
     */
    private int lastX, lastY;
    /**
     * Last hue conversion result; r, g and b are truncated copies of its three entries.
     */
    private float[] mHsb2rgb;
    /**
     * Display width in pixels, read once in onCreate; it is both the side length of the square
     * preview bitmap and the right-hand wrap limit for the scrolling text.
     */
    private int screenWidth;
    
         //1-从左到右，-1-从右到左
    private int moveDirection = -1;
    private TextView leftButton;
    private TextView rightButton;
    private boolean isTextBold=false;

    //current file name
    private int currentFontFileIndex=0;
    private List<String> filenameList=new ArrayList<String>();
    private EditText editTextFilename;
    private Runnable rRunnable;
    private ImageButton decreaseBrightButton;
    private ImageButton increaseBrightButton;
    private TextView textViewBrightness;
    private int brightness;
    private TextView textViewParam;

    /**
     * Lets the first drawn frame place the text just off-screen on the side it enters from. It is
     * set once and never cleared, so a later direction change keeps moving from the current
     * positionX.
     */
    private boolean isStartPositionInitialed=false;
    private String contentText;
    private ImageView img;
    private Button chooseLanguageButton;
    private ImageButton counterClockwiseRotateButton;
    private ImageButton clockwiseRotateButton;
    private TextView buttonWifiSetting;
    private TextView buttonDuration;
    private ImageButton exitButton;
    private TextView deviceManageTextview;
    private Button wifiSettingButton;
    private int uploadType;
    private Button formatButton;
    private Button clearDiskButton;
    private TextView regularTextview;
    private TextView textViewRotation;
    private EditText editTextColorHex;
    private ImageView pointView;
    /**
     * Horizontal drawing start of the text in bitmap pixels, kept across frames; the initial -1 is
     * replaced on the first frame.
     */
    private int positionX=-1;
    private int positionY=0;
    private int xIncrement=1;

    /**
     * Counts single-pointer touch events on the colour wheel; it goes back to 0 only when an event
     * with more than one pointer arrives.
     */
    private int singleFingerCount=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_floatwords);

        spacingTextview = findViewById(R.id.textViewSmall);
        speedTextview = findViewById(R.id.textViewSmall2);
        boldTextview = findViewById(R.id.textViewBold);
        reverseTextview = findViewById(R.id.textViewMoveRight);
        sizeTextview = findViewById(R.id.textViewBig);
        sizeTextview.setText(getString(R.string.floatingworsfontsize));
        reverseTextview.setText(getString(R.string.floatingworsreverse));
        boldTextview.setText(getString(R.string.floatingworsbold));
        speedTextview.setText(getString(R.string.floatingworsmovespeed));
        spacingTextview.setText(getString(R.string.floatingworsspaceing));

        // listFiles returns null when the directory cannot be read, and both the loop below and
        // the font lookup in drawText2Bitmap need a non-null array. filenameList keeps the same
        // order as fontFiles, which is the order fontIndex refers to.
        fontFiles = new File("/system/fonts").listFiles();
        deviceFps = new ConvertMat().Get_Current_FPS();

        //记录系统字体文件名
        for (int i = 0; i < fontFiles.length; i++) {
            // Names are added in fontFiles order, so filenameList.get(i) names the same file as
            // fontFiles[i].
            filenameList.add(fontFiles[i].getName());
        }

        // White background with black text marks bold as off; the end of onCreate switches to the
        // teal look and sets isTextBold true, so the preview starts bold.
        boldTextview = findViewById(R.id.textViewBold);
        boldTextview.setBackgroundColor(getResources().getColor(R.color.white));
        boldTextview.setTextColor(getResources().getColor(R.color.black));
        boldTextview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped first and the branches only repaint to match: teal_700 with
                // white text for on, white with black text for off. The assignments inside each
                // branch leave the flipped value as it is.
                isTextBold=!isTextBold;
                
                if(isTextBold)
                {
                    boldTextview.setBackgroundColor(getResources().getColor(R.color.teal_700));
                    boldTextview.setTextColor(getResources().getColor(R.color.white));
                    isTextBold=true;
                  }
               else
                {
                    boldTextview.setBackgroundColor(getResources().getColor(R.color.white));
                    boldTextview.setTextColor(getResources().getColor(R.color.black));
                    isTextBold=false;
                }
            }
        });

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        contentImageview=findViewById(R.id.textViewFloating);


        // Same view id as reverseTextview, so a tap on the reverse label flips moveDirection
        // between 1 (left to right) and -1 (right to left). The next frame moves from wherever
        // positionX already is.
        rightButton = findViewById(R.id.textViewMoveRight);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(moveDirection==1) moveDirection=-1;
                else
                    moveDirection=1;
            }
        });


        nextButton = findViewById(R.id.buttonUpload);

        contentEditText=findViewById(R.id.editTextContent);
        // Starts from the layout's initial text; after that the watcher below keeps it current,
        // and each preview frame reads it.
        contentText=contentEditText.getText().toString();
        movespeedSeekbar=findViewById(R.id.movespeedSeekbar);
        letterSpacingSeekbar=findViewById(R.id.letterSpacingSeekbar);
        editTextMoveSpeed=findViewById(R.id.editTextMoveSpeed);
        //使用这个文本框显示移动速度
        editTextMoveSpeed.setVisibility(View.INVISIBLE);
        editTextMoveSpeed.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                final String newstr = editable.toString();
                moveSpeed=Integer.valueOf(newstr);
                // setProgress from code reaches the seekbar listener with fromUser false, so it
                // does not write the text back and the seekbar, text, seekbar round trip stops
                // after one pass.
                movespeedSeekbar.setProgress(moveSpeed);
            }
        });

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each keystroke replaces contentText; the next scheduled frame draws the new text
                // without any explicit redraw.
                contentText = editable.toString();
            }
        });

        //使用这个文本来显示字体大小
        etFontSize=findViewById(R.id.etFontSize);
        // Same two-way link as the move speed field: user seekbar changes are written here and
        // parsed back into textSize.
        etFontSize.setVisibility(View.INVISIBLE);
        etFontSize.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                String newstr = s.toString();
                textSize = Integer.valueOf(newstr);

                // Like the speed field, this programmatic progress change arrives with fromUser
                // false, so the text is not rewritten.
                textSizeSeekbar.setProgress(textSize);
            }
        });

        editTextSpacing=findViewById(R.id.editTextSpaceing);
        // This field only receives the spacing value from the seekbar; its watcher does nothing,
        // so spacing flows one way.
        editTextSpacing.setVisibility(View.INVISIBLE);
        editTextSpacing.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Missing extra defaults to 0, which picks the image gallery; any other value picks the
        // video gallery.
        uploadType=this.getIntent().getIntExtra("uploadType",0);
        nextButton.setText(getString(R.string.next));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (uploadType == 0)  //上传图片
                {
                    choosePhoto();
                }
                else  //上传视频
                {
                    chooseVideo();
                }

            }
        });

        img = findViewById(R.id.img);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing here also stops the preview loop, through the removeCallbacks call in
                // onDestroy.
                finish();
            }
        });

        // Width in pixels of the default display at creation time; it is not re-read later.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        mHandler = new Handler();
        rRunnable = new Runnable() {
            @Override
            public void run() {
                // A new blank square bitmap each frame; drawText2Bitmap draws on a mutable copy,
                // so nothing carries over between frames except positionX.
                Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenWidth, Bitmap.Config.ARGB_8888);
               Bitmap modifiedBitmap = drawText2Bitmap(contentText, bitmap,FloatingWordsActivity.this);
               // If drawText2Bitmap fails it returns null, and setImageBitmap(null) leaves the
               // view empty for that frame.
               contentImageview.setImageBitmap(modifiedBitmap);
                // The runnable reposts itself, so the loop runs until its callbacks are removed.
                // At 60 fps, 1000 / 60 truncates to 16 ms. The Handler was created on the main
                // thread in onCreate, so drawing and view updates run there.
                mHandler.postDelayed(this, (int) (1000.0f / deviceFps));  //按设备帧率刷新
            }
        };

        // The first frame is drawn 50 ms after onCreate, and each later frame follows the device
        // frame interval.
        mHandler.postDelayed(rRunnable, 50);  //延时50ms再执行动画

        textSizeSeekbar=findViewById(R.id.textSizeSeekbar);
        textSizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is used directly as a percentage of bitmap width, e.g. 20 on a
                // 1080-pixel bitmap gives a 216-pixel text size.
                textSize=progress;

                                //如果更改是用户触发的，则更新输入框中的进度值
                if (fromUser) {
                    etFontSize.setText(String.valueOf(textSize));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 在开始拖动寻找条之前调用
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 在停止拖动寻找条之后调用
            }
        });

        movespeedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is the share of screen width moved per frame, e.g. 2 on a 1080-pixel
                // screen gives (int) 21.6 = 21 pixels per frame.
                moveSpeed=progress;

                //如果更改是用户触发的，则更新输入框中的进度值
                if (fromUser) {
                    editTextMoveSpeed.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 在开始拖动寻找条之前调用
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 在停止拖动寻找条之后调用
            }
        });

        letterSpacingSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 10 to get Paint letter spacing in ems, e.g. progress 3
                // gives 0.3 em.
                letterSpace=((float)progress)/10;

                //如果更改是用户触发的，则更新输入框中的进度值
                if (fromUser) {
                    editTextSpacing.setText(String.valueOf(letterSpace));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // 在开始拖动寻找条之前调用
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // 在停止拖动寻找条之后调用
            }
        });


        circleBitmap = findViewById(R.id.imageViewCirclebitmap);

        // Only onScroll in GestureListener changes state; it is what turns wheel drags into
        // colour.
        mGestureDetector = new GestureDetector(new GestureListener());
        circleBitmap.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // With one finger the first two events are not passed on, and every one after that
                // goes to the detector. For example, down and the first move are held back, and
                // the second move onward drives onScroll. All events are consumed either way.
                if (event.getPointerCount() == 1) {
                    // 单指触摸时跳过最初的两个事件，之后才交给手势识别
                    singleFingerCount ++;
                    if (singleFingerCount > 2) {
                        mGestureDetector.onTouchEvent(event);
                    }

                    return true;
                } else {
                    singleFingerCount =0;
                    return true;
                }
            }

        });


        refreshUI();



        // Bold is forced on with the teal look at the end of setup, so both the preview and the
        // isBold extra start true.
        isTextBold=true;
        boldTextview.setBackgroundColor(getResources().getColor(R.color.teal_700));
        boldTextview.setTextColor(getResources().getColor(R.color.white));

        // Portrait is locked, which keeps screenWidth, the preview size, equal to the narrow side
        // of the display.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Without removing the callbacks, the self-reposting runnable would keep drawing after
            // the activity is destroyed.
            mHandler.removeCallbacks(rRunnable);
        }
    }

    /**
     * 选择视频
     */
    private void chooseVideo() {
        // Opens a single-choice video gallery with no camera entry; the chosen file and the
        // current style are forwarded the same way as in choosePhoto.
        PictureSelector.create(this)
                // 只加载视频资源
                .openGallery(SelectMimeType.ofVideo())
                .setMaxSelectNum(1)
                // 自定义屏幕方向
                .setRequestedOrientation(14)

                .isDisplayCamera(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setPreviewInterceptListener(new OnPreviewInterceptListener() {

                    @Override
                    public void onPreview(Context context, int position, int total, int altitude, long duration, String currentAlbumName, boolean isCameraFolder, ArrayList<LocalMedia> data, boolean isBottomPreview) {

                        // Intercepting preview makes tapping an item choose it: the item at
                        // position is forwarded, and both the picker and this activity are
                        // finished.
                        String videopath = data.get(position).getRealPath();
                        // The extras are a snapshot of the style fields at tap time; later edits
                        // here are not seen by the next activity.
                        Intent intent = new Intent(FloatingWordsActivity.this, uploadFloatingwordsActivity.class);
                        intent.putExtra("imagePath", videopath);
                        intent.putExtra("uploadType", 1);
                        intent.putExtra("content", contentText);
                        intent.putExtra("textsize", textSize);
                        intent.putExtra("content", contentText);
                        intent.putExtra("movespeed", moveSpeed);
                        intent.putExtra("letterspaceing", letterSpace);
                        intent.putExtra("r", r);
                        intent.putExtra("g", g);
                        intent.putExtra("b", b);
                        intent.putExtra("direction", moveDirection);
                        intent.putExtra("isBold", isTextBold);

                        intent.putExtra("fontIndex",currentFontFileIndex);

                        startActivity(intent);
                        ((PictureSelectorSupporterActivity) context).finish();
                        finish();
                    }

                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                        @Override
                        public void onResult (ArrayList < LocalMedia > result) {
                        // setMaxSelectNum(1) limits the result to one item, which this line reads
                        // as index 0.
                        String videopath = result.get(0).getRealPath();
                        Intent intent = new Intent(FloatingWordsActivity.this, uploadFloatingwordsActivity.class);
                        intent.putExtra("imagePath", videopath);
                        intent.putExtra("uploadType", 1);
                        intent.putExtra("content", contentText);
                        intent.putExtra("textsize", textSize);
                        intent.putExtra("content", contentText);
                        intent.putExtra("movespeed", moveSpeed);
                        intent.putExtra("letterspaceing", letterSpace);
                        intent.putExtra("r", r);
                        intent.putExtra("g", g);
                        intent.putExtra("b", b);
                        intent.putExtra("direction", moveDirection);
                        intent.putExtra("isBold", isTextBold);

                        intent.putExtra("fontIndex",currentFontFileIndex);

                        startActivity(intent);
                        // Only this activity is finished here; the picker closes itself after
                        // delivering a result.
                        finish();
                    }

                    @Override
                    public void onCancel () {
                    }
                });


    }


    public void choosePhoto() {
        // Opens a single-choice image gallery with no camera entry, then forwards the chosen
        // picture and the style with uploadType 0.
        PictureSelector.create(this)
                // 只加载图片资源
                .openGallery(SelectMimeType.ofImage())
                .setMaxSelectNum(1)
                // 自定义屏幕方向
                .setRequestedOrientation(14)


                .isDisplayCamera(false)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setPreviewInterceptListener(new OnPreviewInterceptListener() {

                    @Override
                    public void onPreview(Context context, int position, int total, int altitude, long duration, String currentAlbumName, boolean isCameraFolder, ArrayList<LocalMedia> data, boolean isBottomPreview) {
                        // This is the same flow as chooseVideo, but with uploadType 0. The extras
                        // must stay in step with onResult below.
                        String picpath = data.get(position).getRealPath();
                        Intent intent = new Intent(FloatingWordsActivity.this, uploadFloatingwordsActivity.class);
                        intent.putExtra("imagePath", picpath);
                        intent.putExtra("uploadType", 0);
                        intent.putExtra("content", contentText);
                        intent.putExtra("textsize", textSize);
                        intent.putExtra("content", contentText);
                        intent.putExtra("movespeed", moveSpeed);
                        intent.putExtra("letterspaceing", letterSpace);
                        intent.putExtra("r", r);
                        intent.putExtra("g", g);
                        intent.putExtra("b", b);
                        intent.putExtra("direction", moveDirection);
                        intent.putExtra("isBold", isTextBold);

                        intent.putExtra("fontIndex",currentFontFileIndex);

                        startActivity(intent);
                        ((PictureSelectorSupporterActivity) context).finish();
                        finish();
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // One selection at most, so index 0 is the chosen picture.
                        String picpath = result.get(0).getRealPath();
                        Intent intent = new Intent(FloatingWordsActivity.this, uploadFloatingwordsActivity.class);
                        intent.putExtra("imagePath", picpath);
                        intent.putExtra("uploadType", 0);
                        intent.putExtra("content", contentText);
                        intent.putExtra("textsize", textSize);
                        intent.putExtra("content", contentText);
                        intent.putExtra("movespeed", moveSpeed);
                        intent.putExtra("letterspaceing", letterSpace);
                        intent.putExtra("r", r);
                        intent.putExtra("g", g);
                        intent.putExtra("b", b);
                        intent.putExtra("direction", moveDirection);
                        intent.putExtra("isBold", isTextBold);

                        intent.putExtra("fontIndex",currentFontFileIndex);

                        startActivity(intent);
                        finish();

                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * 根据hsb值转成rgb值
     * HSB各个字母的含义：
     * H，色相（Hue）。就是平时所说的色彩，如红色、绿色等。
     * S，饱和度（Saturation）。是指色彩的纯度，越高色彩越纯，低则逐渐变灰。
     * B，亮度（Brightness）。是指色彩的明暗程度。
     * 原理：
     * hsb取值为{h,1,1}为纯色
     * 纯色中一个分量为255，一个分量为0，一个分量在0～255之间。
     * 纯色中为255的分量与为0的分量为对立色
     * 纯色中在255～0之间的分量由255到0线性变化。
     *
     * @param hsb 色相、饱和度、亮度
     * @return rgb三个分量
     */
    public static float[] hsb2rgb(float[] hsb) {
        float[] rgb = new float[3];
        // Channels are red, green and blue, with offsets 240, 120 and 0. For each channel, x is
        // the distance of the shifted hue from 240. With hue 0: red gives |240 - 240| = 0, green
        // |120 - 240| = 120, and blue |0 - 240| = 240, so the result is pure red. With hue 60, red
        // and green both give 60 and blue gives 180, which is yellow.
        for (int offset = 240, i = 0; i < rgb.length; i++, offset -= 120) {
            float x = Math.abs((hsb[0] + offset) % 360 - 240);
            // x up to 60 is full 255, x of 120 or more is 0, and between them it falls linearly.
            // For example, hue 30 gives green x = |150 - 240| = 90, so (1 - 30/60) * 255 = 127.5.
            if (x <= 60) rgb[i] = 255.0f;
            else if (60 < x && x < 120) {
                //设置数值每次为255/60减
                rgb[i] = (1 - (x - 60) / 60) * 255.0f;
            } else rgb[i] = 0.0f;
        }
        //细节调整
        for (int i = 0; i < rgb.length; i++) {
            //这里数值按相同比例增加。（255-255*sat）*（1-hsb）
            rgb[i] += (255.0f - rgb[i]) * (1 - hsb[1]);
        }
        // Saturation first pushes each channel toward 255 by (1 - s), so s = 0 makes white;
        // brightness then scales all three channels, so b = 0 makes black. With s = 1 and b = 1,
        // as onScroll passes, both passes leave the pure hue unchanged.
        for (int i = 0; i < rgb.length; i++) {
            //这里数值按相同比例减少。255*brg*hsb
            rgb[i] *= hsb[2];
        }
        // For saturation and brightness in 0 to 1, each channel is a float from 0 to 255 that
        // callers truncate to int.
        return rgb;
    }

    /**
     * 在bitmap上加文字
     * @param content 加的文字内容
     * @param bitmap 被加的bitmap
     * @param context 上下文操作文件
     * @return
     */
    public Bitmap drawText2Bitmap(String content, Bitmap bitmap, Context context)
    {
         try {
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // getConfig can return null for some bitmap formats; ARGB_8888 is used then so that
            // copy gets a valid config.
            if (bitmapConfig == null)
            {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            //使用传入的bitmap副本
            bitmap = bitmap.copy(bitmapConfig, true);
            // The canvas draws on the mutable copy, so the bitmap passed in is left unchanged.
            Canvas canvas = new Canvas(bitmap);
             //画笔
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            //字体RGB颜色
            paint.setColor(Color.rgb(r, g, b));
             //字体大小
            paint.setTextSize(textSize / 100f * bitmap.getWidth());
            //阴影
            paint.setShadowLayer(1f, 0f, 1f, Color.DKGRAY);
            //字符间距
            paint.setLetterSpacing(letterSpace);
            //是否使用粗体
            paint.setFakeBoldText(isTextBold);

            // The typeface is read from the system font file at currentFontFileIndex, so that
            // index must stay below fontFiles.length. The same index is sent on as fontIndex.
            Typeface mTypeface = Typeface.createFromFile(fontFiles[currentFontFileIndex]);
            // Apply the Typeface to the given Paint
            paint.setTypeface(mTypeface);

            //文字边框
            Rect bounds = new Rect();
            //获取文字的边界
            paint.getTextBounds(content, 0, content.length(), bounds);
            //获取文字宽度
            final int textWidth = (int) paint.measureText(content);

             // On the first frame only, text moving right starts at -textWidth, fully hidden on
             // the left, and text moving left starts at screenWidth, fully hidden on the right.
             // The step is then added: (int)(moveSpeed / 100 * screenWidth) pixels times
             // moveDirection, with the cast done before the sign is applied.
             if(!isStartPositionInitialed) {
                 isStartPositionInitialed = true;
                 //初始化起始位置X位置后，只初始化一次
                 if (moveDirection == 1) {
                     positionX = -textWidth;
                 } else
                     positionX = screenWidth;
             }
             //一帧移动的像素 = screenwidth * moveSpeed / 100
             positionX += (int)(((float)moveSpeed/100) * screenWidth) * moveDirection;

             // The check runs after the step. Moving right with screenWidth 1080 and 21 pixels per
             // frame, positionX 1075 becomes 1096, which is past the edge, so the text restarts at
             // -textWidth. Moving left, a position past the right edge snaps back to screenWidth.
             if(positionX>screenWidth)  //超出右边边界
             {
                 if(moveDirection==1)  //从左到右
                 {
                     positionX =-textWidth;  //从左边重头开始
                 }
                 else    //从右到左
                 {
                     positionX=screenWidth; //从右边重头开始
                 }
             }
             else if(positionX<0)  //超过左边边界
             {
                  // 从右到左移动时
                 if (moveDirection<=0){
                     // Moving left with textWidth 300, a position of -300 is still drawn partly
                     // visible, while -301 jumps back to screenWidth. Text moving right from a
                     // negative start is left alone so it can slide in.
                     if (Math.abs(positionX) > textWidth) // 文字完全移出左侧后回到右侧起点
                         positionX = screenWidth;
                 }

             }


            //canvas.getHeight()是画布的高
            int positionY = (bitmap.getHeight() + bounds.height()) / 2;

            // The baseline is placed at (bitmap height + text bounds height) / 2, e.g. (1080 +
            // 100) / 2 = 590, which roughly centres the text. Moving left to right draws the
            // characters in reverse order.
            if (moveDirection==1) {
                String contentrevert=TextUtils.getReverse(content, 0, content.length()).toString();
                 canvas.drawText(contentrevert, positionX, positionY, paint);
            }
            else
                canvas.drawText(content, positionX, positionY, paint);
            // Returns the drawn copy, which the runnable puts into contentImageview.
            return bitmap;

        } catch (Exception e) {
            // Any failure, for instance a font file that Typeface.createFromFile cannot load,
            // yields null for this frame while the runnable keeps rescheduling.
            return null;
        }
    }

    private void refreshUI() {
    }



    /**
     * Turns drags on the colour wheel into r, g and b. onDown returns true so the detector keeps
     * following the gesture and reaches onScroll.
     */
    private class GestureListener implements GestureDetector.OnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // e2 is the newest event of the drag, in the wheel view's own coordinates.
            float x = e2.getX();
            float y = e2.getY();

            // Half the view width serves as both the wheel centre x and its radius; half the
            // height gives the centre y.
            int cWidth = circleBitmap.getWidth() / 2;
            int cHeight = circleBitmap.getHeight() / 2;

            // The angle from the wheel centre to the touch point is used as the hue in degrees.
            int angle = AngleUtil.getRotationBetweenLines(cWidth, cHeight, x, y);
            lastX = (int) x;
            lastY = (int) y;
            int distanceX1 = Math.abs(cWidth - lastX);
            int distanceY1 = Math.abs(cHeight - lastY);
            // Distance from the centre, truncated. With radius 200, a touch 120 across and 160
            // down is exactly 200 away and is accepted.
            int r1 = (int) Math.sqrt(Math.pow(distanceX1, 2) + Math.pow(distanceY1, 2));
            // Drags outside the wheel keep the previous colour but are still consumed.
            if (r1 > cWidth) {
                return true;
            }
            // Full saturation and brightness, so the colour is the pure hue for the angle.
            mHsb2rgb = hsb2rgb(new float[]{angle, 1f, 1f});

            // Truncation drops fractions, e.g. 127.5 becomes 127; the next preview frame uses the
            // new colour.
            r = (int) mHsb2rgb[0];
            g = (int) mHsb2rgb[1];
            b = (int) mHsb2rgb[2];

            return true;

        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Flings are consumed without changing any state.
            return true;
        }

        public void onMove(MotionEvent event) {
        }
    }

}
