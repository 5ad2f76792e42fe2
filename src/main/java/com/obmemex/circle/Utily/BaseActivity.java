/*
 * Base activity with static helpers for unit conversion and time formatting, plus instance helpers
 * for a styled one-button message dialog and for hiding the keyboard. Subclasses such as the Wi-Fi
 * settings screen call showMessage and getPixelsFromDp.
 */
package com.obmemex.circle.Utily;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obmemex.circle.R;

public class BaseActivity extends AppCompatActivity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    /**
     * Multiplies by the display density and adds 0.5 before truncating, so positive results round
     * to the nearest pixel. For example, 10 dp at density 2.625 gives 26.75, which becomes 26.
     */
    public static int dip2px(Context context, float dpValue) {
        return (int) ((context.getResources().getDisplayMetrics().density * dpValue) + 0.5f);
    }

    /**
     * Returns the screen width in dp, not in pixels. For example, 1080 px at density 2.75 gives
     * 392.
     */
    public static int screenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
        int widthPixels = displayMetrics.widthPixels;
        return (int) (((float) widthPixels) / displayMetrics.density);
    }
    /**
     * Shows a dialog inflated from messagelayout with the given title and text. Its OK button only
     * dismisses it.
     */
    public void showMessage(String info,String title){
        final AlertDialog dlg = new AlertDialog.Builder(this, R.style.AlertDialogSetWifiPassword).create();
        int width = getResources().getDisplayMetrics().widthPixels;
        View view = View.inflate(this, R.layout.messagelayout, null);
        dlg.setView(view);

        Window window = dlg.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        dlg.show();

        // 获取对话框当前的参值
        android.view.WindowManager.LayoutParams p = dlg.getWindow().getAttributes();
        // The window is offset 150 px upward from its gravity position, takes 80% of the screen
        // width in pixels, and is 165 dp tall. These attributes are applied after show, on the
        // shown window.
        p.y = -150;
        p.width = (int) (width * 0.8);
        p.height = getPixelsFromDp(165);

        dlg.getWindow().setAttributes(p);

        dlg.getWindow().setBackgroundDrawableResource(R.drawable.whiteroundbackground);

        TextView tvTitle = view.findViewById(R.id.textViewAddWifiTitle);
        tvTitle.setText(title);
        TextView tvContent = view.findViewById(R.id.textViewContent);
        tvContent.setText(info);
        Button btn_ok = view.findViewById(R.id.btn_ok);
        btn_ok.setText(getString(R.string.ok));

        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
    }
    /**
     * Hides the soft keyboard through each field's window token, so both fields must be non-null.
     */
    public void hideKeyboard(EditText te1,EditText te2) {
        //隐藏键盘
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(te1.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(te2.getWindowToken(), 0);
    }
    /**
     * Formats seconds as mm:ss under an hour and as hh:mm:ss from 3600 up. For example, 75 gives
     * 01:15 and 3725 gives 01:02:05. From 360000 seconds, which is more than 99 hours, it returns
     * an empty string.
     */
    public static String GetMinutes(int second) {
        String s;
        int m, h;
        if (second / 60 >= 60) {
            h = (second / 60) / 60;
            if (h > 99) {
                return "";
            } else {
                m = (second / 60) % 60;
                s = unitFormat(h) + ":" +
                        unitFormat(m) + ":" +
                        unitFormat(second - h * 60 * 60 - m * 60);
            }
        } else {
            m = second / 60;
            second = second % 60;
            s = unitFormat(m) + ":" + unitFormat(second);
        }
        return s;
    }

    /**
     * Pads 0 through 9 with a leading zero; negative values and values of 10 or more are printed
     * as they are.
     */
    private static String unitFormat(int second) {
        String strTime = "";
        if (second >= 0 && second < 10) {
            strTime = "0" + second;
        } else {
            strTime = "" + second;
        }
        return strTime;
    }

    /**
     * Uses densityDpi/160 with integer math, truncating instead of rounding. For example, 165 dp
     * at 420 dpi gives 69300/160, which is 433.
     */
    public int getPixelsFromDp(int dp){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int pixels = (dp * displayMetrics.densityDpi/160);
        return pixels;
    }
}
