/*
 * Stand-in for Google's GCM client library (com.google.android.gcm), which no registry serves:
 * only the members this SDK calls. The registration id is kept in shared preferences. register()
 * also plays Google's push service: it derives a registration id from the app and its sender ids
 * and hands it to the app's GCM service (the manifest's service for REGISTRATION) by startService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GCMRegistrar {

  private static final String TAG = "GCMRegistrar";
  private static final String PREFERENCES = "com.google.android.gcm";
  private static final String PROPERTY_REG_ID = "regId";
  private static final String PROPERTY_ON_SERVER = "onServer";

  static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
  static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
  static final String EXTRA_REGISTRATION_ID = "registration_id";
  static final String EXTRA_UNREGISTERED = "unregistered";
  static final String EXTRA_ERROR = "error";

  private GCMRegistrar() {
  }

  /** Throws UnsupportedOperationException on a device too old for GCM (API level 8). */
  public static void checkDevice(Context context) {
    if (Build.VERSION.SDK_INT < 8) {
      throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
    }
  }

  /** Throws IllegalStateException unless the manifest has a service of this app for REGISTRATION. */
  public static void checkManifest(Context context) {
    findService(context);
  }

  /** The stored registration id, or "" when not registered. */
  public static String getRegistrationId(Context context) {
    return getPreferences(context).getString(PROPERTY_REG_ID, "");
  }

  /**
   * Google's push service part: a sender id must be a numeric project number (else the answer is
   * the error INVALID_SENDER); the id is derived from the package and the sender ids.
   */
  public static void register(Context context, String... senderIds) {
    Intent intent = new Intent(ACTION_REGISTRATION).setClassName(context, findService(context));
    String senders = TextUtils.join(",", senderIds);
    if (!senders.matches("\\d+(,\\d+)*")) {
      Log.e(TAG, "invalid sender ids: " + senders);
      intent.putExtra(EXTRA_ERROR, "INVALID_SENDER");
    } else {
      try {
        byte[] digest = MessageDigest.getInstance("SHA-1")
            .digest((context.getPackageName() + ":" + senders).getBytes(StandardCharsets.UTF_8));
        intent.putExtra(EXTRA_REGISTRATION_ID,
            "APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
    Log.v(TAG, "registering " + context.getPackageName() + " with " + senders);
    context.startService(intent);
  }

  public static void setRegisteredOnServer(Context context, boolean flag) {
    getPreferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
  }

  /** The stand-in holds no receiver or retry timer, so there is nothing to release. */
  public static void onDestroy(Context context) {
    Log.v(TAG, "onDestroy");
  }

  static void setRegistrationId(Context context, String regId) {
    getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).commit();
  }

  private static String findService(Context context) {
    Intent intent = new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName());
    ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
    if (info == null) {
      throw new IllegalStateException("no service of " + context.getPackageName() + " handles " + ACTION_REGISTRATION);
    }
    return info.serviceInfo.name;
  }

  private static SharedPreferences getPreferences(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }
}
