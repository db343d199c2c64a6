package com.fensaria.muse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.fensaria.muse.internal.MuseInternal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import standin.GameServer;

/**
 * What the host does around the SDK in tests: a fresh Muse, granted permissions, the game-server
 * stand-in, and a main looper idled until an answer arrives.
 */
public final class Harness {
    private Harness() {}

    /** Clears the statics of Muse and MuseInternal, as a new process would have them. */
    public static void reset() {
        try {
            for (Class<?> c : new Class<?>[] { Muse.class, MuseInternal.class }) {
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        ShadowUnityHelper.payloads.clear();
        ShadowUnityHelper.sessionKey = "";
        GameServer.ensureStarted();
        GameServer.INSTANCE.reset();
    }

    /** Idles the main looper until done answers true; fails after 10 s. */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Grants what the manifest asks for and initializes Muse as the game does. */
    public static void initialize(Activity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
        GameServer.ensureStarted();
        Muse.initialize(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
