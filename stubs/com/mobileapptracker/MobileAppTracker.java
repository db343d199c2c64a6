/*
 * Stand-in for MobileAppTracker (ad attribution), not served by any registry: it logs what it is
 * given.
 */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    public MobileAppTracker(Context context, String advertiserId, String conversionKey) {
        Log.i(TAG, "created for " + context.getPackageName() + ", advertiser " + advertiserId);
    }

    public void trackInstall() {
        Log.i(TAG, "trackInstall");
    }

    public void trackAction(String action) {
        Log.i(TAG, "trackAction " + action);
    }
}
