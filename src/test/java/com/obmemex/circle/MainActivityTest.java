package com.obmemex.circle;

import static com.obmemex.circle.FanTestSupport.dialogTexts;
import static com.obmemex.circle.FanTestSupport.fan;
import static com.obmemex.circle.FanTestSupport.knownUser;
import static com.obmemex.circle.FanTestSupport.launchConnected;
import static com.obmemex.circle.FanTestSupport.listTexts;
import static com.obmemex.circle.FanTestSupport.onFanPort;
import static com.obmemex.circle.FanTestSupport.startFan;
import static com.obmemex.circle.FanTestSupport.stopFan;
import static com.obmemex.circle.FanTestSupport.text;
import static com.obmemex.circle.FanTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.obmemex.circle.Utily.PrefUtils;
import com.yanzhenjie.recyclerview.SwipeMenuView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import standin.UpdateServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> main;

    @After
    public void closeApp() {
        // main stays null when a test fails before launching, and closedScreenDoesNotConnectAgain
        // destroys the screen itself and then clears it.
        if (main != null) {
            main.pause().stop().destroy();
        }
    }

    @Test
    public void showsTheFansListAndStatus() throws Exception {
        main = launchConnected("clouds.bin", "logo.bin");
        // The row of the file now playing is prefixed with U+25B6.
        assertEquals(Arrays.asList("\u25B6 clouds.bin", "logo.bin"), listTexts(main.get()));
        assertEquals("Fan type 1 Audio Clock Brightness:High Loop", text(main.get(), R.id.textViewDeviceInfo));
    }

    @Test
    public void reconnectsAfterADropAndClearsTheList() throws Exception {
        main = launchConnected("clouds.bin");
        fan.close();
        waitFor("the list cleared", () -> listTexts(main.get()).isEmpty() && text(main.get(), R.id.textViewDeviceInfo).isEmpty());
        startFan("rain.bin", "snow.bin");
        waitFor("the new fan's list", () -> listTexts(main.get()).equals(Arrays.asList("\u25B6 rain.bin", "snow.bin")));
    }

    @Test
    public void playControlsDriveTheFan() throws Exception {
        main = launchConnected("a.bin", "b.bin", "c.bin");
        // Starting with a.bin playing, Next moves play to the second row.
        main.get().findViewById(R.id.imageButtonNext).performClick();
        waitFor("next item playing", () -> listTexts(main.get()).get(1).equals("\u25B6 b.bin"));
        main.get().findViewById(R.id.imageButtonPrev).performClick();
        waitFor("previous item playing", () -> listTexts(main.get()).get(0).equals("\u25B6 a.bin"));
        // Prev from the first item, a.bin, wraps to the last, c.bin.
        main.get().findViewById(R.id.imageButtonPrev).performClick();
        waitFor("previous wraps to the last", () -> listTexts(main.get()).get(2).equals("\u25B6 c.bin"));
        clickListRow(1);
        waitFor("tapped item playing", () -> listTexts(main.get()).get(1).equals("\u25B6 b.bin"));
        // Play/pause toggles the status's last word between Pause and Loop, and play mode toggles
        // it between Play once and Loop.
        main.get().findViewById(R.id.imageButtonPlayPause).performClick();
        waitFor("paused", () -> text(main.get(), R.id.textViewDeviceInfo).endsWith("Pause"));
        main.get().findViewById(R.id.imageButtonPlayPause).performClick();
        waitFor("playing", () -> text(main.get(), R.id.textViewDeviceInfo).endsWith("Loop"));
        main.get().findViewById(R.id.imageButtonPlaymode).performClick();
        waitFor("play once", () -> text(main.get(), R.id.textViewDeviceInfo).endsWith("Play once"));
        main.get().findViewById(R.id.imageButtonPlaymode).performClick();
        waitFor("loop again", () -> text(main.get(), R.id.textViewDeviceInfo).endsWith("Loop"));
        // R.id.imageButton puts the fan to sleep, shown as Sleep at the end of the status.
        main.get().findViewById(R.id.imageButton).performClick();
        waitFor("asleep", () -> text(main.get(), R.id.textViewDeviceInfo).endsWith("Sleep"));
    }

    @Test
    public void controlsWhileDisconnectedShowTheTip() throws Exception {
        main = launchConnected("a.bin");
        stopFan();
        // The controls are tried only once the app itself reports the socket down; each must show
        // its own tip dialog.
        waitFor("disconnected", () -> !main.get().isSocketConnected);
        main.get().findViewById(R.id.imageButtonNext).performClick();
        assertTrue(dialogTexts().contains("The fan is disconnected"));
        main.get().findViewById(R.id.imageButtonAdd).performClick();
        assertTrue(dialogTexts().contains("The fan is disconnected, unable to upload"));
    }

    @Test
    public void swipeMenuDeletesTheItem() throws Exception {
        main = launchConnected("a.bin", "b.bin", "c.bin");
        // Row 1 is b.bin; the first item of its swipe menu deletes it, and the fan's own file list
        // must lose b.bin too.
        ViewGroup row = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.deviceListRecycleview)).getChildAt(1);
        SwipeMenuView menu = findMenu(row);
        menu.getChildAt(0).performClick();
        waitFor("b.bin gone", () -> listTexts(main.get()).equals(Arrays.asList("\u25B6 a.bin", "c.bin")));
        assertEquals(Arrays.asList("a.bin", "c.bin"), fan.files());
    }

    @Test
    public void colourModeGoesToTheFan() throws Exception {
        main = launchConnected("a.bin");
        main.get().findViewById(R.id.imageButtonGamma).performClick();
        // The colour dialog's first item is Colourful; choosing it must set the fan's colour mode
        // to 0 and leave its single file in place.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Colourful", shadowOf(dialog).getItems()[0]);
        shadowOf(dialog).clickOnItem(0);
        waitFor("colourful mode on the fan", () -> fan.colorMode == 0 && fan.files().size() == 1);
    }

    @Test
    public void newerVersionShowsTheUpdateDialog() throws Exception {
        UpdateServerStandIn server = new UpdateServerStandIn(0, "2.0");
        try {
            startFan("a.bin");
            knownUser();
            PrefUtils.putString("updateServer", "http://127.0.0.1:" + server.port(), RuntimeEnvironment.getApplication());
            main = Robolectric.buildActivity(MainActivity.class).setup();
            waitFor("the update dialog", () -> dialogTexts().contains("A new version is available"));
        } finally {
            // The server is stopped in finally, so a failed wait does not leave it listening.
            server.stop();
        }
    }

    @Test
    public void updateIsOfferedOnlyAfterNinetyDays() throws Exception {
        startFan("a.bin");
        knownUser();
        Context context = RuntimeEnvironment.getApplication();
        // One day in milliseconds, 86400000; the long literal keeps 89 * day and 91 * day, both
        // over 7 billion, from int overflow.
        long day = 24L * 60 * 60 * 1000;
        // A last update 89 days back must not bring the dialog, while 91 days back must, so the
        // limit lies between the two.
        PrefUtils.putString("LastUpdate", String.valueOf(System.currentTimeMillis() - 89 * day), context);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("connected", () -> main.get().isSocketConnected && listTexts(main.get()).size() == 1);
        assertFalse(dialogTexts().contains("A new version is available"));
        // The first screen is closed before the second launch reads the new LastUpdate.
        main.pause().stop().destroy();
        PrefUtils.putString("LastUpdate", String.valueOf(System.currentTimeMillis() - 91 * day), context);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the update dialog", () -> dialogTexts().contains("A new version is available"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void firstStartAsksForARestartAndFollowsThePhonesLanguage() throws Exception {
        startFan("a.bin");
        Context context = RuntimeEnvironment.getApplication();
        knownUser();
        // FirstBoot is emptied; the start must then take the language from the zh-rCN locale, ask
        // for a restart in Chinese and write "1.9" into FirstBoot.
        PrefUtils.putString("FirstBoot", "", context);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("cn", PrefUtils.getString("language", "", context));
        assertTrue(dialogTexts().contains("请重新启动应用"));
        assertEquals("1.9", PrefUtils.getString("FirstBoot", "", context));
    }

    @Test
    public void startAsksForStorageAccess() throws Exception {
        main = launchConnected("a.bin");
        // The last permission request must include reading external storage, and a dialog must
        // also ask for access to all files.
        String[] asked = shadowOf(main.get()).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Please allow access to all files"));
    }

    @Test
    public void closedScreenDoesNotConnectAgain() throws Exception {
        startFan().close();
        knownUser();
        try (ServerSocket rawFan = onFanPort(() -> new ServerSocket(20320, 8, InetAddress.getLoopbackAddress()))) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            try (Socket app = rawFan.accept()) {
                main.pause().stop().destroy();
                main = null;
                // After the screen is destroyed, any second connection within one second fails the
                // test; the accept timing out with SocketTimeoutException is the pass.
                rawFan.setSoTimeout(1000);
                rawFan.accept();
                fail("the closed screen connected again");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void listMessagesWithAWrongLengthAreIgnored() throws Exception {
        startFan().close();
        knownUser();
        try (ServerSocket rawFan = onFanPort(() -> new ServerSocket(20320, 8, InetAddress.getLoopbackAddress()))) {
            main = Robolectric.buildActivity(MainActivity.class).setup();
            try (Socket app = rawFan.accept()) {
                // Reads and drops up to 24 bytes that the app writes after connecting, before the
                // test answers; a single read may return fewer.
                app.getInputStream().read(new byte[24]);
                // Sixteen status bytes, which the app must show as "Fan type 2 Brightness:Low
                // Pause" below.
                byte[] status = {1, 2, 0, 0, 2, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                // The names come in the order the list shows them, with 雪.bin first.
                byte[] good = listMessage(status, "雪.bin", "b.bin");
                byte[] wrong = good.clone();
                // Byte 14 is the last of the three length bytes that follow the 12-byte opening
                // marker, so the stated length no longer matches the payload.
                wrong[14]++;
                app.getOutputStream().write(wrong);
                // The pause lets the wrong message arrive and be read before the empty list is
                // checked; the wait's condition holds from the start.
                Thread.sleep(200);
                waitFor("the wrong message read", () -> true);
                assertTrue(listTexts(main.get()).isEmpty());
                app.getOutputStream().write(good);
                waitFor("the list", () -> listTexts(main.get()).equals(Arrays.asList("雪.bin", "\u25B6 b.bin")));
                assertEquals("Fan type 2 Brightness:Low Pause", text(main.get(), R.id.textViewDeviceInfo));
            }
        }
    }

    /**
     * Builds one list frame: a 12-byte ASCII opening marker, three bytes encoding the payload
     * length l, the payload and a 12-byte closing marker. The payload is 0x69, then each name as a
     * length byte followed by its GB2312 bytes, then the status bytes.
     */
    private static byte[] listMessage(byte[] status, String... names) throws Exception {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(0x69);
        for (String name : names) {
            byte[] bytes = name.getBytes("GB2312");
            payload.write(bytes.length);
            payload.write(bytes);
        }
        payload.write(status);
        int l = payload.size();
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write("C0EEB7C9BAA3".getBytes());
        // Since 323 = 17 * 19, the bytes are l / 323, then (l % 323) / 17 plus 99, then l % 17
        // plus 98; the test's list has l = 1 + 7 + 6 + 16 = 30, giving 0, 100 and 111, and
        // wrong[14]++ turns 111 into 112.
        message.write(new byte[]{(byte) (l / 323), (byte) (l / 17 % 19 + 99), (byte) (l % 323 % 17 + 98)});
        payload.writeTo(message);
        message.write("C0EEBDF9E5B7".getBytes());
        return message.toByteArray();
    }

    /**
     * Clicks the row's first direct child that has a click listener and is not the swipe menu;
     * failing that, it clicks the first TextView found depth-first.
     */
    private void clickListRow(int position) {
        ViewGroup row = (ViewGroup) ((ViewGroup) main.get().findViewById(R.id.deviceListRecycleview)).getChildAt(position);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (!(child instanceof SwipeMenuView) && child.hasOnClickListeners()) {
                child.performClick();
                return;
            }
        }
        findContent(row).performClick();
    }

    /**
     * Depth-first search for the first TextView that does not descend into swipe menus; returns
     * null when there is none.
     */
    private static View findContent(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof android.widget.TextView) {
                return child;
            }
            if (child instanceof ViewGroup && !(child instanceof SwipeMenuView)) {
                View found = findContent((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first SwipeMenuView that has children; an empty menu is searched
     * into, yields nothing and is passed over.
     */
    private static SwipeMenuView findMenu(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof SwipeMenuView && ((SwipeMenuView) child).getChildCount() > 0) {
                return (SwipeMenuView) child;
            }
            if (child instanceof ViewGroup) {
                SwipeMenuView found = findMenu((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
