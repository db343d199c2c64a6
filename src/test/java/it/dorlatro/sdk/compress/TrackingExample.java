package it.dorlatro.sdk.compress;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServer;

/**
 * The tracking start (README): does the game's part and no more. The tracking stand-in knows one
 * app; the game starts the tracker with its id and key, then sends events through EventTask (an
 * id, a name, an Event). What the stand-in received is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingExample {

    @Test
    public void start() throws Exception {
        TrackingServer.ensureStarted();
        TrackingServer.INSTANCE.apps.put("castle-rush", "castle-rush-key");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);

        Tracker.start(app, "castle-rush", "castle-rush-key");
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof EventTask) t.join();
        }
        System.out.println("tracker started, status " + Config.status);
        EventTask[] events = { new EventTask(12), new EventTask("level_up"),
                new EventTask(new Event("purchase", Map.of("sku", "gems_100", "price", "0.99"))) };
        for (EventTask event : events) {
            event.start();
            event.join();
        }
        for (Map<String, String> received : TrackingServer.INSTANCE.events) {
            System.out.println("tracking server received " + received);
        }
    }
}
