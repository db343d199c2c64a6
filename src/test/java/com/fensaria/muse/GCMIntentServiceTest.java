/*
 * Robolectric tests of push support: getting the GCM registration id, reading sender ids from
 * settings JSON, and turning a received push message into a notification. Robolectric only records
 * started services, so each service is run by hand from the intent that Muse started or that a
 * push would deliver.
 */
package com.fensaria.muse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The push id, and notifications from push messages. */
@RunWith(RobolectricTestRunner.class)
public class GCMIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        Harness.reset();
        Harness.initialize(Robolectric.buildActivity(Activity.class).setup().get());
    }

    /** Runs the service an intent names, as Android would. */
    private static void start(Intent intent) throws Exception {
        // The intent names its target class, so the service is built from that name and given one
        // start command, as the system would do.
        Class<?> c = Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(c.asSubclass(Service.class), intent).create().startCommand(0, 1);
    }

    @Test
    public void pushIdComesFromTheRegistrationAndNeedsASenderId() throws Exception {
        List<String> got = new ArrayList<String>();
        Muse.IGetPushNotificationIdCallback callback = (status, error, id) ->
                got.add(status + " " + (error == null ? id : error.getMessage()));
        Muse.getPushNotificationId(callback);
        // getPushNotificationId starts the registration service; running it produces the id that
        // answers the callback.
        start(shadowOf(app).getNextStartedService());
        Harness.idleUntil(() -> !got.isEmpty());
        // Once registered, later calls answer with the same entry, and removing gcmSenderId from
        // the settings makes the next call fail with "No Sender Ids".
        Muse.getPushNotificationId(callback); // registered: answered at once
        Muse.getSettings().remove("gcmSenderId");
        Muse.getPushNotificationId(callback);
        assertTrue(got.get(0).matches("success \\S+"));
        assertEquals(Arrays.asList(got.get(0), got.get(0), "error No Sender Ids"), got);
    }

    @Test
    public void senderIdsAreAStringOrAnArrayElseNull() throws Exception {
        assertArrayEquals(new String[] { "1" }, GCMIntentService.getSenderIds(new JSONObject("{gcmSenderId:'1'}")));
        assertArrayEquals(new String[] { "1", "2" }, GCMIntentService.getSenderIds(new JSONObject("{gcmSenderId:['1',2]}")));
        // An empty array and a missing key both give null. A number inside the array comes back as
        // the string "2".
        assertNull(GCMIntentService.getSenderIds(new JSONObject("{gcmSenderId:[]}")));
        assertNull(GCMIntentService.getSenderIds(new JSONObject()));
    }

    private Notification show(String payload) throws Exception {
        // Notifications are cleared first, so the first one found after the wait is the one this
        // payload made.
        nm.cancelAll();
        start(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, GCMIntentService.class)
                .putExtra("notification", payload));
        Harness.idleUntil(() -> shadowOf(nm).size() > 0);
        return shadowOf(nm).getAllNotifications().get(0);
    }

    @Test
    public void messageShowsNotificationWithTitleIconAndSound() throws Exception {
        Notification n = show("{message:'Hi',title:'Sale',when:5000}");
        assertEquals("Sale", shadowOf(n).getContentTitle());
        assertEquals("Hi", shadowOf(n).getContentText());
        assertEquals(5000, n.when);
        assertEquals("muse_notification", app.getResources().getResourceEntryName(n.icon)); // settings' icon
        assertEquals(Notification.DEFAULT_ALL, n.defaults);
        // A title starting with @ names a string resource, here muse_push_title. sound:false
        // removes only DEFAULT_SOUND from the defaults.
        n = show("{message:'Hi',title:'@muse_push_title',sound:false}");
        assertEquals("WE5 News", shadowOf(n).getContentTitle());
        assertEquals(Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND, n.defaults);
        // An @ name with no such resource falls back to the app's label.
        assertEquals("WE5", shadowOf(show("{message:'Hi',title:'@no_such_string'}")).getContentTitle()); // app label
    }
}
