/*
 * Checks the launch chain. The proxy activity finishes at once and passes its intent, extras
 * included, to UnityPlayerNativeActivity. That activity becomes UnityPlayer.currentActivity,
 * creates its tracker and reads the Facebook request ids from the launch URI. Once Muse is
 * initialized with it, a resume makes it Muse's current activity again and a configuration change
 * keeps it. Destroying it leaves Muse uninitialized and ends with a CloseApp call to the game
 * server.
 */
package com.fensaria.we5UnityPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;

import com.fensaria.muse.Harness;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.FacebookHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class UnityStartTest {

    @Test
    public void launcherStartsNativeUnityActivityThatHandsItsLifecycleToMuse() {
        Harness.reset();
        // The request_ids query value "7781,7782,7790" is split on commas into the three ids
        // asserted below.
        Intent launch = new Intent(Intent.ACTION_MAIN, Uri.parse("https://apps.example/we5?request_ids=7781,7782,7790")).putExtra("from", "push");
        UnityPlayerProxyActivity proxy = Robolectric.buildActivity(UnityPlayerProxyActivity.class, launch).setup().get();
        assertTrue(proxy.isFinishing());
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("push", next.getStringExtra("from"));

        ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class, next).setup();
        assertSame(game.get(), UnityPlayer.currentActivity);
        assertNotNull(game.get().mobileAppTracker);
        assertArrayEquals(new String[] { "7781", "7782", "7790" }, FacebookHelper.getIncomingRequestIds(game.get()));

        Harness.initialize(game.get());
        // A different activity is set first, so the assertion after resume proves that the resume
        // itself restored the game activity.
        Muse.setCurrentActivity(new Activity());
        game.pause().resume();
        assertSame(game.get(), Muse.getCurrentActivity());

        // the player handles rotation itself: the same activity, Muse still initialized
        Configuration landscape = new Configuration(game.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = 800;
        landscape.screenHeightDp = 400;
        // Robolectric recreates an activity on a configuration change unless its manifest declares
        // that it handles that change. The assertSame below therefore shows the activity was not
        // rebuilt.
        game.configurationChange(landscape);
        assertSame(game.get(), Muse.getCurrentActivity());
        assertTrue(Muse.isInitialized());

        game.pause().stop().destroy();
        assertFalse(Muse.isInitialized());
        // CloseApp is sent asynchronously after destroy, so the test idles until the server
        // records a request on that path.
        Harness.idleUntil(() -> GameServer.INSTANCE.last("/SSO.svc/CloseApp") != null);
    }
}
