/*
 * Checks the JSON payloads UnityHelper dispatches to the game. The instrumented package and
 * ShadowUnityHelper replace the static native calls, so each dispatched payload lands in the
 * shadow's list. Unity's current activity is set before Harness.initialize.
 */
package com.fensaria.muse.unity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.fensaria.muse.Harness;
import com.fensaria.muse.Muse;
import com.fensaria.muse.ShadowUnityHelper;
import com.fensaria.muse.internal.FacebookHelper;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fensaria.muse.unity", shadows = ShadowUnityHelper.class)
public class UnityHelperTest {
    private Activity game;

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        UnityPlayer.currentActivity = game;
        Harness.initialize(game);
    }

    @Test
    public void listenersReachTheGameWithTheirIds() {
        // Each listener is registered under its own id. The payload carries that id, and for the
        // callback listener also the name and param.
        UnityHelper.setOnLogoutListener(1, 11);
        UnityHelper.setOnGetAwardListener(1, 12);
        UnityHelper.setOnNetworkErrorListener(1, 13);
        UnityHelper.setOnCallbackListener(1, 14);
        Muse.onLogout();
        Muse.onGetAward();
        Muse.onNetworkError();
        Muse.onCallback("SmsSent", "1");
        assertEquals(Arrays.asList("{\"id\":11}", "{\"id\":12}", "{\"id\":13}",
                "{\"id\":14,\"name\":\"SmsSent\",\"param\":\"1\"}"), ShadowUnityHelper.payloads);
    }

    @Test
    public void resultsCarryIdStatusOrdinalAndError() {
        ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, login fails with the message no network.
        shadowOf(cm).setActiveNetworkInfo(null);
        UnityHelper.doLogin(2, 21);
        UnityHelper.importFacebookFriends(3, 31);
        // The second import while the first is running returns status 1 at once without an error
        // field; the first import has produced no payload by the assert.
        UnityHelper.importFacebookFriends(3, 32);
        assertEquals(Arrays.asList("{\"id\":21,\"status\":1,\"error\":\"no network\"}", "{\"id\":32,\"status\":1}"),
                ShadowUnityHelper.payloads);
    }

    @Test
    public void failedFacebookLoginReachesTheGame() throws Exception {
        Field appId = FacebookHelper.class.getDeclaredField("applicationId");
        appId.setAccessible(true);
        appId.set(null, ""); // settings.json with an empty fbAppId
        try {
            UnityHelper.facebookGraphApi(5, 51, 0, "me", null);
            Harness.idleUntil(() -> !ShadowUnityHelper.payloads.isEmpty());
        } finally {
            // Restored in finally so a failing wait leaves neither the empty id nor a session
            // behind for later tests.
            appId.set(null, null);
            FacebookHelper.logout();
        }
        assertEquals("{\"id\":51,\"status\":1,\"error\":\"Facebook Login Failed\",\"response\":\"\"}",
                ShadowUnityHelper.payloads.get(0));
    }

    @Test
    public void sessionKeyUpdatorAsksTheGame() {
        String[] key = new String[1];
        // After this, Muse's key updates are answered through updateSessionKey, which here the
        // shadow answers with sessionKey.
        UnityHelper.setSessionKeyUpdator();
        ShadowUnityHelper.sessionKey = "NEWKEY";
        Muse.updateSessionKey(k -> key[0] = k);
        assertEquals("NEWKEY", key[0]);
    }
}
