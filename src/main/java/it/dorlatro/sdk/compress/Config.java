package it.dorlatro.sdk.compress;

import java.util.Map;
import java.util.TreeMap;

import android.content.Context;

/** The tracker's state: what the start keeps and what the server answered. */
public final class Config {

	/** 1 once the server has accepted the app. */
	public static int status = 0;

	/** True until the start's answer says "ssl": 0. */
	public static boolean sslEnabled = true;

	/** Identifier key → hashed value, as the server asked for them. */
	public static final Map<String, String> identifiers = new TreeMap<String, String>();

	public static Context context = null;
	public static String appId = null;
	public static String appKey = null;
}
