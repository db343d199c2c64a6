/*
 * Checks that Muse's pause and resume detach and reattach the Facebook session callbacks kept by
 * FacebookHelper, and that saved state includes the session. The finally block removes the
 * callback and logs out, so the shared active session and helper state do not carry into other
 * tests.
 */
package com.fensaria.muse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.Session;
import com.facebook.SessionState;
import com.fensaria.muse.internal.FacebookHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void pauseDetachesFacebookCallbacksResumeAttachesThemAndStateIsSaved() {
        Harness.reset();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Harness.initialize(game);
        Session session = new Session.Builder(game).setApplicationId("100200300400").build();
        Session.setActiveSession(session);
        List<SessionState> seen = new ArrayList<SessionState>();
        Session.StatusCallback callback = (s, state, e) -> seen.add(state);
        FacebookHelper.addCallback(callback);
        try {
            Muse.onResume(game);
            // While paused, opening the session must not reach the callback, so seen stays empty
            // after the looper runs.
            Muse.onPause();
            session.openForRead(new Session.OpenRequest(game));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(seen.isEmpty());

            Muse.onResume(game);
            // After resume, closing the session delivers exactly one state, CLOSED, to the
            // callback.
            session.closeAndClearTokenInformation();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(SessionState.CLOSED), seen);

            Bundle outState = new Bundle();
            Muse.onSaveInstanceState(outState);
            // Saving state stores the active session under its own key in the bundle.
            assertTrue(outState.containsKey("com.facebook.Session"));
        } finally {
            FacebookHelper.removeCallback(callback);
            FacebookHelper.logout();
        }
    }
}
