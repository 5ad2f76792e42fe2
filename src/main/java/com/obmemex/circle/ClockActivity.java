/*
 * Clock settings screen that turns radio-button and time-picker choices into broadcasts on one
 * shared action. onCreate binds each view, sets its localized text and attaches listeners. The
 * color, on/off and panel-type groups each call a helper that builds a five-byte payload and
 * broadcasts it with TYPE "Clock" as soon as the choice changes. The picked time is held in the
 * time field, filled by the picker callback in showTimePicker, and sent as TYPE "ClockTime" only
 * when the apply button is pressed. Until the picker has been used, apply just shows a tip.
 */
package com.obmemex.circle;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bigkoo.pickerview.TimePickerView;
import com.obmemex.circle.Utily.BaseActivity;
import com.ycuwq.datepicker.time.HourAndMinutePicker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Clock settings screen. Every choice is sent as a broadcast on the "com.obmemex.3dcircle" action,
 * and receivers tell the messages apart by the "TYPE" extra.
 */
public class ClockActivity extends BaseActivity {
    private Button buttonTimeSelector;
    private Button buttonApplyTimeSetting;
    private EditText timeEdit;
    private HourAndMinutePicker picker;
    private TimePickerView pvTime;
    /**
     * Seconds since midnight of the picked time, from 0 to 86399; -1 means nothing has been picked
     * yet, and the apply button checks for it before broadcasting.
     */
    private int time = -1;
    private boolean isTimeSelectorShow = false;

    private RadioGroup panelTypeRadioGroup;
    private RadioGroup colorRadioGroup;
    private RadioGroup onOffRadioGroup;

    private RadioButton digitalButton;
    private RadioButton symbolButton;
    private RadioButton constellationButton;
    private RadioButton chineseZodiacButton;

