package com.fensaria.we5UnityPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fensaria.muse.Harness;
import com.fensaria.muse.Muse;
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
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("from", "push");
        UnityPlayerProxyActivity proxy = Robolectric.buildActivity(UnityPlayerProxyActivity.class, launch).setup().get();
        assertTrue(proxy.isFinishing());
        Intent next = shadowOf(proxy).getNextStartedActivity();
        assertEquals(UnityPlayerNativeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("push", next.getStringExtra("from"));

        ActivityController<UnityPlayerNativeActivity> game = Robolectric.buildActivity(UnityPlayerNativeActivity.class, next).setup();
        assertSame(game.get(), UnityPlayer.currentActivity);
        assertNotNull(game.get().mobileAppTracker);

        Harness.initialize(game.get());
        Muse.setCurrentActivity(new Activity());
        game.pause().resume();
        assertSame(game.get(), Muse.getCurrentActivity());

        game.pause().stop().destroy();
        assertFalse(Muse.isInitialized());
        Harness.idleUntil(() -> GameServer.INSTANCE.last("/SSO.svc/CloseApp") != null);
    }
}
