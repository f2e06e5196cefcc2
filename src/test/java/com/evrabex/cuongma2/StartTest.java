/*
 * Checks the cold start in three steps: the manifest's application class, then the androidx
 * startup initializers, then the game activity started through TestGame, which waits for the
 * products. It then checks two configuration values served over HTTP and that a login-cancel
 * broadcast reaches SampleReceiver.
 */
package com.evrabex.cuongma2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.startup.InitializationProvider;

import com.valraren.gamesdk.SplayApplication;
import com.valraren.gamesdk.core.SplayConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Android's part as Robolectric plays it, then the engine's. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void gameStarts() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SplayApplication);
        // Creates InitializationProvider under the app's startup authority, so the androidx
        // startup initializers run before the game starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evrabex.cuongma2.androidx-startup");
        TestGame.start(new Intent(Intent.ACTION_MAIN));

        SplayConfig config = GamePlatformSdk.sdk.getConfig();
        assertEquals(2077, config.getServiceId());
        // The first payment method's Google Play items are filled from the products the server
        // serves.
        assertEquals(2, config.getPaymentMethods().get(0).getGpItems().size());
        LocalBroadcastManager.getInstance(GamePlatformSdk.mContext)
                .sendBroadcast(new Intent("com.splay.login.cancel").putExtra("message", "closed"));
        // LocalBroadcastManager delivers on the main looper, not inside sendBroadcast, so the test
        // waits for SampleReceiver's log line.
        TestGame.await(() -> TestGame.logged(SampleReceiver.class.getName(), "com.splay.login.cancel: closed"));
    }
}
