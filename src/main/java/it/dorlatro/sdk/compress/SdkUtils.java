package it.dorlatro.sdk.compress;

import java.io.IOException;
import java.util.Scanner;
import java.util.SortedMap;
import java.util.TreeMap;

import android.util.Log;

public final class SdkUtils {

	private static final String TAG = "DorlaTro";

	/** The text of an asset of the app, trimmed; "" when it can't be read. */
	public static String readAsset(String name) {
		try {
			Scanner scanner = new Scanner(Config.context.getAssets().open(name), "UTF-8").useDelimiter("\\A");
			String text = scanner.hasNext() ? scanner.next().trim() : "";
			scanner.close();
			return text;
		} catch (IOException e) {
			log("Could not read asset " + name + ": " + e);
			return "";
		}
	}

	/** The request parameters: app id, app key and identifiers with the given ones, in key order. */
	public static SortedMap<String, String> build(SortedMap<String, String> parameters) {
		SortedMap<String, String> all = new TreeMap<String, String>();
		all.put("app_id", Config.appId);
		all.put("app_key", Config.appKey);
		all.putAll(Config.identifiers);
		if (parameters != null) all.putAll(parameters);
		return all;
	}

	public static void log(String message) {
		Log.d(TAG, message);
	}

	/** True once the server has accepted the app and the tracker is started. */
	public static boolean isReady() {
		return Config.status == 1 && Tracker.enabled;
	}
}
