/*
 * Stand-in for the Unity engine's native player activity: a plain activity that makes itself
 * UnityPlayer.currentActivity when created, as the engine's does. It renders nothing.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
