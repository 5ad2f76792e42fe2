/*
 * Settings screen for a device that is controlled by broadcasts: most taps send a broadcast with
 * action "com.obmemex.3dcircle" and a "TYPE" extra naming the command, and other components
 * receive it. Format and clear first go through a confirm dialog, and the play duration goes
 * through a text-entry dialog that checks the input before sending. The Wi-Fi button works as a
 * request and reply: it asks for the password, and a "passwordreturn" broadcast on
 * "com.config.3dcircle" opens the Wi-Fi screen. A language choice is saved, applied to the
 * resources, and then the visible labels are re-read.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.obmemex.circle.Utily.BaseActivity;
import com.obmemex.circle.Utily.PrefUtils;
import com.gyf.barlibrary.ImmersionBar;

import java.util.Locale;

public class SettingMainActivity extends BaseActivity {
    private Button formatButton,clearDiskButton;
    private ImageButton increaseBrightButton,decreaseBrightButton,clockwiseRotateButton,counterClockwiseRotateButton,exitButton;
    private TextView textViewBrightness,textViewParam,textViewRotation,buttonWifiSetting,buttonDuration,deviceManageTextview;
    /**
     * Holds the most recent language dialog, replaced each time chooseLanguage runs.
     */
    private AlertDialog alertDialog = null;
    private String originalPassword;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it only gets replies while this
     * activity exists.
     */
    private HomeMsgReceiver homeReceiver;
    private InputMethodManager mInputMethodManager;
    private Button wifiSettingButton,chooseLanguageButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_main);
        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        clearDiskButton=findViewById(R.id.buttonFormatClearDisk);
        textViewBrightness=findViewById(R.id.textViewBrightness);
        textViewParam=findViewById(R.id.textViewParam);
        formatButton=findViewById(R.id.buttonFormat);
        originalPassword = getIntent().getStringExtra("password");
        textViewRotation = findViewById(R.id.textViewRotation);
        // The same view is looked up again as wifiSettingButton below: this field is used to set
        // its label and the other to set its click listener.
        buttonWifiSetting = findViewById(R.id.buttonWifiSetting);
        chooseLanguageButton=findViewById(R.id.buttonChooseLanguage);
        buttonDuration = findViewById(R.id.buttonDuration);
        buttonDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                playDuration();
            }
        });

        clockwiseRotateButton = findViewById(R.id.imageButtonRotateWise);
        clockwiseRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each control sends only a command name in "TYPE" and updates no local state, so
                // this screen never reflects the device's current rotation or brightness.
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "colockwiserotate");
                sendBroadcast(intent);
            }
        });

        wifiSettingButton = findViewById(R.id.buttonWifiSetting);
        wifiSettingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.obmemex.3dcircle");
                // Only asks for the current password. WifiSettingActivity is opened later, by
                // HomeMsgReceiver, when the "passwordreturn" reply arrives.
                intent.putExtra("TYPE", "readpassword");
                sendBroadcast(intent);
            }
        });
        counterClockwiseRotateButton = findViewById(R.id.imageButtonRotateCountwise);
        counterClockwiseRotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "counterColockwiserotate");
                sendBroadcast(intent);
            }
        });
        increaseBrightButton = findViewById(R.id.imageButtonIncreaseBrightness);
        increaseBrightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "increaseBrightness");
                sendBroadcast(intent);
            }
        });
        decreaseBrightButton = findViewById(R.id.imageButtonDecreaseBright);
        decreaseBrightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "decreaseBrightness");
                sendBroadcast(intent);
            }
        });
        exitButton = findViewById(R.id.imageButtonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        formatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                format();
            }
        });
        clearDiskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });
        chooseLanguageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseLanguage();
            }
        });
        deviceManageTextview=findViewById(R.id.textViewDeviceManage);
        // Applies the ImmersionBar status and navigation bar styling to this activity.
        ImmersionBar.with(this).init();
        homeReceiver = new HomeMsgReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.config.3dcircle");
        // Not exported, so only broadcasts from this app reach the receiver, such as the password
        // reply.
        ContextCompat.registerReceiver(this, homeReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // Sets every label from string resources, so the texts match the current locale from the
        // start.
        refreshUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers the case where onCreate failed before the receiver was created.
        // Without unregistering, the receiver would leak with the destroyed activity.
        if (homeReceiver != null) {
            unregisterReceiver(homeReceiver);
        }
    }
    /**
     * Shows a picker for the two languages. The item index chooses both the stored preference code
     * and the Locale.
     */
    private void chooseLanguage(){
        final String[] languageArrays = {"中文", "English"};
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingMainActivity.this);
        builder.setTitle(getString(R.string.chooselanguage));
        builder.setItems(languageArrays, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 is "中文", stored as "cn" with simplified Chinese. Index 1 is "English",
                // stored as "en". Any other index does nothing.
                if(which == 0){
                    PrefUtils.putString("language", "cn",SettingMainActivity.this);
                    changeAppLanguage(Locale.SIMPLIFIED_CHINESE);
                    // Views already on screen keep their old text after a locale change, so the
                    // labels must be fetched again to show the new language.
                    refreshUI();
                }else if (which == 1){
                    PrefUtils.putString("language", "en",SettingMainActivity.this);
                    changeAppLanguage(Locale.ENGLISH);
                    refreshUI();
                }
            }
        });
        alertDialog = builder.create();
        alertDialog.show();
        // Runs right after the dialog is shown, locking the activity to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }
    private void refreshUI(){
        deviceManageTextview.setText(getString(R.string.devicemanage));
        formatButton.setText(getString(R.string.format));
        clearDiskButton.setText(getString(R.string.clearDeviceStorage));
        textViewParam.setText(getString(R.string.parametersetting));
        textViewBrightness.setText(getString(R.string.brightness));
        textViewRotation.setText(getString(R.string.imageAdjust));
        chooseLanguageButton.setText(getString(R.string.language));
        buttonWifiSetting.setText(getString(R.string.wifipasssetting));
        buttonDuration.setText(getString(R.string.playTimeLimit));
    }
    /**
     * Changes the locale of this activity's Resources, so later getString calls return texts in
     * that language. It does not save the choice; chooseLanguage stores that in PrefUtils.
     */
    public void changeAppLanguage(Locale locale){
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration configuration = getResources().getConfiguration();
        // 应用用户选择语言
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
        } else {
            configuration.locale = locale;
        }
        getResources().updateConfiguration(configuration, dm);
    }
    /**
     * Asks for confirmation, then sends the "FORMAT" command. Cancel only closes the dialog.
     */
    private void format(){
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int deviceWidth = getResources().getDisplayMetrics().widthPixels; // 屏幕宽度
        View messageWithCancel = View.inflate(SettingMainActivity.this, R.layout.messagewithcancellayout, null);
        dialog.setView(messageWithCancel);
        Window window = dialog.getWindow();
        // Set before show so the open keyboard neither resizes nor pans the dialog window.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        // The layout params are read and changed after show(), and setAttributes then applies them
        // to the visible window.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Offsets the window 150 px vertically from its gravity position.
        lp.y = -150;
        // Width is 90% of screen width: on a 1080 px wide screen, (int)(0.9 * 1080) = 972 px.
        lp.width = (int) (0.9 * deviceWidth);
        // Height is fixed at 165 dp, converted to pixels for the current density.
        lp.height = getPixelsFromDp(165);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        // The title view id is shared with the Wi-Fi password dialog layout. Here it only shows
        // the tip title.
        TextView titleHintTextView = messageWithCancel.findViewById(R.id.textViewAddWifiTitle);
        titleHintTextView.setText(getString(R.string.tip));
        TextView contentTextview = messageWithCancel.findViewById(R.id.textViewContent);
        contentTextview.setText(getString(R.string.confirmformat));
        Button cancelButton = messageWithCancel.findViewById(R.id.btn_cancel);
        cancelButton.setText(getString(R.string.Cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button okButton = messageWithCancel.findViewById(R.id.btn_ok);
        okButton.setText(getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the command first, then closes the dialog. No reply to this command is
                // handled on this screen.
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "FORMAT");
                sendBroadcast(intent);
                dialog.dismiss();
            }
        });
    }
    /**
     * Same dialog as format, except for the message text and the "CLEAR" command sent on OK.
     */
    private void clear(){
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int deviceWidth = getResources().getDisplayMetrics().widthPixels; // 屏幕宽度
        View messageWithCancel = View.inflate(SettingMainActivity.this, R.layout.messagewithcancellayout, null);
        dialog.setView(messageWithCancel);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = -150;
        lp.width = (int) (0.9 * deviceWidth);
        lp.height = getPixelsFromDp(165);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        TextView titleHintTextView = messageWithCancel.findViewById(R.id.textViewAddWifiTitle);
        titleHintTextView.setText(getString(R.string.tip));
        TextView contentTextview = messageWithCancel.findViewById(R.id.textViewContent);
        contentTextview.setText(getString(R.string.confirmclear));
        Button cancelButton = messageWithCancel.findViewById(R.id.btn_cancel);
        cancelButton.setText(getString(R.string.Cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button okButton = messageWithCancel.findViewById(R.id.btn_ok);
        okButton.setText(getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "CLEAR");
                sendBroadcast(intent);
                dialog.dismiss();
            }
        });
    }
    /**
     * Uses the text-field layout, so the content view is an EditText where the user types the
     * duration instead of a fixed message.
     */
    private void playDuration(){
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int deviceWidth = getResources().getDisplayMetrics().widthPixels; // 屏幕宽度
        View messagewithtextandcancel = View.inflate(SettingMainActivity.this, R.layout.messagewithtextfieldlayout, null);
        dialog.setView(messagewithtextandcancel);
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.y = -150;
        lp.width = (int) (0.9 * deviceWidth);
        lp.height = getPixelsFromDp(165);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);
        TextView titleHintTextView = messagewithtextandcancel.findViewById(R.id.textViewAddWifiTitle);
        titleHintTextView.setText(getString(R.string.tip));
        final EditText contentTextview = messagewithtextandcancel.findViewById(R.id.textViewContent);
        // Only a hint is set, so the field starts empty each time the dialog opens.
        contentTextview.setHint(getString(R.string.inputplayduration));
        Button cancelButton = messagewithtextandcancel.findViewById(R.id.btn_cancel);
        cancelButton.setText(getString(R.string.Cancel));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button okButton = messagewithtextandcancel.findViewById(R.id.btn_ok);
        okButton.setText(getString(R.string.ok));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog closes before the input is checked. A bad entry shows a message but
                // does not reopen the input dialog.
                dialog.dismiss();
                String content = contentTextview.getText().toString();
                // An empty string would also fail the regex below, and both cases show the same
                // message.
                if(content.length() == 0){
                    showMessage(getString(R.string.durationnontempty),getString(R.string.tip));
                    return;
                }
                // Allows only 1 to 200 ASCII digits: "30" passes, while "3.5", "-1" and " 30"
                // fail. No upper bound on the number itself is checked.
                if (!content.matches("^[0-9]{1,200}$")){
                    showMessage(getString(R.string.durationnontempty),getString(R.string.tip));
                    return;
                }
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.putExtra("TYPE", "duration");
                // Sent as the digit string as typed, without parsing, so leading zeros such as
                // "007" are kept.
                intent.putExtra("value", content);
                sendBroadcast(intent);
            }
        });
    }
    /**
     * Handles replies on "com.config.3dcircle". Only the "passwordreturn" type is acted on, and
     * every other type is ignored.
     */
    private class HomeMsgReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            String mTag = intent.getStringExtra("TYPE");
            // Calling equals on the literal handles a missing "TYPE" extra without a
            // NullPointerException.
            if ("passwordreturn".equals(mTag)) {
                Intent intent1 = new Intent(SettingMainActivity.this,WifiSettingActivity.class);
                // Passes the reply's "value" on as the "password" extra. If the reply has no
                // value, the extra is null.
                intent1.putExtra("password",intent.getStringExtra("value"));
                startActivity(intent1);
            }
        }
    }
}
