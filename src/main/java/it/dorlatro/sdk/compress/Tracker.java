package it.dorlatro.sdk.compress;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import android.content.Context;

/** The app's entry to tracking: the start and the events. */
public final class Tracker {

	static boolean enabled = false;

	// events sent before the tracker was ready, posted once it is
	private static final List<SortedMap<String, String>> kept = new ArrayList<SortedMap<String, String>>();

	public static void start(Context context, String appId, String appKey) {
		Config.context = context;
		Config.appId = appId;
		Config.appKey = appKey;
		new EventTask().start();
	}

	public static void send(String name) {
		SortedMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("event_name", name);
		post(parameters);
	}

	public static void send(int id) {
		SortedMap<String, String> parameters = new TreeMap<String, String>();
		parameters.put("event_id", String.valueOf(id));
		post(parameters);
	}

	public static void send(Event event) {
		SortedMap<String, String> parameters = new TreeMap<String, String>(event.parameters);
		parameters.put("event_name", event.name);
		post(parameters);
	}

	/**
	 * An accepted start enables the tracker and posts the events kept until then. Only stop
	 * disables it: the false that EventTask sets after each event leaves it running.
	 */
	public static synchronized void setEnabled(boolean enabled) {
		if (enabled) {
			Tracker.enabled = true;
			List<SortedMap<String, String>> waiting = new ArrayList<SortedMap<String, String>>(kept);
			kept.clear();
			for (SortedMap<String, String> parameters : waiting) post(parameters);
		}
	}

	public static synchronized void stop() {
		enabled = false;
		kept.clear();
	}

	private static synchronized void post(SortedMap<String, String> parameters) {
		if (!SdkUtils.isReady()) {
			kept.add(parameters);
			return;
		}
		new HttpRequest(SdkUtils.readAsset("e.json"), SdkUtils.build(parameters)).execute();
	}
}
