/*
 * Drives LoginActivity's WebView as the page would, by feeding URLs to its WebViewClient, and
 * checks what the client loads back and what it starts or calls outside the web view. setUp resets
 * the shared harness and initializes it with a plain activity before any screen opens. open then
 * builds the screen for each test and clears the launches made during creation, so later reads of
 * started activities see only what a command started. Commands that answer the page load a
 * javascript: URL calling the named callback with one JSON object, which answer unpacks.
 * Asynchronous answers are awaited with Harness.idleUntil before being read.
 */
package com.fensaria.muse.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fensaria.muse.Harness;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

/** The web screen and its muse:// commands: device files, in-app purchase and other apps among them. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
  /**
   * The start URL passed as the url extra; the first test shows that links on this host get query
   * parameters appended.
   */
  private static final String LOBBY = "http://app.design.gameportal.example/Home/Index";
  private LoginActivity screen;
  private WebView web;
  private ShadowApplication app;

  @Before
  public void setUp() {
    Harness.reset();
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    Harness.initialize(game);
    app = shadowOf(game.getApplication());
  }

  private Intent intent(String post) {
    Intent intent = new Intent(Muse.getContext(), LoginActivity.class).putExtra("url", LOBBY);
    // With post null the post extra is left out entirely, which the second test contrasts with a
    // given post body.
    return post == null ? intent : intent.putExtra("post", post);
  }

  private void open(String post) {
    screen = Robolectric.buildActivity(LoginActivity.class, intent(post)).setup().get();
    web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    // Opening the screen may itself start activities; clearing here keeps them from being read as
    // a command's launch.
    app.clearNextStartedActivities();
  }

  /** The page follows a link. */
  private boolean go(String url) {
    // True means the client took the URL over itself; false lets the WebView load it unchanged.
    return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
  }

  private String last() {
    // Commands answer by loading javascript: URLs, so the last loaded URL is where their replies
    // appear.
    return shadowOf(web).getLastLoadedUrl();
  }

  /** The one JSON argument the command called the page's function with. */
  private JSONObject answer(String callback) throws Exception {
    String js = last();
    // Fails with the loaded URL as the message unless it has the form javascript:callback(...).
    assertTrue(js, js.startsWith("javascript:" + callback + "(") && js.endsWith(")"));
    // The offset 12 is the length of "javascript:" (11) plus the opening parenthesis. For example,
    // with callback "f" and "javascript:f({"a":1})" the cut runs from index 13 to just before the
    // final ")", which gives {"a":1}.
    return new JSONObject(js.substring(callback.length() + 12, js.length() - 1));
  }

  private String started() {
    // Throws NullPointerException if no activity was started, because getNextStartedActivity then
    // returns null.
    return app.getNextStartedActivity().getDataString();
  }

  @Test
  public void webScreenLoadsUrlFollowsSdkTypeExtendsServerPagesIgnoresBack() {
    open(null);
    // Even the start URL is loaded as a javascript:location.href assignment rather than as a plain
    // URL.
    assertEquals("javascript:location.href='" + LOBBY + "'", last());
    Menubar bar = Muse.getMenubar();
    // With sdk_type=9 the link is not taken over and the bar stays hidden. A value of 1 shows the
    // bar opened and 2 shows it closed. Afterwards, neither another value nor a missing sdk_type
    // changes that state.
    assertFalse(go("http://other.example/?sdk_type=9"));
    assertFalse(bar.isVisible());
    go("http://other.example/?sdk_type=1");
    assertTrue(bar.isVisible() && bar.isOpened());
    go("http://other.example/?sdk_type=2");
    assertTrue(bar.isVisible() && !bar.isOpened());
    go("http://other.example/?sdk_type=9");
    go("http://other.example/");
    assertTrue(bar.isVisible() && !bar.isOpened());

    // A link to the lobby's host is taken over and reloaded with muse_extra_info and device
    // parameters appended after the existing ones. A URL already carrying muse_extra_info, or one
    // on another host, is left to the WebView.
    assertTrue(go(LOBBY + "?a=1"));
    assertTrue(last(), last().startsWith(LOBBY + "?a=1&muse_extra_info=1&av=1.0&ad=we5-android&dost=Android&sg=0"));
    assertFalse(go(LOBBY + "?muse_extra_info=1"));
    assertFalse(go("http://www.design.gameportal.example/x/Bank/index.aspx"));

    // Back is swallowed, so the screen keeps running.
    screen.onBackPressed();
    assertFalse(screen.isFinishing());
  }

  @Test
  public void postIsNotLoadedAsUrlAndKilledScreenRelaunchesTheApp() {
    open("a=1");
    // A post body is not sent through loadUrl, so no URL is recorded as loaded.
    assertNull(last());

    // A non-null saved-state Bundle makes create act as a restore after the process was killed.
    // Instead of showing the page, it relaunches the game's UnityPlayerProxyActivity with
    // CLEAR_TOP.
    Robolectric.buildActivity(LoginActivity.class, intent(null)).create(new Bundle());
    Intent relaunch = app.getNextStartedActivity();
    assertEquals("com.fensaria.we5UnityPlugin.UnityPlayerProxyActivity", relaunch.getComponent().getClassName());
    assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
  }

  @Test
  public void commandsActOnBrowserListenerDialogMenubarAndBank() {
    open(null);
    String before = last();
    // An unknown command is still taken over by the client but loads nothing, so the last URL is
    // unchanged.
    assertTrue(go("muse://Nope?callback=cb"));
    assertEquals(before, last());

    // ToURL from the main page opens the decoded URL in an outside ACTION_VIEW activity.
    go("muse://ToURL?url=" + Uri.encode("http://news.example/a?b=1"));
    Intent browser = app.getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("http://news.example/a?b=1", browser.getDataString());

    String[] heard = new String[1];
    // The Callback command passes its action and data query values to the listener set through
    // Muse.
    Muse.setOnCallbackListener((action, data) -> heard[0] = action + "=" + data);
    go("muse://Callback?action=Shop&data=7");
    assertEquals("Shop=7", heard[0]);

    // Loading shows the progress dialog with show=1 and dismisses it with show=0.
    go("muse://Loading?show=1");
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    go("muse://Loading?show=0");
    assertFalse(ShadowDialog.getLatestDialog().isShowing());

    // ToURL from the menubar's own WebView does not open a browser: the target loads in the login
    // screen's web view.
    WebView items = screen.findViewById(MuseInternal.getResourceId(screen, "muse_menubar_items", "id"));
    shadowOf(items).getWebViewClient().shouldOverrideUrlLoading(items,
        "muse://ToURL?url=" + Uri.encode("http://app.design.gameportal.example/Home/News"));
    assertEquals("javascript:location.href='http://app.design.gameportal.example/Home/News'", last());

    // ToBank asks the session key updator for a key and loads the bank login URL with that key as
    // lc. This updator answers synchronously, so no idling is needed.
    Muse.setSessionKeyUpdator(callback -> callback.onComplete("KEY"));
    go("muse://ToBank");
    assertTrue(last(), last().startsWith("javascript:location.href='http://www.design.gameportal.example/common/al.aspx?lc=KEY&"));
  }

  @Test
  public void commandsAnswerThePage() throws Exception {
    open(null);
    // JsonInfo answers at once with the package name, the os and the same uniqueId that
    // MuseInternal reports.
    go("muse://JsonInfo?callback=info");
    JSONObject info = answer("info");
    assertEquals("com.fensaria.mobilewe5", info.getString("packageName"));
    assertEquals("Android", info.getString("os"));
    assertEquals(MuseInternal.getInstance().getUniqueId(), info.getString("uniqueId"));

    // ToService sends the JSON to the named host, service and method and answers asynchronously,
    // hence the idle. On success the status is 0 and the server's body is passed through as a
    // string.
    go("muse://ToService?host=account.app&service=User&method=Portal_GetUserData&callback=svc&json="
        + Uri.encode("{\"member\":\"42\"}"));
    Harness.idleUntil(() -> last().startsWith("javascript:svc("));
    JSONObject reply = answer("svc");
    assertEquals(0, reply.getInt("status"));
    assertEquals("{\"EM\":\"unknown member\"}", reply.getString("data")); // the reply as sent
    // A method the service does not have yields status 1.
    go("muse://ToService?host=app&service=Home&method=Nope&json=%7B%7D&callback=bad");
    Harness.idleUntil(() -> last().startsWith("javascript:bad("));
    assertEquals(1, answer("bad").getInt("status"));

    // SendSMS sends through the default SmsManager and answers only when the sent PendingIntent
    // fires; firing it with RESULT_OK gives status 0.
    go("muse://SendSMS?phone=0912345678&message=hi&callback=sms");
    ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
    assertEquals("0912345678", sms.getDestinationAddress());
    assertEquals("hi", sms.getText());
    sms.getSentIntent().send(Activity.RESULT_OK);
    Harness.idleUntil(() -> last().startsWith("javascript:sms("));
    assertEquals(0, answer("sms").getInt("status"));
  }

  @Test
  public void filesAreWrittenReadAndDescribedThroughThePage() throws Exception {
    open(null);
    // Before any write, has reports exists false, and read returns an object with no text key
    // rather than failing.
    go("muse://File?mode=has&fileName=save.txt&callback=f");
    assertFalse(answer("f").getBoolean("exists"));
    go("muse://File?mode=read&fileName=save.txt&callback=f");
    assertFalse(answer("f").has("text"));

    // write stores the decoded text in the screen's files dir; "hi there" is 8 bytes.
    go("muse://File?mode=write&fileName=save.txt&text=" + Uri.encode("hi there") + "&callback=f");
    File file = new File(screen.getFilesDir(), "save.txt");
    assertEquals("hi there", new String(Files.readAllBytes(file.toPath())));
    go("muse://File?mode=read&fileName=save.txt&callback=f");
    assertEquals("hi there", answer("f").getString("text"));
    go("muse://File?mode=has&fileName=save.txt&callback=f");
    assertTrue(answer("f").getBoolean("exists"));
    go("muse://File?mode=info&callback=f&fileName=" + Uri.encode(file.getPath())); // a full path is cut to the files dir
    JSONObject info = answer("f");
    // info reports Length in bytes and Exists as the number 1, not a boolean.
    assertEquals("save.txt", info.getString("Name"));
    assertEquals(8, info.getLong("Length"));
    assertEquals(1, info.getInt("Exists"));
  }

  @Test
  public void pageChecksLaunchesAndShowsOtherApps() throws Exception {
    open(null);
    // The test app's own package counts as installed; any other package does not.
    go("muse://CheckIsAppInstall?packageName=com.fensaria.mobilewe5&callback=c");
    assertTrue(answer("c").getBoolean("installed"));
    go("muse://CheckIsAppInstall?packageName=com.other.game&callback=c");
    assertFalse(answer("c").getBoolean("installed"));

    // ToApp starts the launch activity of an installed package. For a missing package it falls
    // back to the market details URL, which ToStore opens directly.
    go("muse://ToApp?packageName=com.fensaria.mobilewe5");
    assertEquals("com.fensaria.we5UnityPlugin.UnityPlayerProxyActivity",
        app.getNextStartedActivity().getComponent().getClassName());
    go("muse://ToApp?packageName=com.other.game");
    assertEquals("market://details?id=com.other.game", started());
    go("muse://ToStore?packageName=com.fensaria.mobilewe5");
    assertEquals("market://details?id=com.fensaria.mobilewe5", started());
  }

  @Test
  public void pageBuysItemIsToldThePurchaseAndReportsItVerified() throws Exception {
    open(null);
    int[] awards = { 0 };
    Muse.setOnGetAwardListener(() -> awards[0]++);
    // Iab starts the billing flow as an IntentSender request. Its request code is handed back
    // through the screen's onActivityResult together with the purchase extras.
    go("muse://Iab?productId=gem100&callback=iab");
    String data = new JSONObject().put("orderId", "GPA.9").put("productId", "gem100")
        .put("purchaseToken", "t9").put("purchaseState", 0).toString();
    screen.onActivityResult(shadowOf(screen).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK,
        new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "sig"));
    // The page is answered asynchronously with status 0, the raw purchase data string and the
    // signature.
    Harness.idleUntil(() -> last().startsWith("javascript:iab("));
    JSONObject bought = answer("iab");
    assertEquals(0, bought.getInt("status"));
    assertEquals(data, bought.getString("purchaseData"));
    assertEquals("sig", bought.getString("signature"));
    // IabVerified with state 1 for that order fires the award listener once.
    go("muse://IabVerified?orderId=GPA.9&state=1");
    assertEquals(1, awards[0]);
  }
}
