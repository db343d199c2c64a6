/*
 * Stand-in for the Distimo SDK (ad attribution), not served by any registry: it logs what it is
 * given.
 */
package com.distimo.sdk;

import android.content.Context;
import android.util.Log;

public class DistimoSDK {
    public static void onCreate(Context context, String sdkKey) {
        Log.i("DistimoSDK", "onCreate " + context.getPackageName() + " key " + sdkKey);
    }
}
