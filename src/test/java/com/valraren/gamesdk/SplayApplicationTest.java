/*
 * Tests four side effects of SplayApplication: push setup from the manifest meta-data, play-time
 * reporting through its process lifecycle observer, a deep-link payload that leads to a server
 * choice and an Xsolla token request, and the saved language applied at attach. Results are read
 * back from the "splay_sdk" preferences, OneSignal's static fields, log lines and the server's
 * minutes map.
 */
package com.valraren.gamesdk;

import static com.evrabex.cuongma2.TestGame.await;
import static com.evrabex.cuongma2.TestGame.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.startup.InitializationProvider;

import com.evrabex.cuongma2.TestGame;
import com.onesignal.OneSignal;
import com.valraren.gamesdk.utils.XsollaRequest;
import com.xzg.x3dgame.X3DGameActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SplayApplicationTest {
    private final SplayApplication app = (SplayApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("splay_sdk", Context.MODE_PRIVATE);

    @Test
    public void pushIsSetUpFromTheManifestEntryOnly() {
        // offline, OneSignal keeps the app id for the init that waits on its remote parameters
        String appId = "5eb5a37e-b458-11e3-ac11-000c2940e62c";
        // Robolectric has already run the application's onCreate, so OneSignal's pending init
        // holds the manifest's app id.
        Object delayedInit = ReflectionHelpers.getStaticField(OneSignal.class, "delayedInitParams");
        assertEquals(appId, ReflectionHelpers.getField(delayedInit, "appId"));
        // The app also stores the id in its own preferences under onesignal_key.
        assertEquals(appId, prefs.getString("onesignal_key", null));

        // Clearing the field first shows that the second onCreate below starts no OneSignal init.
        ReflectionHelpers.setStaticField(OneSignal.class, "delayedInitParams", null);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.remove("onesignal_app_id");
        app.onCreate();
        assertNull(ReflectionHelpers.getStaticField(OneSignal.class, "delayedInitParams"));
        assertTrue(logged("SplayApplication", "onesignal_app_id not exist"));
    }

    @Test
    public void wholeMinutesOfForegroundPlayAreSentOnBackground() throws Exception {
        // ProcessLifecycleOwner is set up by an androidx startup initializer, so the provider must
        // run before the observer is used.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evrabex.cuongma2.androidx-startup");
        ActivityController<X3DGameActivity> game = TestGame.start(new Intent(Intent.ACTION_MAIN));
        String userId = TestGame.login(game, "giang", "secret").getStringExtra("user_id");
        app.getAppLifecycleObserver().onStart(ProcessLifecycleOwner.get()); // told twice: counts once
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(118)); // 119 seconds counted
        game.pause().stop();
        // ProcessLifecycleOwner sends ON_STOP after a short delay (700 ms in androidx lifecycle),
        // so the looper is idled past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        StandInServer server = TestGame.server();
        // 119 seconds make one whole minute, and the report is sent over the network, so the test
        // waits for the server to hold 1.
        await(() -> Integer.valueOf(1).equals(server.minutes.get(userId)));

        game.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        game.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The server adds each report to the user's total. After the second, 59-second stretch,
        // that total must reach 2.
        await(() -> Integer.valueOf(2).equals(server.minutes.get(userId)));
    }

    @Test
    public void deepLinkPayloadLeadsToTheServerListAndAnXsollaToken() throws Exception {
        ActivityController<X3DGameActivity> game = TestGame.start(
                new Intent(Intent.ACTION_VIEW, Uri.parse("cuongma2://pay?operationPayload=a%2Bb&x=1")));
        // The payload is stored still percent-encoded, and no dialog shows at launch.
        assertEquals("a%2Bb", prefs.getString("operationPayload", null));
        assertNull(ShadowAlertDialog.getLatestDialog());

        game.pause().resume();
        // The server list dialog appears only after the activity resumes again.
        AlertDialog servers = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Choosing position 1 selects the second server, whose name the request below carries.
        servers.getListView().performItemClick(null, 1, 1);
        servers.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String api = app.getString(R.string.splay_server_url) + "xsolla";
        // The token endpoint is the configured Splay server URL plus "xsolla". The final URL must
        // carry the token the server returned.
        await(() -> logged(XsollaRequest.TAG, "Final URL = " + api + "/?token="));
        assertTrue(logged(XsollaRequest.TAG, "request = {\"operationPayload\":\"a%2Bb\",\"server\":\"S2 Phuong Hoang\""));

        Robolectric.buildActivity(IngameButtonActivity.class).create();
        // Opening IngameButtonActivity clears the stored payload to an empty string rather than
        // removing it.
        assertEquals("", prefs.getString("operationPayload", null));
    }

    @Test
    public void savedLanguageIsAppliedAtAttach() {
        // commit writes synchronously, so the new application can read the value when it is
        // attached.
        prefs.edit().putString("language", "km").commit();
        Application attached = new SplayApplication();
        ReflectionHelpers.callInstanceMethod(Application.class, attached, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        assertEquals("km", attached.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
