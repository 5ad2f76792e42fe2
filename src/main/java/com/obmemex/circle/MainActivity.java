/*
 * Runs the main control screen for a connected device. A background thread opens a TCP socket to
 * the device, reads data and hands each chunk to onDataArrival. That method decodes either a
 * password reply or a file list with a status block, then redraws the screen on the UI thread.
 * Buttons, the swipe-to-delete list and broadcasts from other screens all become short command
 * strings, which sendCommandToFan wraps in a header, a three-byte length and a trailer before
 * writeData sends them from a thread pool. The connection flags, the file list and the status
 * fields are shared between the socket thread and the UI thread, and the screen also sets the UI
 * language, asks for storage access and checks for a newer app version over HTTP.
 */
package com.obmemex.circle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.obmemex.circle.Utily.BaseActivity;
import com.obmemex.circle.Utily.MediaService;
import com.obmemex.circle.Utily.PrefUtils;
import com.obmemex.circle.Utily.Utils;
import com.obmemex.circle.adapter.deviceAdapter;
import com.gyf.barlibrary.ImmersionBar;
import com.luck.picture.lib.basic.PictureSelector;
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity;
import com.luck.picture.lib.config.SelectMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.interfaces.OnPreviewInterceptListener;
import com.luck.picture.lib.interfaces.OnResultCallbackListener;
import com.luck.pictureselector.GlideEngine;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

/**
 * Activity holding one command socket at a time. onCreate builds the UI before initSocket starts
 * the connection thread, so the listeners and the adapter exist before any reply arrives.
 */
public class MainActivity extends BaseActivity {

    private ImageButton powerOnOffbutton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton playPausebutton;
    private ImageButton loopModebutton;
    private ImageButton configButton;
   private ImageButton clockButton;
   /**
    * Receiver for in-app broadcasts from other screens; registered in initUI and unregistered in
    * onDestroy.
    */
   private HomeMsgReceiver homeReceiver;

    private TextView brightnessLabel;
    private TextView connectStatusLabel;
    private SwipeRecyclerView recyclerView;
    private deviceAdapter adapter;
    private ImageButton gammaButton;
    /**
     * When true, suppresses the not-connected toasts in sendCommandToFan, sendClockCommand and
     * chooseGamma; this class only reads it.
     */
    public boolean isViewHidden;

    private String currentVersion;

    private ImageButton uploadButton;

    /**
     * Byte count of the latest read on the connection thread; a negative value means the stream
     * ended.
     */
    private int receiveDataLength;
    /**
     * Status values copied from the 16-byte block at the end of a list reply; refreshUI and the
     * button icons read them. loopMode is also flipped locally by the loop button until the next
     * reply overwrites it.
     */
    private int powerMode, loopMode, playMode, deviceType, currentPlayNo;
    /**
     * A value of 1 adds the audio-support note to the status text.
     */
    private int isHardwareAudioVersion;
    /**
     * 0 shows high, 1 shows middle, and any other value shows low.
     */
    private int brightness;

   private Handler handler=null;
   private Socket soc=null;
   private Socket socket;
   /**
    * Written by the connection thread and read by every button handler; buttons refuse to send
    * while it is false.
    */
   public boolean isSocketConnected;
   /**
    * These streams wrap the current socket; they are replaced on each connection and closed when
    * it ends.
    */
   private DataOutputStream dos=null;
   private DataInputStream dis=null;
   private String messageRecv=null;
   /**
    * Last password text returned by the device in a 0x72 reply; starts empty.
    */
   private String password;
   /**
    * Names of files on the device. The same list instance is handed to the adapter, and it is
    * cleared and refilled on each list reply or disconnect.
    */
   private List<String> fileListArray=new ArrayList<String>();
    /**
     * Cached pool that runs every socket write off the main thread.
     */
    ExecutorService exec = Executors.newCachedThreadPool();
    /**
     * Set when the device's status block reports clock support (eighth byte above zero). It gates
     * the clock button and adds a note to the status text, and is reset on disconnect.
     */
    private boolean Clock_Version_Flag=false;


    /**
     * These two flags are set by chooseUploadType before the picker opens; the picker callbacks
     * read them later to choose the upload type number.
     */
    private boolean isThreedImageVideo;
    private boolean isCube;
    /**
     * Gamma choice index; updated by chooseGamma and passed to the upload and text screens as
     * currentColorMode.
     */
    private int currentColorMode;

    /**
     * OpenCV loader callback: success needs no action, and other statuses go to the library's
     * default handling.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }
        }
    };

    /**
     * Order matters here: initUI sets up the views and the adapter that refreshUI and the
     * connection thread use, and initSocket comes last so that replies find them ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Default colour mode index 2 until the user picks a gamma.
        currentColorMode=2;
        setContentView(R.layout.activity_main);
        initUI();
        refreshUI();
        initSocket();

        startService(new Intent(this, MediaService.class));
    }

    /**
     * Closing the streams and the socket makes the blocking read on the connection thread fail,
     * which ends its loop; its isDestroyed check then stops it from reconnecting.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(dos!=null)
        {
            try {
                dos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(dos!=null)
        {
            try {
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(socket!=null)
        {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if(homeReceiver!=null) {
            unregisterReceiver(homeReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
        // OpenCV is loaded on each resume: the bundled library is tried first, and the async
        // loader is used only if that fails.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync("4.5.2", this, mLoaderCallback);
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
    }

    /**
     * 申请权限
     * 申请SD卡的写权限和读权限
     */
    private final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Read and write storage permissions, requested together under request code 1.
     */
    private String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE" };

