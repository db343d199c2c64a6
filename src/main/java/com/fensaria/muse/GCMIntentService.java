/*
 * Handles Google Cloud Messaging callbacks: a received message carrying a JSON "notification"
 * extra is turned into a system notification, and a new registration id is sent out as a local
 * broadcast. Sender ids come from the settings that MuseInternal loads; the static helper parses
 * them, and the instance caches the result on first use. Title, icon and sound are taken from the
 * JSON first, then from resources or settings, and finally from the app's own label and icon. A
 * static counter shared by all instances gives each posted notification a new id, so a new
 * notification does not replace an earlier one.
 */
package com.fensaria.muse;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.fensaria.muse.internal.MuseInternal;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {
    private static final String TAG = "GCMIntentService";
    /**
     * Built from LoginActivity's canonical name plus ".REGISTERED"; a receiver must match this
     * exact string and read the id from the REGISTRATION_ID extra.
     */
    public static final String ACTION_REGISTERED = LoginActivity.class.getCanonicalName() + ".REGISTERED";
    public static final String REGISTRATION_ID = "registrationId";
    // Each notification gets its own id
    private static AtomicInteger notificationId = new AtomicInteger();
    /**
     * Stays null until the first getSenderIds(Context) call succeeds.
     */
    private String[] senderIds;

    protected JSONObject getSettings(Context context) {
        return MuseInternal.loadSettings(context);
    }

    /**
     * Accepts "gcmSenderId" as either one string or a JSON array; array entries whose getString
     * throws are skipped. A missing key or an empty array returns null, not an empty array.
     */
    public static String[] getSenderIds(JSONObject settings) {
        ArrayList<String> ids = new ArrayList<String>();
        Object obj = settings.opt("gcmSenderId");
        if (obj instanceof String) {
            ids.add((String) obj);
        } else if (obj instanceof JSONArray) {
            JSONArray array = (JSONArray) obj;
            int length = array.length();
            for (int i = 0; i < length; i++) {
                try {
                    ids.add(array.getString(i));
                } catch (JSONException e) {
                }
            }
        }
        String[] ret;
        if (ids.isEmpty()) {
            Log.e(TAG, "no sender id in settings");
            ret = null;
        } else {
            ret = new String[ids.size()];
            ret = ids.toArray(ret);
        }
        return ret;
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // A null result is never cached because it throws, so a later call tries loading the
        // settings again.
        if (senderIds == null) {
            senderIds = getSenderIds(getSettings(context));
            if (senderIds == null) {
                throw new IllegalStateException("no sender id in settings");
            }
        }
        return senderIds;
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.v(TAG, "Receive error : " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        Log.v(TAG, "Received message");

        // Messages without a "notification" extra are ignored.
        String notificationData = intent.getStringExtra("notification");
        try {
            if (notificationData != null) {
                JSONObject json = new JSONObject(notificationData);
                // "message" is required: getString throws when it is absent, the catch below
                // swallows that, and nothing is posted. The optString fields default to "".
                String message = json.getString("message");

                String title = json.optString("title");
                String iconName = json.optString("icon");
                // Sound defaults to on, but a "sound" value that getBoolean rejects throws and
                // drops the whole message.
                boolean useSound = true;
                if (json.has("sound")) {
                    useSound = json.getBoolean("sound");
                }

                // optLong returns 0 when the key is absent, so the when > 0 check leaves the
                // builder's default timestamp.
                long when = json.optLong("when");

                String packageName = context.getPackageName();
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo appInfo = context.getApplicationInfo();

                Intent notificationIntent = packageManager.getLaunchIntentForPackage(packageName);
                notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
                // PendingIntent that opens the app's launcher activity.
                PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                CharSequence appName = packageManager.getApplicationLabel(appInfo);

                // A title such as "@welcome" becomes the string resource "welcome"; replace
                // removes every "@". An unknown name or an empty title falls back to the app
                // label.
                if (title.startsWith("@")) {
                    int id = context.getResources().getIdentifier(title.replace("@", ""), "string", packageName);
                    if (id != 0) {
                        title = context.getString(id);
                    } else {
                        Log.i(TAG, "could not find string of " + title);
                        title = appName.toString();
                    }
                } else if (title.equals("")) {
                    title = appName.toString();
                }
                // Icon order: the message's "icon", then the settings' "notificationIconName",
                // then the app icon. A drawable name that is not found keeps the app icon.
                int icon = appInfo.icon;

                if (iconName.equals("")) {
                    iconName = getSettings(context).optString("notificationIconName");
                }
                if (!iconName.equals("")) {
                    int id = context.getResources().getIdentifier(iconName, "drawable", packageName);
                    if (id != 0) {
                        icon = id;
                    } else {
                        Log.i(TAG, "could not find icon with " + iconName);
                    }
                }

                // With sound off, the DEFAULT_SOUND bit is cleared from DEFAULT_ALL, so the other
                // default bits stay set.
                int defaultValue = Notification.DEFAULT_ALL;
                if (!useSound) {
                    defaultValue &= ~Notification.DEFAULT_SOUND;
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                        .setDefaults(defaultValue)
                        .setSmallIcon(icon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(contentIntent)
                        .setTicker(message)
                        .setAutoCancel(true);

                if (when > 0) {
                    builder.setWhen(when);
                }

                // incrementAndGet yields 1, 2, 3 and so on, so notifications stack instead of
                // replacing one another.
                notificationManager.notify(notificationId.incrementAndGet(), builder.build());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRegistered(Context context, String regId) {
        Log.v(TAG, "Device registered: regId = " + regId);
        // Only registration is broadcast; unregistration and errors are just logged.
        Intent intent = new Intent(ACTION_REGISTERED);
        intent.putExtra(REGISTRATION_ID, regId);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    protected void onUnregistered(Context context, String regId) {
        Log.v(TAG, "Device unregistered: regId = " + regId);
    }
}