    private RadioButton onButton;
    private RadioButton offButton;
    private RadioButton whiteButton;
    private RadioButton blackButton;
    private ConstraintLayout chooseTimeTitleLayout;
    private ImageButton exitButton;
    private Button buttonSure;
    private Button cancelButton;
    private TextView textViewClockOnOff;
    private TextView textViewClockColor;
    private TextView textViewTimeDisplay;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock);

        buttonTimeSelector  = findViewById(R.id.buttonTimeSelector);
        buttonTimeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isTimeSelectorShow = true;
                showTimePicker();
            }
        });

        exitButton = findViewById(R.id.imageButtonExit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        buttonApplyTimeSetting = findViewById(R.id.buttonApply);
        buttonApplyTimeSetting.setText(getString(R.string.applyclocksetting));
        buttonApplyTimeSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (time == -1) {
                    showMessage(getString(R.string.choosetimefirst), getString(R.string.tip));
                } else {
                    //send message by broadcast
                    Intent intentBroadcast = new Intent("com.obmemex.3dcircle");
                    // The value extra here is an int, while the Clock-type helpers send a String,
                    // so how a receiver reads value depends on TYPE.
                    intentBroadcast.putExtra("TYPE", "ClockTime");
                    intentBroadcast.putExtra("value", time);
                    sendBroadcast(intentBroadcast);
                    showMessage(getString(R.string.applysettingsuccess), getString(R.string.tip));
                }
            }
        });

        digitalButton = findViewById(R.id.radioButtonTypeDigital);
        digitalButton.setText(getString(R.string.digital));
        symbolButton = findViewById(R.id.radioButtonTypeSymbol);
        symbolButton.setText(getString(R.string.symbol));
        constellationButton = findViewById(R.id.radioButtonTypeConstellion);
        constellationButton.setText(getString(R.string.constellation));
        chineseZodiacButton = findViewById(R.id.radioButtonTypeChinese);
        chineseZodiacButton.setText(getString(R.string.chinese));

        onButton = findViewById(R.id.radioButtonOn);
        offButton = findViewById(R.id.radioButtonOff);
        onButton.setText(getString(R.string.on));
        offButton.setText(getString(R.string.off));

        whiteButton = findViewById(R.id.radioButtonColorWhite);
        blackButton = findViewById(R.id.radioButtonColorBlack);
        whiteButton.setText(getString(R.string.white));
        blackButton.setText(getString(R.string.black));

        colorRadioGroup = findViewById(R.id.radioGroupColor);
        textViewClockOnOff = findViewById(R.id.textViewClockOnOff);
        textViewClockOnOff.setText(getString(R.string.clockdisplay));
        textViewClockColor = findViewById(R.id.textViewClockColor);
        textViewClockColor.setText(getString(R.string.clockneedlecolor));
        textViewTimeDisplay = findViewById(R.id.textViewTimeDisplay);
        textViewTimeDisplay.setText(getString(R.string.clickselecttime));

        colorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The listener ignores the checked id and reads the buttons themselves; if the
                // group is cleared so neither is checked, nothing is sent. White maps to 1 and
                // black to 0.
                if(whiteButton.isChecked()) {
                    Log.e("Clock", "white clicked");
                    setColor(1);
                }

                if(blackButton.isChecked()) {
                    Log.e("Clock", "black clicked");
                    setColor(0);
                }
            }
        });


        panelTypeRadioGroup = findViewById(R.id.radioGroupPanelType);
        panelTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each of the four buttons maps to a panel index from 0 to 3, which setPanelType
                // writes into the payload; only the checked button matches, so one change sends
                // one broadcast.
                if(digitalButton.isChecked()) {
                    Log.e("Clock", "digitalButton clicked");
                    setPanelType(0);
                }

                if(symbolButton.isChecked()) {
                    Log.e("Clock", "symbol clicked");
                    setPanelType(1);
                }

                if(constellationButton.isChecked()) {
                    Log.e("Clock", "constellation clicked");
                    setPanelType(2);
                }

                if(chineseZodiacButton.isChecked()) {
                    Log.e("Clock", "chinese clicked");
                    setPanelType(3);
                }
            }
        });
        onOffRadioGroup = findViewById(R.id.radioGroupOnOff);
        onOffRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // On maps to 1 and off to 0, passed to setOnOff; no broadcast is sent when neither
                // is checked.
                if(onButton.isChecked()) {
                    Log.e("Clock", "on clicked");
                    setOnOff(1);
                }
                if(offButton.isChecked()) {
                    Log.e("Clock", "off clicked");
                    setOnOff(0);
                }
            }
        });


        // The manager is fetched once here and captured by the touch listener below.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        timeEdit = findViewById(R.id.editTextTextPersonName);
        timeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Hides the soft keyboard and sets TYPE_NULL so the field cannot be typed into,
                // then hands the event to the view's own touch handling so focus still works;
                // returning true marks the event as consumed.
                imm.hideSoftInputFromWindow(timeEdit.getWindowToken(), 0);
                timeEdit.setInputType(InputType.TYPE_NULL);
                timeEdit.onTouchEvent(event);
                return true;
            }
        });

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
//        这样就写成了由系统强制转换成竖屏
    }

    /**
     * Builds the five-byte template fresh on each call, puts 1 at index 1 for white and leaves 0
     * otherwise, so any color other than 1 gives the same payload as 0. The bytes are then wrapped
     * in a String for the value extra.
     */
    private void setColor(int color){
        byte[] bb = {
                (byte) 0x62, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x03
        };
        if (color == 1) {
            bb[1] = 1;
        }
        // Every byte this method can produce is below 0x80, so an ASCII-compatible default charset
        // turns each byte into one char.
        String value = new String(bb);
        Intent intentBroadcast = new Intent("com.obmemex.3dcircle");
        intentBroadcast.putExtra("TYPE", "Clock");
        intentBroadcast.putExtra("value",value);
        sendBroadcast(intentBroadcast);
    }

    /**
     * Same layout as setColor but with a different last byte; onOff 1 sets index 1 to 1, and any
     * other value leaves it 0.
     */
    private void setOnOff(int onOff){
        byte[] bb = {
                (byte) 0x62, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x02
        };
        if (onOff == 1) {
            bb[1] = 1;
        }
        String value = new String(bb);
        Intent intentBroadcast = new Intent("com.obmemex.3dcircle");
        intentBroadcast.putExtra("TYPE", "Clock");
        intentBroadcast.putExtra("value",value);
        sendBroadcast(intentBroadcast);
    }


    /**
     * Unlike the other two helpers, cmd is written into index 1 as given, cast to a byte, so
     * values above 127 would wrap negative; the panel group only passes 0 to 3.
     */
    private void setPanelType(int cmd){
        byte[] bb = {
                (byte) 0x62, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x04
        };
        bb[1] = (byte) cmd;
        String value = new String(bb);
        Intent intentBroadcast = new Intent("com.obmemex.3dcircle");
        intentBroadcast.putExtra("TYPE", "Clock");
        intentBroadcast.putExtra("value",value);
        sendBroadcast(intentBroadcast);
    }

    /**
     * Returns the decimal text of the number as bytes, not its binary form: 25509 gives five
     * bytes, one for each of the characters 2, 5, 5, 0 and 9.
     */
    public static byte[] intToBytes(int intValue) {
        String num = String.valueOf(intValue);
        return num.getBytes();
    }

    /**
     * Builds a new picker on every call and shows it. The selection callback fills time and the
     * text field, so apply does more than show a tip only after this callback has run at least
     * once.
     */
    public void showTimePicker() {
        //时间选择器
        pvTime = new TimePickerView.Builder(this, new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {//选中事件回调
                isTimeSelectorShow = false;
                int hour = date.getHours();
                int min = date.getMinutes();
                int sec = date.getSeconds();
                // For a pick of 07:05:09 this gives 7*3600 + 5*60 + 9 = 25509.
                time = hour*3600+min*60+sec;
                String hourString, minString, secString;
                hourString =  String.valueOf(hour);
                minString = String.valueOf(min);
                secString = String.valueOf(sec);
                // Pads single-digit parts with a leading zero so the field always reads HH:mm:ss,
                // as in 07:05:09.
                if(hourString.length() == 1){
                    hourString = "0"+hourString;
                }
                if(minString.length() == 1){
                    minString = "0"+minString;
                }
                if(secString.length() == 1){
                    secString = "0"+secString;
                }
                timeEdit.setText(hourString+":"+minString+":"+secString);
            }
        })
                .setSubmitText(getString(R.string.ok))//确定按钮文字
                .setCancelText(getString(R.string.pickerview_cancel))//取消按钮文字
                .setCancelColor(Color.BLACK)//取消按钮文字颜色
                .setSubmitColor(Color.BLACK)//确定按钮文字颜色
                .setSubCalSize(16)
                .setType(new boolean[]{false, false, false, true, true, true})
                .isCenterLabel(false) //是否显示标签，如果为false，那么标签只会在最后一个showLabel
                .build();

        Calendar selectedDate = Calendar.getInstance();

        // The parsed string has no time part, so the calendar lands at midnight and the wheels
        // open at 00:00:00; if parsing failed, the calendar would keep the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            selectedDate.setTime(sdf.parse("2020-11-20"));
        }catch (ParseException e){}


        pvTime.setDate(selectedDate);
        pvTime.show();

    }
}