    /**
     * 检查并申请存储权限
     */
    public void verifyStoragePermissions(Activity activity) {
        // Check if we have read permission
        int readPermission = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE);

        // Only the read permission is checked; if it is missing, both permissions are requested
        // and the system shows its prompt.
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            // 没有读的权限，去申请读写权限，会弹出对话框
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE);
        }

        // On Android 11 and later, all-files access is a separate setting that a runtime prompt
        // can't grant, so a custom dialog explains it and links to the settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            boolean isAllFilesAccess=Environment.isExternalStorageManager();
            if(!isAllFilesAccess){

                final AlertDialog dlg = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
                int w = getResources().getDisplayMetrics().widthPixels;
                View v;
                v = View.inflate(MainActivity.this, R.layout.messagewithcancellayout, null);
                dlg.setView(v);
                Window window = dlg.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
                dlg.show();
                //设置窗口的大小随手机的大小适配
                WindowManager.LayoutParams lp = dlg.getWindow().getAttributes();
                // The dialog is shifted up 150 pixels, sized to 90% of the screen width and made
                // 165 dp high. The attributes are changed after show() so that the window exists.
                lp.y = -150;
                lp.width = (int) (w * 0.9); // 宽度
                lp.height = getPixelsFromDp(165); // 高度
                dlg.getWindow().setAttributes(lp);
                dlg.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
                //dialog中的控件
                TextView textViewAddWifiTitle = v.findViewById(R.id.textViewAddWifiTitle);
                textViewAddWifiTitle.setText(getString(R.string.tip));

                //提示内容
                TextView textViewContent = v.findViewById(R.id.textViewContent);
                textViewContent.setText(getString(R.string.requestaccessallstorage));

                //取消按钮
                Button cancelButton = v.findViewById(R.id.btn_cancel);
                cancelButton.setText(getString(R.string.Cancel));
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dlg.dismiss();
                    }
                });
                Button okButton = v.findViewById(R.id.btn_ok);
                okButton.setText(getString(R.string.ok));

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the system page where the user grants all-files access.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                        startActivity(intent);
                    }
                });

            }
        }


    }




    /**
     * Sets up permissions, the broadcast receiver, the language, the buttons and the file list. On
     * the very first launch it shows a restart prompt and returns early, so the version check, the
     * clock button and the portrait lock are set up only on later launches.
     */
    private void initUI() {
        verifyStoragePermissions(this);
        gammaButton=findViewById(R.id.imageButtonGamma);
        gammaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

               chooseGamma();
            }
        });


        // The version name is needed both for the first-launch marker and for the float comparison
        // in getVersion.
        currentVersion=getVersionNumber();
        homeReceiver=new HomeMsgReceiver();
        IntentFilter filter=new IntentFilter();
        filter.addAction("com.obmemex.3dcircle");
        // Not exported, so only broadcasts from this app with the matching action reach
        // HomeMsgReceiver.
        ContextCompat.registerReceiver(this, homeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        password="";
        Resources resources = getResources();// 获得res资源对象
        Configuration config = resources.getConfiguration();// 获得设置对象
        // Language is stored as cn or en. On first run it follows the system locale, and any
        // locale starting with zh maps to cn.
        String language = PrefUtils.getString("language", "", this);
        if (language.length() == 0) {
            //首次进
            if (config.locale.getLanguage().startsWith("zh")) {
                PrefUtils.putString("language", "cn", this);
                language="cn";
            } else {
                PrefUtils.putString("language", "en", this);
                language="en";
            }
        }

        // Only two locales are used: Simplified Chinese for cn, and English for everything else.
        if (language.equals("cn")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        } else {
            config.locale = Locale.ENGLISH;
        }
        // The Bluetooth status marker is reset to disconnected each time the screen is built.
        PrefUtils.putString("BluetoothStatus", "disconnected", this);
        resources.updateConfiguration(config, resources.getDisplayMetrics()); // 应用用户选择语言

        loopModebutton = findViewById(R.id.imageButtonPlaymode);

        configButton = findViewById(R.id.imageButtonConfig);
        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Every device command button checks the connection first and shows a tip instead
                // of sending.
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }
                Intent intent = new Intent(MainActivity.this, SettingMainActivity.class);
                startActivity(intent);
            }
        });

        powerOnOffbutton = findViewById(R.id.imageButton);
        powerOnOffbutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }

                // Single-letter commands: a from the power button, d previous, c next, e
                // play/pause, g or h for loop mode. Each one is framed by sendCommandToFan.
                sendCommandToFan("a");
            }
        });

        prevButton = findViewById(R.id.imageButtonPrev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }
                sendCommandToFan("d");
            }
        });
        nextButton = findViewById(R.id.imageButtonNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }
                sendCommandToFan("c");
            }
        });

        loopModebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }

                 // Loop mode flips locally first so that the command matches the new value: 0
                 // sends g and 1 sends h. A later list reply overwrites loopMode with the device's
                 // own value.
                 loopMode=loopMode==0?1:0;

                if(loopMode==0)
                {

                    sendCommandToFan("g");
                }
                else
                {
                    sendCommandToFan("h");
                }

            }
        });
        brightnessLabel=findViewById(R.id.textViewDeviceInfo);
        connectStatusLabel =findViewById(R.id.titleTextviewStauts);
        playPausebutton = findViewById(R.id.imageButtonPlayPause);
        playPausebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }
                sendCommandToFan("e");

            }
        });
        uploadButton = findViewById(R.id.imageButtonAdd);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.devicedisconnnectunableupload),getString(R.string.tip));
                    return;
                }
                // Upload needs a live connection; the type dialog comes next.
                chooseUploadType();
            }
        });

        recyclerView = findViewById(R.id.deviceListRecycleview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the shared fileListArray and null for its second list.
        adapter = new deviceAdapter(fileListArray,null,this);
        adapter.setOnItemClickListener(new deviceAdapter.OnItemClickListener() {
            @Override
            public void onClick(int position) {
                // Selecting a file sends B plus the row index as one byte; for example, row 3
                // sends B followed by byte 3.
                byte[] size = {(byte) position};
                String  s = new String(size);
                String Send_Command="B"+s;
                sendCommandToFan(Send_Command);
            }
        });

        // Each row gets a right-side delete menu, and its clicks go to mMenuItemClickListener.
        recyclerView.setSwipeMenuCreator(new SwipeMenuCreator() {
            @Override
            public void onCreateMenu(SwipeMenu swipeLeftMenu, SwipeMenu swipeRightMenu, int viewType) {
                addMenuForRecyclerView(swipeRightMenu);

            }
        });
        recyclerView.setOnItemMenuClickListener(mMenuItemClickListener);
        recyclerView.setAdapter(adapter);
        ImmersionBar.with(this)
                .init();

        // First launch is detected by an empty FirstBoot value. Storing the version there and
        // LastUpdate as now means the next launch skips this block, and the 90-day update timer
        // starts from today.
        if(PrefUtils.getString("FirstBoot", "", this).equals("")){
            PrefUtils.putString("LastUpdate", String.valueOf(System.currentTimeMillis()), this);
            PrefUtils.putString("FirstBoot", currentVersion, this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage(getString(R.string.reboot));
            builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            builder.show();
            // Returning here skips the version check and the clock button setup; the dialog's OK
            // button finishes the activity.
            return;
        }
        // Asynchronous HTTP check; its result reaches checkLastUpdate on an OkHttp thread.
        getVersion();

        clockButton=findViewById(R.id.imageButtonClock);
        clockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isSocketConnected){
                    showMessage(getString(R.string.disconnectedunablefunction),getString(R.string.tip));
                    return;
                }
                // The clock screen opens only when the last status block reported clock support.
                if(!Clock_Version_Flag){
                    showMessage(getString(R.string.clockdisable),getString(R.string.tip));
                    return;
                }
                Intent intent = new Intent(MainActivity.this, ClockActivity.class);
                startActivity(intent);
            }
        });

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Each call starts a new ConnectionThread. The thread calls this again itself after a
     * disconnect, which forms the reconnect loop.
     */
    private void initSocket(){
        ConnectionThread ct = new ConnectionThread();
        ct.start();
    }

    /**
     * Parses one chunk read from the socket as a whole frame: a 12-character header, three length
     * bytes at indexes 12 to 14, a command byte at 15, data from 16, and a 12-character trailer.
     * Chunks that don't match both markers, or whose length disagrees, are dropped without notice.
     * Runs on the connection thread.
     */
    private void onDataArrival(byte[] buf) {

        String value =null;
        // The hex form is kept only if GB2312 decoding is unsupported; normally the next step
        // replaces it with the decoded text.
        value= Utils.bytesToHexString(buf);
        try {
            value= new String(buf,"GB2312"); // getGB2312編碼格式.
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A frame is recognised by its text form starting with the header and ending with the
        // trailer.
        if(value.startsWith("C0EEB7C9BAA3") & value.endsWith("C0EEBDF9E5B7"))
        {
            // 數據格式正確
            int payloadLength= buf[12]*323+(buf[13]-99)*17+(buf[14]-98)  ;
            // The length is a mixed-radix number: the first byte counts 323s, the second (minus
            // 99) counts 17s, and the third (minus 98) adds units. It covers the command byte plus
            // the data and excludes the 27 bytes of header, length and trailer, so a 40-byte frame
            // must carry a length of 13.
            if(payloadLength!=buf.length-27)
            {
                // Length error
                return;

            }
            switch (buf[15])
            {
                // Password reply: the data after the command byte is the password text, which is
                // forwarded to the settings screen.
                case 0x72: // Password Return

                    // Subtracting the command byte gives the text length.
                    payloadLength=payloadLength-1;
                    byte[] passwordBytes=new byte[payloadLength];
                    System.arraycopy(buf,16,passwordBytes,0,payloadLength);
                    password= new String(passwordBytes);
                    // The broadcast is limited to this app's package and carries TYPE
                    // passwordreturn with the password as value.
                    Intent intent = new Intent("com.config.3dcircle");
                    intent.setPackage(getPackageName());
                    intent.putExtra("TYPE","passwordreturn");
                    intent.putExtra("value",password);
                    sendBroadcast(intent);

                    break;

                // File list reply: everything from index 16 to the end, trailer included, is
                // passed on together with the length minus the command byte.
                case 0x69:// List Return
                    byte[] listBytes=new byte[buf.length-16];
                    System.arraycopy(buf,16,listBytes,0,buf.length-16);
                    payloadLength=payloadLength-1;
                    onFileListInformation(listBytes,payloadLength);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Splits the list data into length-prefixed names followed by a 16-byte status block, which
     * sits just before the 12-byte trailer at the end of bytes. For example, entries 2,a,b,1,c
     * give payloadLength 5+16=21, a bytes length of 33, names ab and c, and a status block
     * starting at index 5. The status values go into fields, and the UI is updated on the main
     * thread.
     */
    private void onFileListInformation(byte[] bytes,int payloadLength){
        int i=0;
        String name;
        byte[] value=new byte[16];
        // The status block offset is bytes.length minus the 12 trailer bytes minus the block's own
        // 16 bytes.
        System.arraycopy(bytes,bytes.length-16-12,value,0,16);
        // The list is rebuilt from scratch on every reply, and it is the adapter's list too.
        fileListArray.clear();
        // Names fill payloadLength minus 16 bytes. Each starts with a one-byte length read as a
        // signed byte, so each length must be 0 to 127.
        while(i<payloadLength-16) {
            int temp=bytes[i];
            byte[] by=new byte[temp];
            System.arraycopy(bytes,i+1,by,0,temp);
            try {
                name= new String(by,"GB2312");
            } catch (UnsupportedEncodingException e) {
                name="";
                e.printStackTrace();
            }
            fileListArray.add(name);
            i=i+temp+1;
        }

        // Status block layout: 0 current item, 1 device type, 2 audio flag, 3 power mode, 4
        // brightness, 5 loop mode, 6 play mode, 7 clock support.
        currentPlayNo=value[0];
        deviceType=value[1];
        // The device type is also written to the shared static BaseTransferActivity.Device_Models.
        BaseTransferActivity.Device_Models = deviceType;
        isHardwareAudioVersion=value[2];
        powerMode=value[3];
        brightness=value[4];
        loopMode = value[5]; // currentMediaPlaymode
        // Icons, clock sync and the adapter refresh run on the UI thread; value stays readable
        // there because it is a local that the Runnable captures.
        runOnUiThread(new Runnable() {
            public void run() {
        if(loopMode!=0) // loop
        {
              loopModebutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.repeat, null));
        }
        else
        {   // once
            loopModebutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.repeatone, null));
        }

        playMode =value[6]; //pause or play
        // A clock-capable device is sent the phone's local time of day whenever a list reply
        // arrives.
        if(value[7] >0){
            // Support Clock
            Clock_Version_Flag=true;
            Calendar c = Calendar.getInstance();

            // Seconds since local midnight; for example, 13:45:30 gives 49530.
            int time=c.get(Calendar.HOUR_OF_DAY)*3600+c.get(Calendar.MINUTE)*60+c.get(Calendar.SECOND);
            // Five-byte clock command whose middle three bytes are placeholders for the time; the
            // last byte is 0 here and 1 in the ClockTime broadcast.
            byte[] b=new byte[]{0x62,0x01,0x02,0x03,0x00};
            // The time is split little-endian: 49530 is 0xC17A, so byte0 is 0x7A, byte1 is 0xC1
            // and byte2 is 0.
            int byte0 =time&0xFF;
            int byte1 =(time>>8)&0xFF;
            int byte2 =(time>>16)&0xFF;
            String sb = null;
            try {
                sb = new String(b,"ascii");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // All five bytes are below 0x80, so the ASCII string maps them one to one.
            String oriInfo = sb.substring(0, 5);
            sendClockCommand(oriInfo,byte0,byte1,byte2);
        }
        else
        {
            Clock_Version_Flag=false;
        }


        // Play mode 0 shows the pause icon; any other value shows the play icon.
        if( playMode ==0) //play
        {
            playPausebutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icons8pausebutton100, null));
        }
        else
        {
            playPausebutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icons8circledplay100, null));
        }
        // A non-zero power mode shows the red shutdown icon, and 0 shows the turn-on icon.
        if(powerMode!=0)
        {
            powerOnOffbutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.shutdownred, null));
        }
        else
        {
            powerOnOffbutton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.turnon, null));
        }
                // The adapter receives the refreshed list and the current item index, and the
                // status label is cleared once data has arrived.
                adapter.addDevices(fileListArray);
                adapter.setCurPosition(currentPlayNo);
                adapter.notifyDataSetChanged();
                connectStatusLabel.setText("");
                refreshUI();
            }
        });


    }

    /**
     * Builds the status line from the last reported values: device type name, audio and clock
     * notes, then brightness and play state when power mode is 0, or a sleep note otherwise. Text
     * is shown only while connected; before any reply, all the int values are 0.
     */
    private  void refreshUI(){

        String deviceVersion=getString(R.string.deviceTypeunknown);
        // Types 0 to 20 have names; any other value keeps the unknown text.
        switch (deviceType){
            case 0:
                deviceVersion = getString(R.string.deviceType0);
                break;
            case 1:
                deviceVersion = getString(R.string.deviceType1);
                break;
            case 2:
                deviceVersion = getString(R.string.deviceType2);
                break;
            case 3:
                deviceVersion = getString(R.string.deviceType3);
                break;
            case 4:
                deviceVersion = getString(R.string.deviceType4);
                break;
            case 5:
                deviceVersion = getString(R.string.deviceType5);
                break;
            case 6:
                deviceVersion = getString(R.string.deviceType6);
                break;
            case 7:
                deviceVersion = getString(R.string.deviceType7);
                break;
            case 8:
                deviceVersion = getString(R.string.deviceType8);
                break;
            case 9:
                deviceVersion = getString(R.string.deviceType9);
                break;
            case 10:
                deviceVersion = getString(R.string.deviceType10);
                break;
            case 11:
                deviceVersion = getString(R.string.deviceType11);
                break;
            case 12:
                deviceVersion = getString(R.string.deviceType12);
                break;
            case 13:
                deviceVersion = getString(R.string.deviceType13);
                break;
            case 14:
                deviceVersion = getString(R.string.deviceType14);
                break;
            case 15:
                deviceVersion = getString(R.string.deviceType15);
                break;
            case 16:
                deviceVersion = getString(R.string.deviceType16);
                break;
            case 17:
                deviceVersion = getString(R.string.deviceType17);
                break;
            case 18:
                deviceVersion = getString(R.string.deviceType18);
                break;
            case 19:
                deviceVersion = getString(R.string.deviceType19);
                break;
            case 20:
                deviceVersion = getString(R.string.deviceType20);
                break;

        }
        if(isHardwareAudioVersion==1){
            deviceVersion=deviceVersion+getString(R.string.audiosupported);
        }
        if(Clock_Version_Flag){
            deviceVersion=deviceVersion+getString(R.string.clocksupported);
        }

        // Brightness 0 is high, 1 is middle, and anything else is low.
        String brightnessInfo=getString(R.string.brightnesslow);
        if(brightness==0){
            brightnessInfo=getString(R.string.brightnesshigh);
        }
        if(brightness==1){
            brightnessInfo=getString(R.string.brightnessmiddle);
        }
        String deviceInfo=deviceVersion;
        // Power mode 0 adds brightness and either pause or the play text; loopMode 0 picks the
        // play-once text, and any other value picks the loop text.
        if(powerMode==0){

            if(loopMode==0)
            {
                if(playMode==0){
                         deviceInfo=deviceVersion+" " + getString(R.string.brightness)+":"+brightnessInfo+" "+getString(R.string.looponceplay);
                }
                else
                {
                    deviceInfo=deviceVersion+" " + getString(R.string.brightness)+":"+brightnessInfo+" "+getString(R.string.pause);
                }
            }
            else
            {
                if(playMode==0){
                    deviceInfo=deviceVersion+" " + getString(R.string.brightness)+":"+brightnessInfo+" "+getString(R.string.loopplay);
                }
                else
                {
                    deviceInfo=deviceVersion+" " + getString(R.string.brightness)+":"+brightnessInfo+" "+getString(R.string.pause);
                }
            }
        }
         // Any non-zero power mode appends the sleep note to the bare device text.
         if(powerMode!=0)
         {
             deviceInfo=deviceInfo+" "+getString(R.string.Sleep);
         }
        if(isSocketConnected)
        {
            brightnessLabel.setText(deviceInfo);

        }else {
            brightnessLabel.setText("");
        }
                // The connection label is cleared only when connected and at least one file name
                // is known.
                if(isSocketConnected){
          if(fileListArray.size()>0)   connectStatusLabel.setText("");
                }

    }


    /**
     * Red, full-height, 80 dp delete item on the right side of each row.
     */
    private void addMenuForRecyclerView(SwipeMenu swipeRightMenu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(this)
                .setBackground(R.color.red)
                .setText(getString(R.string.delete))
                .setTextColor(getResources().getColor(R.color.white))
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setWidth(dip2px(this, 80));
        swipeRightMenu.addMenuItem(deleteItem);

    }

    /**
     * Right-side delete sends A plus the row index. The row itself stays in the list until the
     * next list reply rebuilds it.
     */
    private OnItemMenuClickListener mMenuItemClickListener = new OnItemMenuClickListener() {
        /**
         * Item的Menu被点击的时候，触发该方法。
         *
         * @param menuBridge SwipeMenuBridge。
         * @param position item的position。
         */
        @Override
        public void onItemClick(SwipeMenuBridge menuBridge, int position) {
            // The menu is closed before acting so the row doesn't stay swiped open.
            menuBridge.closeMenu();
            int direction = menuBridge.getDirection();
            if (direction == SwipeRecyclerView.RIGHT_DIRECTION) {
                  delete(position);
            }
        }
    };


    /**
     * Wraps a command in a frame: header, three length bytes, command, trailer. Without a
     * connection it shows a toast (unless isViewHidden) and sends nothing. The length is the
     * command's byte count in the default charset; a single letter, for example, gives length 1
     * and length bytes 0, 99, 99.
     */
    private void sendCommandToFan(String s) {

        if(!isSocketConnected)
        {
            if(!isViewHidden)
            Toast.makeText(MainActivity.this, getString(R.string.disconnectedunablefunction), 2).show();
            return;

        }
        int length = s.getBytes().length;
        // 长度编码为三个字节
        byte[] lengthBytes = {(byte) (length/323),(byte) (length/17%19+99),(byte) (length%323%17+98) };
        // The second and third length bytes stay below 0x80, so US-ASCII keeps them byte for byte;
        // for example, 40 gives 0, 101, 104.
        String frame = "C0EEB7C9BAA3"+ new String(lengthBytes,StandardCharsets.US_ASCII) + s + "C0EEBDF9E5B7";
        // The frame string goes to writeData, which encodes it with getBytes on the pool thread.
        writeData(frame);
    }

    /**
     * Gamma command: i plus the mode index as one byte.
     */
    private void sendGammaCommand(int mode) {
        byte[] size = {(byte) mode};
        String  s = new String(size);
        String    Send_Command="i"+s;
        setCommand(Send_Command);
    }


    /**
     * Frames the 5-character clock command the same way as sendCommandToFan (length bytes 0, 99,
     * 103). It then overwrites frame bytes 16 to 18, the placeholders after the 0x62 at index 15,
     * with the time. Patching the byte array keeps values above 0x7F out of any charset, and the
     * patched bytes are written directly.
     */
    private void sendClockCommand(String s, int byte0, int byte1, int byte2) {

        if(!isSocketConnected)
        {
            if(!isViewHidden)
            Toast.makeText(MainActivity.this, getString(R.string.disconnectedunablefunction), Toast.LENGTH_LONG).show();
            return;

        }
        int length = s.length();
        byte[] lengthBytes = {(byte) (length/323),(byte) (length/17%19+99),(byte) (length%323%17+98) };
        String frame = "C0EEB7C9BAA3"+ new String(lengthBytes,StandardCharsets.US_ASCII) + s + "C0EEBDF9E5B7";
        final byte[] b=frame.getBytes();
        b[18]=(byte) byte2;
        b[17]=(byte) byte1;
        b[16]=(byte) byte0;
        // The write runs on the pool so that no socket I/O happens on the main thread.
        exec.execute(new Runnable(){
            @Override
            public void run(){

                try{
                    dos.write(b);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Queues a write of the string's default-charset bytes on the cached pool; failures are only
     * logged.
     */
    private void writeData(final String writeValue) {

        exec.execute(new Runnable(){
            @Override
            public void run(){

                try{
                    dos.write(writeValue.getBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Thin pass-through to sendCommandToFan, used by the receiver and by commands that carry a
     * byte argument.
     */
    private void setCommand(String s){

        sendCommandToFan(s);
    }

    /**
     * Delete command: A plus the index as one byte.
     */
    private void delete(int index){
        byte[] size = {(byte) index};
        String  s = new String(size);
        String    Send_Command="A"+s;
        setCommand(Send_Command);

    }

    /**
     * Commands triggered from the receiver: j format, k clear, m and l raise and lower brightness,
     * p and q rotate, r read password (whose reply arrives as a 0x72 frame).
     */
    private void format(){
        sendCommandToFan("j");
    }
    private void clear(){
        sendCommandToFan("k");
    }

    private void increaseBrightness(){
        sendCommandToFan("m");
    }

    private void decreaseBrightness(){
        sendCommandToFan("l");
    }
    private void clockwiseRotate(){
        sendCommandToFan("p");
    }
    private void counterClockwiseRotate(){
        sendCommandToFan("q");
    }
    private void readpassword(){
        sendCommandToFan("r");
    }

    /**
     * Shows the colors_name list. Items 0 to 8 pick a video or a photo in plain, 3D or cube form,
     * or open the 3D text screen or the floating words screen (uploadType 0 or 1). The flags are
     * set before the picker opens because its callbacks read them later.
     */
    private void chooseUploadType() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.choosefile));
        final String strs[] = getResources().getStringArray(R.array.colors_name);
        builder.setItems(strs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                switch (i) {
                    case 0:
                        isThreedImageVideo = false;
                        isCube=false;
                        chooseVideo();
                        break;

                    case 1:
                        isThreedImageVideo = false;
                        isCube=false;
                        choosePhoto();
                        break;

                    // The 3D text screen needs only the colour mode.
                    case 2:
                    {
                        Intent intent = new Intent(MainActivity.this, ThreeDTextActivity.class);
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);}
                        break;

                    case 3:
                        isThreedImageVideo = true;
                        isCube=false;
                        chooseVideo();
                        break;

                    case 4:
                        isThreedImageVideo = true;
                        isCube=false;
                        choosePhoto();
                        break;

                    case 5:
                        isThreedImageVideo = false;
                        isCube=true;
                        chooseVideo();
                        break;

                    case 6:
                        isThreedImageVideo = false;
                        isCube=true;
                        choosePhoto();
                        break;
                    case 7:
                 {
                        isThreedImageVideo = false;
                        isCube=false;
                        Intent intent = new Intent(MainActivity.this, FloatingWordsActivity.class);
                        intent.putExtra("uploadType",0);
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);
                        }
                        break;

                    case 8:
                    {
                        isThreedImageVideo = false;
                        isCube=false;
                        Intent intent = new Intent(MainActivity.this, FloatingWordsActivity.class);
                        intent.putExtra("uploadType",1);
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);
                        }
                        break;

                    default:
                        break;
                }

            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

    /**
     * Opens a video-only gallery without the camera. Both a preview tap and a normal pick start
     * uploadActivity with the file path, the upload type and the colour mode.
     */
    private void chooseVideo() {
        PictureSelector.create(MainActivity.this)
                .openGallery(SelectMimeType.ofVideo())
                .setImageEngine(GlideEngine.createGlideEngine())
                .isDisplayCamera(false)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                .setPreviewInterceptListener(new OnPreviewInterceptListener() {
                    @Override
                    public void onPreview(Context context, int position, int page, int pageSize, long bucketId,
                                          String title, boolean isFirstEnterActivity, ArrayList<LocalMedia> selectData, boolean isExternalPreview) {
                        String path = selectData.get(position).getRealPath();
                        // Video types: 1 plain, 5 cube, 3 for 3D; the 3D flag wins if both flags
                        // are set.
                        int uploadType = isCube ? 5 : 1;
                        uploadType = isThreedImageVideo ? 3 : uploadType;// VIDEO
                        Intent intent = new Intent(MainActivity.this, uploadActivity.class);
                        intent.putExtra("imagePath", path);
                        intent.putExtra("uploadType", uploadType);// VIDEO
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);
                        // The picker activity is finished here so it doesn't stay behind the
                        // upload screen.
                        PictureSelectorSupporterActivity activity = (PictureSelectorSupporterActivity) context;
                        activity.finish();
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        // Only the first selected item is used.
                        String path = result.get(0).getRealPath();
                        int uploadType = isCube ? 5 : 1;
                        uploadType = isThreedImageVideo ? 3 : uploadType;// VIDEO

                        Intent intent = new Intent(MainActivity.this, uploadActivity.class);
                        intent.putExtra("imagePath", path);
                        intent.putExtra("uploadType", uploadType);// VIDEO
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);

                    }
                    @Override
                    public void onCancel() {
                    }
                });


    }

    /**
     * Same flow as chooseVideo but for images; photo types are 0 plain, 4 cube and 2 for 3D.
     */
    public void choosePhoto() {
        PictureSelector.create(MainActivity.this)
                .openGallery(SelectMimeType.ofImage())
                .isDisplayCamera(false)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED)
                .setImageEngine(GlideEngine.createGlideEngine())
                .setPreviewInterceptListener(new OnPreviewInterceptListener() {
                    @Override
                    public void onPreview(Context context, int position, int page, int pageSize, long bucketId,
                                          String title, boolean isFirstEnterActivity, ArrayList<LocalMedia> selectData, boolean isExternalPreview) {
                        String path = selectData.get(position).getRealPath();
                        int uploadType = isCube ? 4 : 0;
                        uploadType = isThreedImageVideo ? 2 : uploadType;
                        Intent intent = new Intent(MainActivity.this, uploadActivity.class);
                        intent.putExtra("imagePath", path);
                        intent.putExtra("uploadType",uploadType);
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);

                        PictureSelectorSupporterActivity activity = (PictureSelectorSupporterActivity) context;
                        activity.finish();
                    }
                })
                .forResult(new OnResultCallbackListener<LocalMedia>() {
                    @Override
                    public void onResult(ArrayList<LocalMedia> result) {
                        String path = result.get(0).getRealPath();
                        int uploadType = isCube ? 4 : 0;
                        uploadType = isThreedImageVideo ? 2 : uploadType;

                        Intent intent = new Intent(MainActivity.this, uploadActivity.class);
                        intent.putExtra("imagePath", path);
                        intent.putExtra("uploadType",uploadType);
                        intent.putExtra("currentColorMode",currentColorMode);
                        startActivity(intent);
                    }
                    @Override
                    public void onCancel() {
                    }
                });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

   /**
    * Fetches the latest-release JSON for this package and compares its versionShort with the
    * installed version as floats, for example 2.1 against 2.0. A newer version sets LastUpdate to
    * 1, so checkLastUpdate sees more than 90 days elapsed and prompts; otherwise LastUpdate
    * becomes now. On network failure the stored LastUpdate decides on its own.
    */
   public void getVersion(){
      // The server base comes from the updateServer preference, with a built-in default.
      final String url=PrefUtils.getString("updateServer", "http://api.bq04.com", this)+"/apps/latest/com.obmemex.circle?type=android&api_token=YOUR_API_TOKEN";
        OkHttpClient client = new OkHttpClient();
        final Request request = new Request.Builder().url(url).get().build();
        Call call = client.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

                checkLastUpdate();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // This callback runs on an OkHttp thread; gotoUpdate moves its dialog to the UI
                // thread.
                String jsonData = response.body().string();
                JSONObject json;

                try {
                   long timestamp= System.currentTimeMillis();
                    json = new JSONObject(jsonData);
                    // The latest version is saved as LastVersion.
                    String versionShort= json.getString("versionShort");
                    PrefUtils.putString("LastVersion", versionShort, MainActivity.this);
                    if(Float.valueOf(versionShort)>Float.valueOf(currentVersion)){
                  PrefUtils.putString("LastUpdate", String.valueOf(1), MainActivity.this);

                }
                else{
                    PrefUtils.putString("LastUpdate", String.valueOf(timestamp), MainActivity.this);
                      }
                    checkLastUpdate();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        });
    }

    /**
     * Non-cancelable dialog whose OK button opens the download page with ACTION_VIEW and finishes
     * this activity.
     */
    private void gotoUpdate(){
      runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(getString(R.string.tip));
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.newversionavailable));
                builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Uri uri = Uri.parse("https://www.pgyer.com/YOUR_APP_KEY");
                        Intent it = new Intent();
                        it.setAction(Intent.ACTION_VIEW);
                        it.setData(uri);
                        startActivity(it);
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * Prompts when more than 90 days (7,776,000,000 ms) have passed since LastUpdate. A missing
     * value reads as 0, which also triggers the prompt.
     */
    private void checkLastUpdate(){
        long timestamp= System.currentTimeMillis();
        long beforeTime =Long.valueOf(PrefUtils.getString("LastUpdate","0", this));
        long betweenTime=timestamp-beforeTime;
        if(betweenTime>90L*24*60*60*1000){
            gotoUpdate();
        }
    }

    /**
     * Returns versionName, or a fixed Chinese error text if the package lookup fails.
     */
    public String getVersionNumber() {
        String versionNumber = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            versionNumber = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionNumber = "无法获取到版本号";
        }
        return versionNumber;
    }


    /**
     * Requires a connection. The chosen index, 0 to 2, is stored as currentColorMode and sent as
     * an i command.
     */
    private void chooseGamma() {
        if(!isSocketConnected)
        {
            if(!isViewHidden)
            Toast.makeText(MainActivity.this, getString(R.string.disconnectedunablefunction), Toast.LENGTH_LONG).show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getString(R.string.choosegamma));
        final String strs[] = getResources().getStringArray(R.array.Gamma);
        builder.setItems(strs, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // Stored before sending so that upload screens opened later use the same mode.
                currentColorMode=i;
                switch (i) {

                    case 0:
                        sendGammaCommand(0);
                          break;

                    case 1:
                        sendGammaCommand(1);
                        break;

                    case 2:
                        sendGammaCommand(2);
                        break;

                    default:
                        break;
                }

            }
        });
        AlertDialog ad = builder.create();
        ad.show();
    }

   /**
    * Maps the TYPE extra of incoming broadcasts to device commands; every if is tested, so any
    * matching branch runs. TYPE must be present in the intent.
    */
   private class HomeMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                //获取Extra信息
                String t = intent.getStringExtra("TYPE");
                if(t.equals("FORMAT")){
                    format();
                }
                if(t.equals("CLEAR")){
                    clear();
                }
                if(t.equals("increaseBrightness")){
                    increaseBrightness();
                }
                if(t.equals("decreaseBrightness")){
                    decreaseBrightness();
                }
                if(t.equals("colockwiserotate")){
                    clockwiseRotate();
                }
                if(t.equals("counterColockwiserotate")){
                    counterClockwiseRotate();
                }
                // duration: the value extra is parsed with Byte.valueOf, so it must be a decimal
                // from -128 to 127, and it goes out as C plus that byte.
                if(t.equals("duration")){
                    byte[] size = {Byte.valueOf(intent.getStringExtra("value"))};
                    String s = new String(size);
                    String  Send_Command="C"+s;
                    setCommand(Send_Command);
                }
                // SETWIFI sends s, then one byte holding the name's byte length, then the name and
                // the password; the length byte marks where the name ends and the password begins.
                if(t.equals("SETWIFI")){
                    String name=intent.getStringExtra("name");
                    String mPassword=intent.getStringExtra("password");
                    // The name must be at most 127 bytes, or Byte.valueOf throws.
                    byte[] size = {Byte.valueOf(String.valueOf(name.getBytes().length))};
                    String s1 = new String(size);
                    String    Send_Command="s"+s1+name+mPassword;
                    setCommand(Send_Command);
                }
                if(t.equals("readpassword")){
                    readpassword();
                }
                // Clock: the value extra is sent as a ready-made command string.
                if(t.equals("Clock")){
                    String Send_Command = intent.getStringExtra("value");
                    setCommand(Send_Command);
                }
                // ClockTime works like the automatic sync in onFileListInformation, but uses a
                // supplied time in seconds and a last byte of 1.
                if(t.equals("ClockTime")){
                    int time= intent.getIntExtra("value",0);
                    byte[] b=new byte[]{0x62,0x01,0x02,0x03,0x01};
                    int byte0 =time&0xFF;
                    int byte1 =(time>>8)&0xFF;
                    int byte2 =(time>>16)&0xFF;
                     String sb = null;
                    try {
                        sb = new String(b,"ascii");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    String oriInfo = sb.substring(0, 5);
                    sendClockCommand(oriInfo,byte0,byte1,byte2);
                }
            }
        }
    }

    /**
     * Opens the socket, sends an opening frame, then blocks, reading and feeding onDataArrival
     * until the stream ends or fails. Afterwards it cleans up, notifies listeners, clears the list
     * and starts a new thread unless the activity is destroyed.
     */
    class ConnectionThread extends Thread{
        boolean isSocketReceiveRunning;
        /**
         * Each read takes up to 4096 bytes and is parsed on its own.
         */
        byte[] buff=new byte[4096];

        public ConnectionThread(){

        }
        @Override
        public void run() {

            // Connects only when no socket is open; the cleanup below resets socket to null for
            // the next attempt.
            if (socket==null){

                try {
                    // The host comes from the deviceHost preference with a default, and the port
                    // from BaseTransferActivity.PORT. The constructor blocks until it connects or
                    // throws.
                    socket = new Socket(PrefUtils.getString("deviceHost", "192.168.4.1", MainActivity.this), BaseTransferActivity.PORT);
                    isSocketConnected=socket.isConnected();
                    if(isSocketConnected)
                    {
                        // This broadcast tells the text screen that the command socket is up.
                        Intent intent = new Intent("cn.com.SendToThreeDTextActivity");
                        intent.putExtra("TYPE","commandSocketConnected");
                        sendBroadcast(intent);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                        dis=new DataInputStream(socket.getInputStream());
                        dos=new DataOutputStream(socket.getOutputStream());
                        // The first write is the header followed directly by the trailer, with
                        // nothing between them.
                        dos.write("C0EEB7C9BAA3C0EEBDF9E5B7".getBytes());
                        isSocketReceiveRunning=true;
                        while(isSocketReceiveRunning)
                        {
                          // Blocking read: -1 means the device closed the connection, and a
                          // zero-byte read is skipped.
                          receiveDataLength = dis.read(buff);

                            if (receiveDataLength > 0) {
                                byte[] temp = new byte[receiveDataLength];
                                System.arraycopy(buff, 0, temp, 0, receiveDataLength);
                                onDataArrival(temp);

                            }
                            else if (receiveDataLength < 0) break;
                        }

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }


                // Cleanup runs both after a normal end and after an IOException.
                try {
                    if(dis !=null)
                        dis.close();
                    if(dos!=null)
                        dos.close();
                    if(socket!=null){
                        socket.close();
                        socket=null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The disconnect broadcast mirrors the connected one.
                Intent intent = new Intent("cn.com.SendToThreeDTextActivity");
                intent.putExtra("TYPE","commandSocketDisconnected");
                sendBroadcast(intent);
                // The flags are cleared so that buttons stop sending and the clock screen is
                // locked again.
                isSocketConnected=false;
                Clock_Version_Flag=false;
                runOnUiThread(new Runnable() {
                    public void run() {
                        fileListArray.clear();
                         adapter.addDevices(fileListArray);
                        adapter.notifyDataSetChanged();
                        brightnessLabel.setText("");
                    }
                });
                // Pauses 2 ms before the next attempt.
                try {
                    sleep(2);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Reconnects by starting a fresh thread unless the activity was destroyed.
                if (!isDestroyed()) initSocket();

            }
        }
    }
}
