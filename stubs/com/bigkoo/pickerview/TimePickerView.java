/*
 * Builds a dialog of hour, minute and second wheels, showing each one only if its setType flag is
 * set; submit reads the three wheels into a Calendar for the current day and passes its time to
 * the listener with the wheel row as the view.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * Stand-in for PickerView's TimePickerView, which no registry serves: a dialog of hour, minute and
 * second wheels whose submit button hands the picked time back. Only the calls ClockActivity makes.
 */
public class TimePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder builder;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private final LinearLayout wheelRow;
    private AlertDialog dialog;

    private TimePickerView(Builder builder) {
        this.builder = builder;
        wheelRow = new LinearLayout(builder.context);
        int[] max = {23, 59, 59};
        for (int i = 0; i < wheels.length; i++) {
            wheels[i] = new NumberPicker(builder.context);
            wheels[i].setMinValue(0);
            wheels[i].setMaxValue(max[i]);
            // setType lists year, month, day, hour, minute, second; only the time wheels exist here.
            wheels[i].setVisibility(builder.type[i + 3] ? View.VISIBLE : View.GONE);
            wheelRow.addView(wheels[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    public void setDate(Calendar date) {
        // Only the hour, minute and second of the date are used, because no year, month or day
        // wheels exist; PickerView also sets those.
        wheels[0].setValue(date.get(Calendar.HOUR_OF_DAY));
        wheels[1].setValue(date.get(Calendar.MINUTE));
        wheels[2].setValue(date.get(Calendar.SECOND));
    }

    public void show() {
        dialog = new AlertDialog.Builder(builder.context)
                .setView(wheelRow)
                .setNegativeButton(builder.cancelText, null)
                .setPositiveButton(builder.submitText, (d, which) -> {
                    Calendar picked = Calendar.getInstance();
                    picked.set(Calendar.HOUR_OF_DAY, wheels[0].getValue());
                    picked.set(Calendar.MINUTE, wheels[1].getValue());
                    picked.set(Calendar.SECOND, wheels[2].getValue());
                    builder.listener.onTimeSelect(picked.getTime(), wheelRow);
                })
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(builder.submitColor);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(builder.cancelColor);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private String submitText = "OK";
        private String cancelText = "Cancel";
        private int submitColor;
        private int cancelColor;
        private boolean[] type = {true, true, true, true, true, true};

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setSubmitText(String text) {
            submitText = text;
            return this;
        }

        public Builder setCancelText(String text) {
            cancelText = text;
            return this;
        }

        public Builder setSubmitColor(int color) {
            submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            cancelColor = color;
            return this;
        }

        /** The size of the title bar's text; this dialog has no title bar. */
        public Builder setSubCalSize(int size) {
            // The size is ignored here; in PickerView this sets the text size of the submit and
            // cancel buttons.
            return this;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        /** Whether every wheel shows its unit label; these wheels show numbers only. */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
