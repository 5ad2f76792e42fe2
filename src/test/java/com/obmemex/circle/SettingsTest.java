package com.obmemex.circle;

import static com.obmemex.circle.FanTestSupport.dialogTexts;
import static com.obmemex.circle.FanTestSupport.fan;
import static com.obmemex.circle.FanTestSupport.launchConnected;
import static com.obmemex.circle.FanTestSupport.listTexts;
import static com.obmemex.circle.FanTestSupport.started;
import static com.obmemex.circle.FanTestSupport.stopFan;
import static com.obmemex.circle.FanTestSupport.text;
import static com.obmemex.circle.FanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.obmemex.circle.Utily.PrefUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private ActivityController<MainActivity> main;

    @After
    public void closeApp() {
        main.pause().stop().destroy();
    }

    /**
     * Robolectric does not start the next activity itself, so the settings screen is built here
     * from the recorded intent.
     */
    private SettingMainActivity openSettings() {
        main.get().findViewById(R.id.imageButtonConfig).performClick();
        Intent intent = started(main.get(), SettingMainActivity.class);
        return Robolectric.buildActivity(SettingMainActivity.class, intent).setup().get();
    }

    /**
     * Clicks a view by id in the most recent dialog, such as its OK or Cancel button.
     */
    private static void clickInLatestDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    @Test
    public void brightnessAndRotationGoToTheFan() throws Exception {
        main = launchConnected("a.bin");
        SettingMainActivity settings = openSettings();
        // The fan starts at High, so one decrease gives Middle and one increase returns it to
        // High.
        settings.findViewById(R.id.imageButtonDecreaseBright).performClick();
        waitFor("middle brightness", () -> text(main.get(), R.id.textViewDeviceInfo).contains("Brightness:Middle"));
        settings.findViewById(R.id.imageButtonIncreaseBrightness).performClick();
        waitFor("high brightness", () -> text(main.get(), R.id.textViewDeviceInfo).contains("Brightness:High"));
        // Clockwise sets the fan's rotation to 1, and counter-clockwise sets it back to 0.
        settings.findViewById(R.id.imageButtonRotateWise).performClick();
        waitFor("turned clockwise", () -> fan.rotation == 1);
        settings.findViewById(R.id.imageButtonRotateCountwise).performClick();
        waitFor("turned back", () -> fan.rotation == 0);
    }

    @Test
    public void formatAndClearAskFirst() throws Exception {
        main = launchConnected("a.bin", "b.bin");
        SettingMainActivity settings = openSettings();
        settings.findViewById(R.id.buttonFormat).performClick();
        assertTrue(dialogTexts().contains("Format the fan?"));
        // Cancel must send nothing, so both files stay on the fan.
        clickInLatestDialog(R.id.btn_cancel);
        waitFor("nothing sent", () -> true);
        assertEquals(2, fan.files().size());
        settings.findViewById(R.id.buttonFormat).performClick();
        // Confirming the format must empty both the fan's files and the app's list.
        clickInLatestDialog(R.id.btn_ok);
        waitFor("the list emptied", () -> fan.files().isEmpty() && listTexts(main.get()).isEmpty());
        // Clearing storage asks its own question first; the test stops at that question.
        settings.findViewById(R.id.buttonFormatClearDisk).performClick();
        assertTrue(dialogTexts().contains("Clear the fan's storage?"));
    }

    @Test
    public void playDurationIsCheckedThenSent() throws Exception {
        main = launchConnected("a.bin");
        SettingMainActivity settings = openSettings();
        // An empty entry and one containing a letter must each bring the number tip, which is
        // dismissed before the next try.
        for (String wrong : new String[]{"", "12a"}) {
            settings.findViewById(R.id.buttonDuration).performClick();
            Dialog input = ShadowDialog.getLatestDialog();
            ((EditText) input.findViewById(R.id.textViewContent)).setText(wrong);
            input.findViewById(R.id.btn_ok).performClick();
            assertTrue(wrong, dialogTexts().contains("Please enter a number"));
            ShadowDialog.getLatestDialog().dismiss();
        }
        settings.findViewById(R.id.buttonDuration).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((EditText) input.findViewById(R.id.textViewContent)).setText("30");
        input.findViewById(R.id.btn_ok).performClick();
        waitFor("the limit on the fan", () -> fan.durationLimit == 30);
    }

    @Test
    public void languageChangesTheTextsAndIsKept() throws Exception {
        main = launchConnected("a.bin");
        SettingMainActivity settings = openSettings();
        assertEquals("Format", text(settings, R.id.buttonFormat));
        settings.findViewById(R.id.buttonChooseLanguage).performClick();
        // The first language item must switch the screen's texts to Chinese at once and store "cn"
        // as the language.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        assertEquals("格式化", text(settings, R.id.buttonFormat));
        assertEquals("cn", PrefUtils.getString("language", "", settings));
    }

    @Test
    public void wifiNameAndPasswordAreCheckedThenSent() throws Exception {
        main = launchConnected("a.bin");
        SettingMainActivity settings = openSettings();
        settings.findViewById(R.id.buttonWifiSetting).performClick();
        Intent[] opened = new Intent[1];
        // The Wi-Fi screen is started from the settings screen; the one-element array lets the
        // lambda keep the intent it found, which must carry the current password 12345678.
        waitFor("the Wi-Fi screen", () -> (opened[0] = started(settings, WifiSettingActivity.class)) != null);
        assertEquals("12345678", opened[0].getStringExtra("password"));
        WifiSettingActivity wifi = Robolectric.buildActivity(WifiSettingActivity.class, opened[0]).setup().get();

        // Each row holds the name, old password, new password, confirmation and the tip it must
        // bring, and each breaks one rule: a short new password, a seven-character name, a wrong
        // old password and a mismatched confirmation.
        String[][] wrong = {
                {"HomeFan1", "12345678", "short", "short", "Password must be 8 to 16 characters"},
                {"Fan1234", "12345678", "newpass99", "newpass99", "Wi-Fi name must be 8 to 16 characters"},
                {"HomeFan1", "wrongpass", "newpass99", "newpass99", "The old password is wrong"},
                {"HomeFan1", "12345678", "newpass99", "newpass98", "The confirmation does not match the new password"},
        };
        for (String[] entry : wrong) {
            fill(wifi, entry);
            wifi.findViewById(R.id.saveButton).performClick();
            assertTrue(entry[4], dialogTexts().contains(entry[4]));
            ShadowDialog.getLatestDialog().dismiss();
        }
        waitFor("nothing sent", () -> true);
        // None of the rejected entries may reach the fan, which keeps its original name.
        assertEquals("3DFAN0001", fan.wifiName);

        // The frame's length counts the bytes sent, not the characters.
        fill(wifi, new String[]{"Café Fan", "12345678", "newpass99", "newpass99"});
        // "Café Fan" is eight characters, so it passes the length rule, and it must arrive on the
        // fan intact along with the new password.
        wifi.findViewById(R.id.saveButton).performClick();
        waitFor("the accented name on the fan", () -> "Café Fan".equals(fan.wifiName) && "newpass99".equals(fan.password));
        // The dialog left by that save is closed before the next entry.
        ShadowDialog.getLatestDialog().dismiss();

        fill(wifi, new String[]{"HomeFan1", "12345678", "newpass99", "newpass99"});
        wifi.findViewById(R.id.saveButton).performClick();
        // A valid save must show the Wi-Fi changed dialog, and its OK must close the Wi-Fi screen.
        assertTrue(dialogTexts().contains("Wi-Fi changed"));
        waitFor("the new Wi-Fi on the fan", () -> "HomeFan1".equals(fan.wifiName) && "newpass99".equals(fan.password));
        clickInLatestDialog(R.id.btn_ok);
        assertTrue(wifi.isFinishing());
    }

    /**
     * Fills the four fields in entry order; a fifth element, the expected tip, is ignored.
     */
    private static void fill(WifiSettingActivity wifi, String[] entry) {
        ((EditText) wifi.findViewById(R.id.editTextWifiName)).setText(entry[0]);
        ((EditText) wifi.findViewById(R.id.editTextOldWifiPassword)).setText(entry[1]);
        ((EditText) wifi.findViewById(R.id.editTextNewPassword)).setText(entry[2]);
        ((EditText) wifi.findViewById(R.id.editTextConfirmNewPassword)).setText(entry[3]);
    }

    @Test
    public void settingsNeedTheFan() throws Exception {
        // With the socket down, the config button must start no settings screen and show the
        // disconnected tip instead.
        main = launchConnected("a.bin");
        stopFan();
        waitFor("disconnected", () -> !main.get().isSocketConnected);
        main.get().findViewById(R.id.imageButtonConfig).performClick();
        assertNull(started(main.get(), SettingMainActivity.class));
        assertTrue(dialogTexts().contains("The fan is disconnected"));
    }
}
