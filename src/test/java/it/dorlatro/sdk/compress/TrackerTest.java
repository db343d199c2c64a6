package it.dorlatro.sdk.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.TrackingServer;

/** The tracker's start (EventTask) and its events, against the tracking-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackerTest {
	private static final String KEY = "we5key";
	private final TrackingServer server = TrackingServer.INSTANCE;
	private Application app;

	@Before
	public void setUp() {
		TrackingServer.ensureStarted();
		server.reset();
		server.apps.put("we5", KEY);
		Tracker.stop();
		Config.status = 0;
		Config.sslEnabled = true;
		Config.identifiers.clear();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
	}

	/** Runs the start and waits for its EventTask to end. */
	private void start(String key) throws InterruptedException {
		Tracker.start(app, "we5", key);
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof EventTask) t.join();
		}
	}

	/** Sends each event as the game does, one EventTask at a time. */
	private static void send(EventTask... tasks) throws InterruptedException {
		for (EventTask task : tasks) {
			task.start();
			task.join();
		}
	}

	private List<String> posted() {
		List<String> names = new ArrayList<String>();
		for (Map<String, String> e : server.events) names.add(e.getOrDefault("event_name", e.get("event_id")));
		return names;
	}

	@Test
	public void acceptedStartPostsKeptEventsThenEachEventAtOnce() throws Exception {
		server.ssl = 0;
		Tracker.send("early");
		send(new EventTask("ignored"));
		assertTrue(server.events.isEmpty()); // not ready: kept, and EventTask's ignored

		start(KEY);
		assertEquals(1, Config.status);
		assertFalse(Config.sslEnabled);
		String androidId = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest("a1b2".getBytes("UTF-8"))));
		assertEquals(androidId, Config.identifiers.get("android_id"));
		assertEquals(List.of("early", "start_event"), posted());
		Map<String, String> e = server.events.get(1);
		assertEquals("we5", e.get("app_id"));
		assertEquals(KEY, e.get("app_key"));
		assertEquals(androidId, e.get("android_id"));
		assertEquals("http", e.get("scheme"));

		send(new EventTask(7), new EventTask("level"), new EventTask(new Event("buy", Map.of("price", "3"))));
		Tracker.send("after");
		assertEquals(List.of("early", "start_event", "7", "level", "buy", "after"), posted());
		assertEquals("3", server.events.get(4).get("price"));
	}

	@Test
	public void failedStarts() throws Exception {
		// a wrong key (4xx) takes back an accepted status
		start(KEY);
		start("wrong");
		assertEquals(0, Config.status);
		assertFalse(SdkUtils.isReady());

		// a busy server keeps start_event for the next start, which posts it over https
		Tracker.stop();
		server.events.clear();
		server.busy = true;
		start(KEY);
		assertEquals(0, Config.status);
		assertTrue(server.events.isEmpty());
		server.busy = false;
		start(KEY);
		assertEquals(List.of("start_event", "start_event", "start_event"), posted());
		assertEquals("https", server.events.get(0).get("scheme"));

		// a bad status stops the tracker: nothing posted, what it kept dropped
		Tracker.stop();
		server.events.clear();
		server.status = 2;
		start(KEY);
		assertEquals(2, Config.status);
		assertTrue(server.events.isEmpty());
		server.status = 1;
		start(KEY);
		assertEquals(List.of("start_event"), posted());
	}
}
