/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm), which no
 * registry serves: the IntentService that routes what Google's push service (here
 * GCMRegistrar.register) sends the app: a registration (id stored, then onRegistered), an error
 * (onError), an unregistration (id cleared, then onUnregistered) and a message (onMessage).
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {

  private static final String TAG = "GCMBaseIntentService";

  protected GCMBaseIntentService() {
    super("GCMIntentService");
  }

  protected abstract String[] getSenderIds(Context context);

  protected abstract void onRegistered(Context context, String registrationId);

  protected abstract void onUnregistered(Context context, String registrationId);

  protected abstract void onMessage(Context context, Intent intent);

  protected abstract void onError(Context context, String errorId);

  @Override
  protected final void onHandleIntent(Intent intent) {
    Context context = getApplicationContext();
    String action = intent.getAction();
    Log.v(TAG, "onHandleIntent: " + action);
    if (GCMRegistrar.ACTION_REGISTRATION.equals(action)) {
      String regId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
      String unregistered = intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED);
      if (regId != null) {
        GCMRegistrar.setRegistrationId(context, regId);
        onRegistered(context, regId);
      } else if (unregistered != null) {
        GCMRegistrar.setRegistrationId(context, "");
        onUnregistered(context, unregistered);
      } else {
        onError(context, intent.getStringExtra(GCMRegistrar.EXTRA_ERROR));
      }
    } else if (GCMRegistrar.ACTION_RECEIVE.equals(action)) {
      onMessage(context, intent);
    }
  }
}
