/*
 * Robolectric tests of Muse's public calls against the in-process GameServer: initialize, the app
 * review check, login through the web screen to ToGame, login failures, logout, the lobby and pay
 * center pages, and the purchase window. Each test starts from Harness.reset and a fresh activity.
 * Helpers read the url extra of the next started activity and drive LoginActivity's WebView client
 * with page URLs. Callback outcomes are recorded as strings in results, so their order and count
 * can be asserted.
 */
package com.fensaria.muse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fensaria.muse.internal.MuseInternal;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.GameServer;

/** Muse's public calls, from initialize to the purchase window, against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MuseTest {
    /**
     * The server domain found after initialize; the review test expects it to be replaced by a
     * shorter production domain.
     */
    private static final String DOMAIN = "design.gameportal.example";
    private final GameServer server = GameServer.INSTANCE;
    private final List<String> results = new ArrayList<String>();
    private Activity game;

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private ShadowApplication app() {
        return shadowOf(game.getApplication());
    }

    /**
     * Consumes the next started activity, so each call sees only activities started since the
     * previous one; gives null when none was started.
     */
    private String startedUrl() {
        Intent started = app().getNextStartedActivity();
        return started == null ? null : started.getStringExtra("url");
    }

    private void setMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Whether the server got each request on path over https. */
    private boolean overHttps(String path) {
        // A path the server never received also gives true, since allMatch holds on an empty
        // stream.
        return server.received.stream().filter(r -> r.path.equals(path)).allMatch(r -> r.secure);
    }

    private MuseInternal mi() {
        return MuseInternal.getInstance();
    }

    /** Logs in up to the lobby page; the intent that opens the web screen. */
    private Intent loginToLobby() {
        int before = results.size();
        Muse.doLogin((status, error) -> results.add(status + (error == null ? "" : " " + error.getMessage())));
        Intent[] started = new Intent[1];
        // Returns the intent that opens the web screen, or null when the callback answered first,
        // as on a failed login; the lambda stores each polled intent so the wait and the return
        // share it.
        Harness.idleUntil(() -> (started[0] = app().getNextStartedActivity()) != null || results.size() > before);
        return started[0];
    }

    private LoginActivity screen(Intent intent) {
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    private void page(LoginActivity screen, String url) {
        // The web screen's WebView is the first child of the content frame; calling its client's
        // shouldOverrideUrlLoading acts as the page navigating to url.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    private String lastLoaded(LoginActivity screen) {
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void initializeReadsSettingsAndDeviceAndWritesMacFile() throws Exception {
        // Before initialize, the getters return null and the environment reads 1.
        assertFalse(Muse.isInitialized());
        assertEquals(1, Muse.getEnvironment());
        assertNull(Muse.getSettings());
        assertNull(Muse.getWifiMac());
        assertNull(Muse.getSessionKey());
        assertNull(Muse.getAppVersion());

        setMac("02:1a:2b:3c:4d:5e");
        Harness.initialize(game);
        assertTrue(Muse.isInitialized());
        // After initialize, the environment is 0, and the ids, domain and settings are filled in.
        assertEquals(0, Muse.getEnvironment());
        assertEquals(DOMAIN, mi().getServerDomain());
        assertEquals("we5-android", mi().getAppId());
        assertEquals("5", mi().getGameId());
        assertEquals("WE5", Muse.getSettings().getString("purchaseWebPath"));
        assertEquals("1.0", Muse.getAppVersion());
        assertEquals("02:1a:2b:3c:4d:5e", Muse.getWifiMac());
        assertEquals("02:1a:2b:3c:4d:5e", mi().getUniqueId()); // no phone id: the wifi mac
        assertEquals("com.fensaria.mobilewe5", mi().getPackageName());
        // Initialize writes the Wi-Fi MAC to MAC.muse in the app's files directory.
        assertEquals("02:1a:2b:3c:4d:5e",
                new String(Files.readAllBytes(new File(game.getFilesDir(), "MAC.muse").toPath())));
        // Initialize also starts GCM registration, seen as the next started service.
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", app().getNextStartedService().getAction());

        // wifi that can't be enabled: initialize goes on at once
        Harness.reset();
        WifiManager wifi = (WifiManager) game.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setWifiModifiable(false);
        long start = SystemClock.elapsedRealtime();
        Harness.initialize(game);
        assertTrue(SystemClock.elapsedRealtime() - start < 1000);
        // The earlier MAC is still reported after the reset, since Harness.reset clears Muse's
        // statics but neither the shadow Wi-Fi state nor the files directory.
        assertEquals("02:1a:2b:3c:4d:5e", Muse.getWifiMac());
    }

    @Test
    public void appStatusUnderReviewMovesToProduction() {
        Harness.initialize(game);
        // The wait ends when MuseInternal logs its checkAppStatus line, so the environment is
        // checked only after the status answer has arrived.
        Harness.idleUntil(() -> ShadowLog.getLogsForTag("MuseInternal").stream()
                .anyMatch(l -> l.msg.startsWith("[checkAppStatus]")));
        assertEquals(0, Muse.getEnvironment()); // an app not under review stays where it is

        Harness.reset();
        // Marking this app id and version as under review makes the status check switch Muse to
        // environment 1 and the production domain.
        server.underReview.add("we5-android/1.0");
        Harness.initialize(game);
        Harness.idleUntil(() -> Muse.getEnvironment() == 1);
        assertEquals("gameportal.example", mi().getServerDomain());
        Muse.backToLobby();
        // In production, the lobby and bank urls use the production hosts, and the bank url
        // carries the updator's key K as lc.
        assertEquals("http://app.gameportal.example/Home/Index", startedUrl());
        Muse.setSessionKeyUpdator(callback -> callback.onComplete("K"));
        Muse.openPurchaseWindow();
        assertTrue(startedUrl().startsWith("http://www.twtest.gameportal.example/common/al.aspx?lc=K&"));
    }

    @Test
    public void loginOpensLobbyAndToGameCompletesIt() throws Exception {
        Harness.initialize(game);
        // the push service's registration reaches the app's GCM service
        Robolectric.buildService(GCMIntentService.class, app().getNextStartedService()).create().startCommand(0, 1);
        // Waits until the registration id is stored, so login can later send it with
        // AddDeviceInfo.
        Harness.idleUntil(() -> !GCMRegistrar.getRegistrationId(game).isEmpty());
        Intent lobby = loginToLobby();
        assertEquals("http://app." + DOMAIN + "/Home/Index", lobby.getStringExtra("url"));
        // server.last gives the body of the latest request on a path. The mapping carries the game
        // id as gd and the MAC, with colons removed and upper-cased, under duc.MAC.
        JSONObject mapping = new JSONObject(server.last("/User.svc/DeviceUniqueCodeMapping"));
        assertEquals("5", mapping.getString("gd"));
        assertEquals(Muse.getWifiMac().replace(":", "").toUpperCase(), mapping.getJSONObject("duc").getString("MAC"));
        assertTrue(mi().getSToken().startsWith("ST"));
        assertEquals(1001, Muse.getDeviceID());
        assertTrue(Muse.getSessionKey().startsWith("SK"));
        assertEquals("50001", mi().getMemberNo());
        assertTrue(overHttps("/User.svc/DeviceUniqueCodeMapping") && overHttps("/SSO.svc/IsLastLoginData"));
        // The user id and the push-device request arrive after the lobby intent, so they are
        // waited for separately.
        Harness.idleUntil(() -> mi().getUserId().equals("U50001") && server.last("/Chat.svc/AddDeviceInfo") != null);
        JSONObject push = new JSONObject(server.last("/Chat.svc/AddDeviceInfo"));
        assertEquals("50001", push.getString("MemNo"));
        assertEquals(GCMRegistrar.getRegistrationId(game), push.getString("Token"));

        ActivityController<LoginActivity> shown = Robolectric.buildActivity(LoginActivity.class, lobby).setup();
        LoginActivity screen = shown.get();
        // The login callback stays unanswered while the lobby page is shown; only the ToGame page
        // completes it.
        assertTrue(results.isEmpty());
        // The serverNo and extraInfo query values become the server number and the login extra
        // info, and the screen then finishes.
        page(screen, "muse://ToGame?serverNo=1&extraInfo=x");
        Harness.idleUntil(() -> !results.isEmpty());
        assertEquals("[success]", results.toString());
        assertTrue(mi().isGameStarted());
        assertEquals("1", mi().getServerNo());
        assertEquals("x", Muse.getLoginExtraInfo());
        assertTrue(screen.isFinishing());

        // the screen closes; a second login in the same process completes its callback once
        shown.pause().stop().destroy();
        // Here only serverNo is given. results grows from one entry to two, so the first callback
        // is not answered again.
        page(screen(loginToLobby()), "muse://ToGame?serverNo=2");
        Harness.idleUntil(() -> results.size() > 1);
        assertEquals("[success, success]", results.toString());
    }

    @Test
    public void loginFailsOnServerErrorWithoutWifiMacAndWithoutNetwork() {
        setMac("not a mac"); // the server refuses it
        Harness.initialize(game);
        // A refused MAC yields no lobby intent, an error result and an empty S token.
        assertNull(loginToLobby());
        assertTrue(results.get(0), results.get(0).startsWith("error"));
        assertEquals("", mi().getSToken());

        setMac("");
        Harness.reset();
        Harness.initialize(game);
        Muse.doLogin((status, error) -> results.add(status + " " + error.getMessage()));
        // An empty MAC fails before any request; the answer is already in results with no wait, so
        // it comes back at once.
        assertEquals("error could not get wifi mac", results.get(1));

        int[] networkErrors = new int[1];
        Muse.setOnNetworkErrorListener(() -> networkErrors[0]++);
        // With no active network, login fails with "no network" and also fires the network error
        // listener once.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Muse.doLogin((status, error) -> results.add(status + " " + error.getMessage()));
        assertEquals("error no network", results.get(2));
        assertEquals(1, networkErrors[0]);
        assertNull(server.last("/User.svc/DeviceUniqueCodeMapping")); // neither reached the server
    }

    @Test
    public void logoutClearsStateAndOpensReturnedPageThenUnknownTokenIsError() {
        Harness.initialize(game);
        loginToLobby();
        int[] logouts = new int[1];
        Muse.setOnLogoutListener(() -> logouts[0]++);
        // Logout empties the session key, S token and member number, fires the logout listener
        // once and opens the page the server returned.
        Muse.doLogout((status, error) -> results.add("logout " + status));
        Harness.idleUntil(() -> results.size() == 1);
        assertEquals("logout success", results.get(0));
        assertEquals(1, logouts[0]);
        assertEquals("", Muse.getSessionKey());
        assertEquals("", mi().getSToken());
        assertEquals("", mi().getMemberNo());
        assertEquals("http://app." + DOMAIN + "/Home/Index", startedUrl());
        assertTrue(overHttps("/SSO.svc/Logout"));

        // A second logout fails with the server's unknown S_TOKEN error, and the logout listener
        // count stays at 1.
        Muse.doLogout((status, error) -> results.add(status + " " + error.getMessage()));
        Harness.idleUntil(() -> results.size() == 2);
        assertEquals("error unknown S_TOKEN", results.get(1));
        assertEquals(1, logouts[0]);
    }

    @Test
    public void lobbyAndPayCenterOpenInTheWebScreen() {
        Harness.initialize(game);
        Muse.backToLobby();
        LoginActivity screen = screen(app().getNextStartedActivity());
        // With the web screen open, backToLobby and openPayCenter move it with a javascript:
        // location change instead of starting another activity.
        assertEquals("javascript:location.href='http://app." + DOMAIN + "/Home/Index'", lastLoaded(screen));
        Muse.openPayCenter();
        assertEquals("javascript:location.href='http://app." + DOMAIN + "/PayCenter/Index'", lastLoaded(screen));
        assertNull(app().getNextStartedActivity());
    }

    @Test
    public void purchaseWindowTakesNewKeyFromUpdatorAndOpensBank() {
        Harness.initialize(game);
        Muse.setSessionKey("old");
        assertEquals("old", Muse.getSessionKey());
        Muse.updateSessionKey(key -> results.add("[" + key + "]"));
        assertEquals("[[]]", results.toString()); // no updator: "" at once
        Muse.openPurchaseWindow();
        assertNull(app().getNextStartedActivity()); // an empty key aborts

        Muse.backToLobby();
        LoginActivity screen = screen(app().getNextStartedActivity());
        Muse.setSessionKeyUpdator(callback -> callback.onComplete("NEW"));
        // The bank url is al.aspx with lc set to the new key and re set to the percent-encoded
        // bank page, whose query ends with the game server group number.
        String bank = "javascript:location.href='http://www." + DOMAIN + "/common/al.aspx?lc=NEW&re=http%3a%2f%2fwww."
                + DOMAIN + "%2fGames%2fMobile%2fWE5%2fandroid%2fBank%2findex.aspx%3fq_strAppID%3dcom.fensaria.mobilewe5"
                + "%26q_strGameID%3d5%26q_nGameServerGroupNo%3d";
        mi().setServerNo("1"); // as the lobby's ToGame sets it
        Muse.openPurchaseWindow();
        // Server number 1 gives group 60, and 2 gives 61.
        assertEquals(bank + "60'", lastLoaded(screen));
        mi().setServerNo("2");
        Muse.openPurchaseWindow();
        assertEquals(bank + "61'", lastLoaded(screen));
    }
}
