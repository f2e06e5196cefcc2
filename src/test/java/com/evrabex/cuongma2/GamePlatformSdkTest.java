/*
 * Drives the platform plug-in that X3DGameActivity creates, calling the same underscore hooks that
 * the game's scripts call, and checks what comes back. Login and logout results arrive as local
 * broadcasts, purchases as toasts and as records on the HTTP server, and analytics events as log
 * lines under the FirebaseAnalytics tag. Each test gets a fresh activity from TestGame.start,
 * which first starts that server and waits until the products have loaded. The tests log in with
 * different user names, so accounts made in one test do not clash with those made in another.
 */
package com.evrabex.cuongma2;

import static com.evrabex.cuongma2.TestGame.answer;
import static com.evrabex.cuongma2.TestGame.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.valraren.gamesdk.IngameButtonActivity;
import com.xzg.x3dgame.X3DGameActivity;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The jobs that the game's scripts start through the plug-in. */
@RunWith(RobolectricTestRunner.class)
public class GamePlatformSdkTest {
    private ActivityController<X3DGameActivity> game;
    private GamePlatformSdk platform;

    @Before
    public void startGame() throws Exception {
        game = TestGame.start(new Intent(Intent.ACTION_MAIN));
        // getPlatformSdk is typed as IQdSDKAbstract. The cast gives this class's concrete object,
        // whose private user_id field the login test reads by reflection.
        platform = (GamePlatformSdk) game.get().getPlatformSdk();
    }

    private void level(int roleLevel) {
        // The role level goes in twice, as the level string and as the int roleLevel; the other
        // arguments are fixed. The milestone events asserted below depend only on the values
        // passed here.
        platform._QdsetUserInfo(1, 0, 0, "dung", "" + roleLevel, "s1", "o", roleLevel, "r");
    }

    private List<String> events() {
        // The analytics logger writes "event <name> <params>", so the second word is the event
        // name. For example, "event complete_tutorial Bundle[...]" gives "complete_tutorial".
        return ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).stream().map(log -> log.msg.split(" ")[1])
                .collect(Collectors.toList());
    }

    @Test
    public void loginReachesThePlugInAndAWrongPasswordIsRefused() {
        Intent success = login(game, "an", "secret");
        assertEquals("com.splay.login.success", success.getAction());
        // The user id broadcast to the game must be the same one the plug-in keeps for later calls
        // such as purchases.
        assertEquals(success.getStringExtra("user_id"), ReflectionHelpers.getField(platform, "user_id"));

        // The first login for "an" fixed its password on the server, so a different password gets
        // a 401 with the message "wrong password". SampleReceiver logs that message after the
        // action name.
        Intent refused = login(game, "an", "wrong");
        assertEquals("com.splay.login.error", refused.getAction());
        assertTrue(TestGame.logged(SampleReceiver.class.getName(), "com.splay.login.error: wrong password"));
    }

    @Test
    public void logoutEndsTheSessionAndRearmsTheMilestones() {
        login(game, "binh", "secret");
        level(25);
        Runnable logout = () -> platform._Qdlogout("");
        assertEquals("com.splay.logout.success", answer(logout, "com.splay.logout.success", "com.splay.logout.error").getAction());
        // Logout must also remove the saved token from the "splay_sdk" preferences.
        assertNull(game.get().getSharedPreferences("splay_sdk", 0).getString("token", null));
        level(25);
        level(125);
        // The level(25) made before logout reported nothing. After logout, levels 25 and then 125
        // report all four events, each once. complete_over_tutorial is the one that level 85 does
        // not reach in the test below.
        assertEquals(List.of("vtc_complete_create_role", "first_complete_level", "complete_tutorial",
                "complete_over_tutorial"), events());
        // The session is already gone, so the server refuses this logout and the plug-in
        // broadcasts the error instead.
        assertEquals("com.splay.logout.error", answer(logout, "com.splay.logout.success", "com.splay.logout.error").getAction());
    }

    @Test
    public void purchaseIsDeliveredOnlyWhenPaid() throws Exception {
        Intent login = login(game, "chi", "secret");
        // The default BillingClient instance answers with a null purchase token, so nothing is
        // sent for delivery and the toast reports failure.
        platform._QdopenPay("cm2.knb.60", 0, 0, 0, 0, 1, "role", "puid", "t1", "", 1f, "", "card-1", "", "pkg", "");
        assertEquals("Purchase did not complete", ShadowToast.getTextOfLatestToast());

        // This swaps the static instance for one that pays at once, with the token "paid-" plus
        // the product id.
        ReflectionHelpers.setStaticField(BillingClient.class, "instance", new BillingClient() {
            @Override
            public void launchBillingFlow(Activity activity, String productId, PurchaseListener listener) {
                listener.onPurchaseResult(productId, "paid-" + productId);
            }
        });
        platform._QdopenPay("cm2.knb.300", 0, 0, 0, 0, 1, "role", "puid", "t2", "", 1f, "", "card-2", "", "pkg", "");
        // Delivery goes through a network call, so the main looper is idled until the success
        // toast shows.
        TestGame.await(() -> "Purchase completed".equals(ShadowToast.getTextOfLatestToast()));
        // The server stores each purchase request as sent, plus the user id of its session.
        // Filtering on cardData picks this purchase out of any others in the list.
        JSONObject purchase = TestGame.server().purchases.stream()
                .filter(p -> p.optString("cardData").equals("card-2")).findFirst().get();
        assertEquals("paid-cm2.knb.300", purchase.getString("purchaseToken"));
        assertEquals(login.getStringExtra("user_id"), purchase.getString("user_id"));
    }

    @Test
    public void milestonesAreArmedThenReportedOnce() {
        login(game, "dung", "secret");
        level(25);
        // Level 25 alone reports nothing.
        assertEquals(List.of(), events());
        level(85);
        level(86);
        // Level 85 reports three events. Level 86 adds nothing, so each milestone is reported only
        // once.
        assertEquals(List.of("vtc_complete_create_role", "first_complete_level", "complete_tutorial"), events());
    }

    @Test
    public void scriptCallsTrackDeleteTheUserAndOpenTheButtonScreen() {
        // The three known keys each log one snake-case event. "unknown" must log nothing, which
        // the exact list below checks.
        for (String key : new String[] {"vtcCompleteLoadServerList", "vtcCompleteLoadRole", "vtcCompleteFirstUpdate", "unknown"}) {
            platform._QdCallSdkFuncFromLua(key, "", "");
        }
        assertEquals(List.of("vtc_complete_load_server_list", "vtc_complete_load_role", "vtc_complete_first_update"),
                events());

        String userId = login(game, "em", "secret").getStringExtra("user_id");
        // Deleting the user answers with the logout-success broadcast. The server drops the
        // account's password and id, so the next login with a new password makes a new account
        // with a different id.
        answer(() -> platform._QdCallSdkFuncFromLua("vtcDeleteUser", "", ""), "com.splay.logout.success");
        Intent again = login(game, "em", "another");
        assertEquals("com.splay.login.success", again.getAction());
        assertFalse(userId.equals(again.getStringExtra("user_id")));

        platform._QdCallSdkFuncFromLua("vtcShowImageButtonActivity", "", "");
        // The activity is only recorded as started, so the test reads it back from the shadow of
        // the game activity.
        assertEquals(IngameButtonActivity.class.getName(),
                shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
