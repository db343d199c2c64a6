/*
 * Stand-in for the Unity engine's player (com.unity3d.player), which the game ships and this SDK
 * cannot have: only the activity the engine currently runs in.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
