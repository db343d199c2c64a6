/*
 * Adds tracking to a Unity player activity: onCreate initialises the Distimo SDK, creates a
 * MobileAppTracker and reports an install, and every onStart then reports an "open" action through
 * that tracker.
 */
package com.fensaria.we5UnityPlugin;

import android.os.Bundle;
import android.util.Log;

import com.distimo.sdk.DistimoSDK;
import com.mobileapptracker.MobileAppTracker;

public class UnityPlayerActivity extends com.fensaria.muse.unity.UnityPlayerActivity {
	
	public MobileAppTracker mobileAppTracker = null;
	
	@Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
		
		DistimoSDK.onCreate(this, "YOUR_DISTIMO_SDK_KEY");
		
		Log.d("Unity", "mobileAppTracker onCreate");
        mobileAppTracker = new MobileAppTracker(this, "YOUR_ADVERTISER_ID", "YOUR_CONVERSION_KEY");
		
	    mobileAppTracker.trackInstall();
	}
	@Override
    protected void onStart() {
        super.onStart();
		Log.d("Unity", "mobileAppTracker onStart");
		
		// Android calls onCreate before onStart, so the tracker has already been created here.
		mobileAppTracker.trackAction("open");
	}
}
