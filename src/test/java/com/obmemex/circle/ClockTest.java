package com.obmemex.circle;

import static com.obmemex.circle.FanTestSupport.dialogTexts;
import static com.obmemex.circle.FanTestSupport.fan;
import static com.obmemex.circle.FanTestSupport.launchConnected;
import static com.obmemex.circle.FanTestSupport.started;
import static com.obmemex.circle.FanTestSupport.text;
import static com.obmemex.circle.FanTestSupport.waitFor;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    private ActivityController<MainActivity> main;

    @After
    public void closeApp() {
        main.pause().stop().destroy();
    }

    @Test
    public void clockSettingsAndTimeGoToTheFan() throws Exception {
        main = launchConnected("a.bin");
        Calendar now = Calendar.getInstance();
        int phoneSeconds = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
        waitFor("the phone's time on the fan", () -> fan.clockSeconds >= 0);
        assertTrue(Math.abs(fan.clockSeconds - phoneSeconds) < 30);

        main.get().findViewById(R.id.imageButtonClock).performClick();
        Intent intent = started(main.get(), ClockActivity.class);
        ClockActivity clock = Robolectric.buildActivity(ClockActivity.class, intent).setup().get();
        clock.findViewById(R.id.radioButtonTypeSymbol).performClick();
        clock.findViewById(R.id.radioButtonOn).performClick();
        clock.findViewById(R.id.radioButtonColorWhite).performClick();
        waitFor("panel, display and colour on the fan", () -> fan.clock[2] == 1 && fan.clock[0] == 1 && fan.clock[1] == 1);

        clock.findViewById(R.id.buttonApply).performClick();
        assertTrue(dialogTexts().contains("Please choose a time first"));

        clock.findViewById(R.id.buttonTimeSelector).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> wheels = new ArrayList<>();
        findWheels(picker.getWindow().getDecorView(), wheels);
        wheels.get(0).setValue(13);
        wheels.get(1).setValue(5);
        wheels.get(2).setValue(9);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the picked time shown", () -> text(clock, R.id.editTextTextPersonName).equals("13:05:09"));
        clock.findViewById(R.id.buttonApply).performClick();
        waitFor("the picked time on the fan", () -> fan.clockSeconds == 13 * 3600 + 5 * 60 + 9);
        assertTrue(dialogTexts().contains("Setting applied"));
    }

    @Test
    public void fanWithoutAClockShowsTheTip() throws Exception {
        main = launchConnected();
        fan.status[7] = 0;
        fan.close();
        FanTestSupport.startFan("a.bin").status[7] = 0;
        waitFor("the list without clock", () -> text(main.get(), R.id.textViewDeviceInfo).startsWith("Fan type 1 Audio Brightness"));
        main.get().findViewById(R.id.imageButtonClock).performClick();
        assertNull(started(main.get(), ClockActivity.class));
        assertTrue(dialogTexts().contains("This fan has no clock"));
    }

    private static void findWheels(View view, List<NumberPicker> wheels) {
        if (view instanceof NumberPicker) {
            wheels.add((NumberPicker) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findWheels(((ViewGroup) view).getChildAt(i), wheels);
            }
        }
    }
}
