package com.fensaria.muse;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.fensaria.muse.internal.MuseInternal;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import standin.BillingService;
import standin.GameServer;

/**
 * What the host does around the SDK in tests: a fresh Muse, granted permissions, the game-server
 * stand-in, and a main looper idled until an answer arrives.
 */
public final class Harness {
    private Harness() {}

    /** Clears the statics of Muse, MuseInternal and LoginActivity, as a new process would have them. */
    public static void reset() {
        try {
            for (Class<?> c : new Class<?>[] { Muse.class, MuseInternal.class, LoginActivity.class }) {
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

    /** Prepares the host and initializes Muse as the game does. */
    public static void initialize(Activity activity) {
        prepareHost(activity.getApplication());
        Muse.initialize(activity);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The device's part: grants the permissions the manifest asks for, as the user would, makes
     * Google Play's billing service (stand-in) answer the billing bind, and starts the game-server
     * stand-in.
     */
    public static void prepareHost(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(application, BillingService.class), Robolectric.setupService(BillingService.class).onBind(bind));
        GameServer.ensureStarted();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET,
                Manifest.permission.READ_CONTACTS, Manifest.permission.SEND_SMS);
    }
}
