/*
 * Robolectric tests of Muse's device-facing calls, each starting from Harness.reset and a fresh
 * plain activity. They cover contacts read through a SQLite-backed provider registered under the
 * contacts authority, the active network's state and type, the four event listeners, and the alert
 * dialog. Each test calls Harness.initialize itself, so it can first check what Muse does before
 * initialize.
 */
package com.fensaria.muse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Pair;
import android.webkit.WebView;
import android.widget.Button;

import com.fensaria.muse.internal.MuseInternal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Contacts, network state, listeners, alert. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Activity game;

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The host's contacts provider, on SQLite. */
    public static class Contacts extends ContentProvider {
        /**
         * An in-memory database. query takes the URI's first path segment as the table name, so
         * the tables the test creates are named contacts and data. The other operations do
         * nothing.
         */
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] c, String w, String[] a, String o) {
            return db.query(u.getPathSegments().get(0), c, w, a, null, null, o);
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String w, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String w, String[] a) { return 0; }
    }

    @Test
    public void contactsWithPhonesGiveNamePhonePairs() {
        // Registering Contacts under the contacts authority makes Muse's resolver queries land on
        // this database.
        SQLiteDatabase db = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY).db;
        db.execSQL("create table contacts (_id, display_name, has_phone_number)");
        db.execSQL("create table data (contact_id, data1)");
        // Bob has has_phone_number 0, so his 0911 must not appear. Amy has two data rows and so
        // gives two pairs.
        db.execSQL("insert into contacts values (?,?,?), (?,?,?), (?,?,?)", new Object[] { 1, "Amy", 1, 2, "Bob", 0, 3, "Cy", 1 });
        db.execSQL("insert into data values (?,?), (?,?), (?,?), (?,?)",
                new Object[] { 1, "0912 345 678", 1, "+886 2 1234", 2, "0911", 3, "5551234" });
        Harness.initialize(game);
        List<Object> got = new ArrayList<Object>();
        Muse.getContacts((status, error, entries) -> got.addAll(Arrays.asList(status, error, entries)));
        // The callback fills got later, so the main looper is idled until it has run.
        Harness.idleUntil(() -> !got.isEmpty());
        // Expected numbers have spaces and the plus sign removed, and a leading 0 becomes 886. For
        // example, "0912 345 678" gives "886912345678", "+886 2 1234" gives "88621234", and
        // "5551234" is kept as it is.
        assertEquals(Arrays.asList(SimpleResult.success, null, Arrays.asList(Pair.create("Amy", "886912345678"),
                Pair.create("Amy", "88621234"), Pair.create("Cy", "5551234"))), got);
        db.close();
    }

    @Test
    public void networkStateAndTypeAreTheActiveNetworks() {
        // Before initialize, Muse has no context and reports no network instead of failing.
        assertFalse(Muse.hasNetwork()); // no context yet
        Harness.initialize(game);
        ShadowConnectivityManager cm = shadowOf(game.getSystemService(ConnectivityManager.class));
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertTrue(Muse.hasNetwork());
        assertEquals(ConnectivityManager.TYPE_WIFI, Muse.getNetworkType());
        // A disconnected mobile network still reports its type but not a network; with no active
        // network at all, the type is -1.
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        assertFalse(Muse.hasNetwork());
        assertEquals(ConnectivityManager.TYPE_MOBILE, Muse.getNetworkType());
        cm.setActiveNetworkInfo(null);
        assertFalse(Muse.hasNetwork());
        assertEquals(-1, Muse.getNetworkType());
    }

    @Test
    public void eachEventReachesTheOneListenerSetAndNullClearsIt() {
        Harness.initialize(game);
        Muse.attachMenubar(game);
        // The menubar's items WebView is found by resource name, because its id is resolved at run
        // time.
        WebView menu = game.findViewById(MuseInternal.getResourceId(game, "muse_menubar_items", "id"));
        List<String> got = new ArrayList<String>();
        Muse.setOnNetworkErrorListener(() -> got.add("network"));
        Muse.setOnLogoutListener(() -> got.add("logout"));
        Muse.setOnGetAwardListener(() -> got.add("award"));
        Muse.setOnCallbackListener((action, data) -> got.add(action + data));
        // The same four events run twice. The first pass must fill got in this order, and once
        // every listener is set to null the second pass must add nothing, so the same assertion
        // holds.
        for (int i = 0; i < 2; i++) { // then cleared
            shadowOf(menu).getWebViewClient().onReceivedError(menu, -2, "", "");
            Muse.onLogout();
            Muse.onGetAward();
            Muse.onCallback("a", "b");
            assertEquals(Arrays.asList("network", "logout", "award", "ab"), got);
            Muse.setOnNetworkErrorListener(null);
            Muse.setOnLogoutListener(null);
            Muse.setOnGetAwardListener(null);
            Muse.setOnCallbackListener(null);
        }
    }

    @Test
    public void alertShowsMessageWithOk() {
        Muse.alert("early");
        // An alert asked for before initialize shows no dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // not before initialize
        Harness.initialize(game);
        int[] clicked = { 0 };
        Muse.alert("Hello", (dialog, which) -> clicked[0] = which);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Hello", shadowOf(dialog).getMessage());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(game.getString(android.R.string.ok), ok.getText().toString());
        ok.performClick();
        // The click reaches its listener through the main looper, so the looper is idled before
        // checking which button was reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }
}
