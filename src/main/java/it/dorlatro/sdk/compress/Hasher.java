/*
 * Turns the device identifier named by key into a lowercase SHA-1 hex string, reading the Android
 * ID or the Wi-Fi MAC through the context Config holds. Any other key, a missing value or a
 * missing algorithm gives "".
 */
package it.dorlatro.sdk.compress;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;

public final class Hasher {

	/** The SHA-1 hex of the device identifier key names (android_id, mac); "" where the device has none. */
	public static String hash(String key) {
		String value = null;
		if (key.equals("android_id")) {
			value = Settings.Secure.getString(Config.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else if (key.equals("mac")) {
			WifiManager wifi = (WifiManager) Config.context.getSystemService(Context.WIFI_SERVICE);
			if (wifi != null) value = wifi.getConnectionInfo().getMacAddress();
		}
		if (value == null) return "";
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
			// The digest is read as a positive number and padded to 40 hex digits, so leading zero
			// bytes survive: a digest starting 0x00 0x1f gives "001f…".
			return String.format("%040x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			SdkUtils.log("No SHA-1: " + e);
			return "";
		}
	}
}
