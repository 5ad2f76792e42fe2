/*
 * Form for changing a Wi-Fi name and password. On save, it checks in order the new password
 * length, the name length, that the old password matches, and that the confirmation matches. The
 * first check that fails shows a message and stops. When all pass, it broadcasts the new name and
 * password to receivers in this app and shows a confirmation dialog whose OK button closes the
 * screen.
 */
package com.obmemex.circle;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obmemex.circle.Utily.BaseActivity;
import com.gyf.barlibrary.ImmersionBar;

public class WifiSettingActivity extends BaseActivity {

    private Button saveButton;
    private TextView textViewWifiName;
    private TextView textViewOldWifiPassword;
    private TextView textViewNewpassword;
    private TextView textViewConfirmNewPassword;
    private EditText editTextWifiName;
    private EditText editTextOldWifiPassword;
    private EditText editTextNewPassword;
    private EditText editTextConfirmNewPassword;
    private ImageButton exitButton;
    /**
     * Taken from the launching intent's password extra and compared on save with the typed old
     * password.
     */
    private String originalPassword;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        originalPassword=getIntent().getStringExtra("password");
        saveButton = findViewById(R.id.saveButton);
        // The listener reads edit fields that are assigned further down in onCreate; clicks can
        // only arrive after onCreate returns, so those fields are set by then.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String wifiname=editTextWifiName.getText().toString();
                String newpass=editTextNewPassword.getText().toString();
                String confirmpass=editTextConfirmNewPassword.getText().toString();
                String oldpass=editTextOldWifiPassword.getText().toString();
                // Lengths 8 to 16 inclusive pass: 7 or 17 characters are refused.
                if(newpass.length()<8 || newpass.length()>16)
                {
                    showMessage(getString(R.string.password) + " " + getString(R.string.length816), getString(R.string.tip));

                    return;
                }

                // The name uses the same 8 to 16 character limit as the password.
                if(wifiname.length()<8 || wifiname.length()>16)
                {
                    showMessage(getString(R.string.wifiname) + " " + getString(R.string.length816), getString(R.string.tip));
                    return;
                }
                // The comparison is exact and case-sensitive.
                if(!originalPassword.equals(oldpass))
                {
                    showMessage(getString(R.string.passwordnotmatch), getString(R.string.tip));

                    return;
                }
                if(!confirmpass.equals(newpass))
                {
                    showMessage(getString(R.string.confirmPasswordnotmatch), getString(R.string.tip));
                    return;
                }
                // setPackage limits delivery to receivers in this app, which read TYPE SETWIFI
                // together with the name and password extras.
                Intent intent = new Intent("com.obmemex.3dcircle");
                intent.setPackage(getPackageName());
                intent.putExtra("TYPE", "SETWIFI");
                intent.putExtra("name", wifiname);
                intent.putExtra("password", newpass);
                sendBroadcast(intent);
                // Uses the same layout and sizing as showMessage, but OK here also finishes the
                // activity. The dialog appears right after the broadcast, without waiting for any
                // reply.
                final AlertDialog dlg = new AlertDialog.Builder(WifiSettingActivity.this, R.style.AlertDialogSetWifiPassword).create();
                int width = getResources().getDisplayMetrics().widthPixels;
                View view = View.inflate(WifiSettingActivity.this, R.layout.messagelayout, null);
                dlg.setView(view);

                Window window = dlg.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

                dlg.show();

                // 获取对话框当前的参值
                android.view.WindowManager.LayoutParams p = dlg.getWindow().getAttributes();
                p.y = -150;
                p.width = (int) (width * 0.8);
                p.height = getPixelsFromDp(165);

                dlg.getWindow().setAttributes(p);

                dlg.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);

                TextView tvTitle = view.findViewById(R.id.textViewAddWifiTitle);
                tvTitle.setText(getString(R.string.tip));
                TextView tvContent = view.findViewById(R.id.textViewContent);
                tvContent.setText(getString(R.string.wifichanged));
                Button btn_ok = view.findViewById(R.id.btn_ok);
                btn_ok.setText(getString(R.string.ok));

                btn_ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dlg.dismiss();
                        finish();
                    }
                });
            }
        });
        // Labels and hints come from string resources.
        textViewWifiName = findViewById(R.id.textViewWifiName);
        textViewWifiName.setText(getString(R.string.wifiname));
        textViewOldWifiPassword = findViewById(R.id.textViewOldWifiPassword);
        textViewOldWifiPassword.setText(getString(R.string.oldpassword));
        textViewNewpassword = findViewById(R.id.textViewNewpassword);
        textViewNewpassword.setText(getString(R.string.newpassword));
        textViewConfirmNewPassword = findViewById(R.id.textViewConfirmNewPassword);
        textViewConfirmNewPassword.setText(getString(R.string.confirmpassword));
        editTextWifiName = findViewById(R.id.editTextWifiName);
        editTextWifiName.setHint(getString(R.string.inputwifiname));
        editTextOldWifiPassword = findViewById(R.id.editTextOldWifiPassword);
        editTextOldWifiPassword.setHint(getString(R.string.oldpassword));
        editTextNewPassword = findViewById(R.id.editTextNewPassword);
        editTextNewPassword.setHint(getString(R.string.newpassword));
        editTextConfirmNewPassword = findViewById(R.id.editTextConfirmNewPassword);
        editTextConfirmNewPassword.setHint(getString(R.string.confirmpassword));
        exitButton = findViewById(R.id.imageButtonExit);

        // Leaves without validating or broadcasting anything.
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImmersionBar.with(this).init();
        // Locks this screen to portrait.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}
