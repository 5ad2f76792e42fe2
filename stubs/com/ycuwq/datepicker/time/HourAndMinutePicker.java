package com.ycuwq.datepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Stand-in for the datepicker library's hour and minute picker, which no registry serves. The app
 * only names its type; the time is picked through com.bigkoo.pickerview.TimePickerView.
 */
public class HourAndMinutePicker extends LinearLayout {

    public HourAndMinutePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
