package com.evrabex.cuongma2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xzg.x3dgame.X3DGameActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.StandInServer;

/** Starts the stand-in server and the game as Android and the engine do, and plays the player's part. */
public final class TestGame {
    private TestGame() {
    }

    /** The stand-in server, at the address of the app's setting. */
    public static StandInServer server() throws Exception {
        String url = RuntimeEnvironment.getApplication().getString(R.string.splay_server_url);
        return StandInServer.start(Uri.parse(url).getPort());
    }

    /** The launcher activity started with the intent, once its configuration and products have come. */
    public static ActivityController<X3DGameActivity> start(Intent intent) throws Exception {
        server();
        ActivityController<X3DGameActivity> game = Robolectric.buildActivity(X3DGameActivity.class, intent).setup();
        await(() -> logged("SplayGameSDK", "products: "));
        return game;
    }

    /** Opens the login form through the plug-in, fills it in and confirms; returns the SDK's answer. */
    public static Intent login(ActivityController<X3DGameActivity> game, String user, String password) {
        return answer(() -> {
            game.get().getPlatformSdk()._QdopenLogin();
            AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            LinearLayout fields = (LinearLayout) shadowOf(form).getView();
            ((EditText) fields.getChildAt(0)).setText(user);
            ((EditText) fields.getChildAt(1)).setText(password);
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }, "com.splay.login.success", "com.splay.login.error");
    }

    /** Does the action and waits for the first of the SDK's broadcasts that follows it. */
    public static Intent answer(Runnable action, String... actions) {
        List<Intent> answers = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        for (String name : actions) {
            filter.addAction(name);
        }
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
        broadcasts.registerReceiver(receiver, filter);
        action.run();
        await(() -> !answers.isEmpty());
        broadcasts.unregisterReceiver(receiver);
        return answers.get(0);
    }

    public static boolean logged(String tag, String start) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.startsWith(start));
    }

    /** Runs the main looper until done, while the app's network calls finish on their threads. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            LockSupport.parkNanos(10_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
