/*
 * Replaces UnityHelper's native calls under Robolectric: every dispatched result string is
 * appended to the static payloads list in dispatch order, and each session key request is answered
 * at once with the static sessionKey.
 */
package com.fensaria.muse;

import com.fensaria.muse.unity.UnityHelper;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The game's native side of UnityHelper: keeps each payload and answers session key updates.
 */
@Implements(UnityHelper.class)
public class ShadowUnityHelper {
    public static final List<String> payloads = new ArrayList<String>();
    /**
     * Returned as is by updateSessionKey; a test sets it before triggering a key update.
     */
    public static String sessionKey = "";

    @Implementation
    protected static void dispatchMuseCallback(int type, String result) {
        payloads.add(result);
    }

    @Implementation
    protected static void updateSessionKey(Muse.IUpdateSessionKeyCallback callback) {
        callback.onComplete(sessionKey);
    }
}
