/*
 * Calls AdbrixApiClient's requests against the local HTTP server and checks their effects in three
 * places: PreferenceStore, the server's recorded GDPR requests and SdkCore's listeners. The
 * requests run on SdkCore's own executor, so each call is followed by drain() before anything is
 * asserted. SdkCore is a singleton shared by all tests, and setUp gives it the known app key each
 * time. Tests that switch to "unknown-key" rely on the server refusing that key.
 */
package com.igaworks.v2.core.api;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.evrabex.cuongma2.TestGame;
import com.igaworks.v2.core.PreferenceStore;
import com.igaworks.v2.core.SdkCore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdbrixApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AdbrixApiClient client = new AdbrixApiClient();
    private final SdkCore core = SdkCore.getInstance();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = TestGame.server();
        // This resets the app key that earlier tests changed to "unknown-key" or set to null.
        core.setUp(context, "cm2-adbrix-key");
    }

    /** Waits until the SDK's thread has done what was handed to it before. */
    private void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        core.execute(done::countDown);
        // The wait has no timeout, so a task that never finishes hangs the test.
        done.await();
    }

    private long pref(String key) {
        // -1 means the key was never written.
        return PreferenceStore.getInstance(context, null).getLong(key, -1L);
    }

    @Test
    public void gdprErasureIsSentOnceAndRemembered() throws Exception {
        client.requestGdprForget(context, true);
        drain();
        assertEquals(1L, pref("GdprForgetMe"));
        // On success, both the erasure flag and its server-sync flag are stored as 1.
        assertEquals(1L, pref("GdprForgetMeSererSync"));
        JSONObject request = server.gdprRequests.get(server.gdprRequests.size() - 1);
        assertEquals("erasure", request.getString("subject_request_type"));
        // The identity sent is the advertising id from SdkCore's provider.
        assertEquals(core.advertisingIdProvider.getAdvertisingId(),
                request.getJSONArray("subject_identities").getJSONObject(0).getString("identity_value"));

        int sent = server.gdprRequests.size();
        client.requestGdprForget(context, true);
        drain();
        // Once remembered, a second erasure request sends nothing, so the server's count stays the
        // same.
        assertEquals(sent, server.gdprRequests.size());
    }

    @Test
    public void refusedGdprErasureWritesOnlyTheSyncFlag() throws Exception {
        core.setUp(context, "unknown-key");
        client.requestGdprForget(context, true);
        drain();
        assertEquals(0L, pref("GdprForgetMeSererSync"));
        // The server answers 403 for this key. The sync flag is then written as 0, and the erasure
        // flag is never written.
        assertEquals(-1L, pref("GdprForgetMe"));
    }

    @Test
    public void deferredDeeplinkReachesTheListeners() throws Exception {
        List<String> delivered = new CopyOnWriteArrayList<>();
        core.addDeeplinkListener(delivered::add);
        client.requestDeferredDeeplink(context);
        drain();
        // With no click recorded, the server answers 404, yet the listeners are still called once,
        // with the text "null".
        assertEquals(List.of("null"), delivered);

        // The server keys the deeplink by device id, so the click must use the advertising id the
        // client sends.
        server.click(core.advertisingIdProvider.getAdvertisingId(), "cuongma2://event/summer");
        client.requestDeferredDeeplink(context);
        drain();
        assertEquals(List.of("null", "cuongma2://event/summer"), delivered);
        // The deeplink is also kept on SdkCore.
        assertEquals("cuongma2://event/summer", core.deferredDeeplink);

        SdkCore.appKey = null;
        client.requestDeferredDeeplink(context);
        drain();
        // With no app key, no request reaches the listeners; the list keeps its two entries.
        assertEquals(2, delivered.size());
    }

    @Test
    public void appConfigReachesTheCallbackOnlyOnSuccess() throws Exception {
        List<String> configs = new CopyOnWriteArrayList<>();
        client.requestAppConfig(configs::add);
        drain();
        // session_timeout comes from the app config the server holds for the known key.
        assertEquals(30, new JSONObject(configs.get(0)).getInt("session_timeout"));

        core.setUp(context, "unknown-key");
        client.requestAppConfig(configs::add);
        drain();
        // A refused key adds nothing to the list, so the callback runs only on success.
        assertEquals(1, configs.size());
    }

    @Test
    public void scanApplicationsOnlyLogs() {
        // The callback throws, so this passes only if scanApplications does not call back on this
        // thread before it returns.
        client.scanApplications(context, new JSONArray(), result -> {
            throw new AssertionError("called with " + result);
        });
    }
}
