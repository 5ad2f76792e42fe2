package com.obmemex.circle;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.obmemex.circle.Utily.PrefUtils;
import com.yanzhenjie.recyclerview.SwipeMenuView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import standin.FanStandIn;

/** Starts the fan stand-in on this machine and the app against it, as a user opens the app. */
public final class FanTestSupport {

    public static FanStandIn fan;
    private static File fanFolder;

    private FanTestSupport() {
    }

    /** A fresh fan stand-in on port 20320 holding the given files. */
    public static FanStandIn startFan(String... files) throws IOException {
        // Robolectric loads this class once per sandbox; the port is the machine's, so the fan
        // that holds it is kept where every sandbox finds it.
        Closeable previous = (Closeable) System.getProperties().get(FanStandIn.class.getName());
        if (previous != null) {
            previous.close();
        }
        fanFolder = Files.createTempDirectory("fan").toFile();
        for (String name : files) {
            Files.write(new File(fanFolder, name).toPath(), new byte[]{1});
        }
        fan = onFanPort(() -> new FanStandIn(fanFolder, FanStandIn.PORT));
        System.getProperties().put(FanStandIn.class.getName(), fan);
        return fan;
    }

    /**
     * Closes the fan stand-in and waits until its listener is gone: the app may still reach a
     * listener that is closing and take that for a connection.
     */
    public static void stopFan() throws IOException {
        fan.close();
        sleep(300);
    }

    public static File fanFolder() {
        return fanFolder;
    }

    /** Opens a listener on the fan's port, once the one closed before has let it go. */
    public static <T> T onFanPort(Callable<T> open) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return open.call();
            } catch (BindException e) {
                // A closed listener frees the port once its accepting thread has woken up.
                if (attempt == 50) {
                    throw e;
                }
                sleep(20);
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
    }

    /** Settings of a user who has started the app before and checked for updates just now. */
    public static void knownUser() {
        Context context = RuntimeEnvironment.getApplication();
        // A phone always has its shared storage; the host has none until it is named.
        ShadowEnvironment.addExternalDir("sdcard");
        // A new install has not been given all-files access (the host allows it by default).
        shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                context.getApplicationInfo().uid, context.getPackageName(), AppOpsManager.MODE_DEFAULT);
        PrefUtils.putString("deviceHost", "127.0.0.1", context);
        PrefUtils.putString("updateServer", "http://127.0.0.1:9", context);
        PrefUtils.putString("FirstBoot", "1.9", context);
        PrefUtils.putString("LastUpdate", String.valueOf(System.currentTimeMillis()), context);
    }

    /** MainActivity opened by the launcher and shown with the fan's list. */
    public static ActivityController<MainActivity> launchConnected(String... files) throws IOException {
        startFan(files);
        knownUser();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the fan's list", () -> main.get().isSocketConnected && listTexts(main.get()).size() == files.length);
        return main;
    }

    /** Runs the main thread's tasks until the condition holds, for up to 10 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts of the file list's rows as shown. */
    public static List<String> listTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.findViewById(R.id.deviceListRecycleview), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup && !(view instanceof SwipeMenuView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The screen of the given class that the activity opened last, or null. */
    public static Intent started(Activity activity, Class<?> screen) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** The texts of the dialogs on the screen. */
    public static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                collectTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        return texts;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
