package com.fensaria.we5UnityPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.fensaria.muse.Harness;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.ShadowUnityHelper;
import com.fensaria.muse.unity.UnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The start (README): does the hosts' part and no more. Android launches the manifest's launcher
 * activity and follows it to the Unity activity; the game's scripts call UnityHelper; the lobby
 * page says muse://ToGame. Each payload that reaches dispatchMuseCallback is printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fensaria.muse.unity", shadows = ShadowUnityHelper.class)
public class StartExample {

    /**
     * Builds the activity class named by the intent's component and runs Robolectric's create,
     * start and resume setup on it. An implicit intent with no component throws a
     * NullPointerException here.
     */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("started " + type.getName() + (intent.hasExtra("url") ? " on " + intent.getStringExtra("url") : ""));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void start() throws Exception {
        Harness.reset();
        Application app = RuntimeEnvironment.getApplication();
        Harness.prepareHost(app);
        Activity proxy = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The launcher activity only forwards to the next activity, so the game activity is
        // whichever one it started.
        launch(shadowOf(proxy).getNextStartedActivity());

        UnityHelper.initialize();
        UnityHelper.attachMenubar();
        UnityHelper.setOnLogoutListener(1, 1);
        UnityHelper.setOnNetworkErrorListener(1, 2);
        UnityHelper.setOnCallbackListener(1, 3);
        UnityHelper.setOnGetAwardListener(1, 4);
        // doLogin starts the lobby asynchronously, so the test idles until the application records
        // a started activity.
        UnityHelper.doLogin(2, 5);
        // A one-element array lets the lambda below store the intent, since a lambda cannot assign
        // to a local variable.
        Intent[] lobby = new Intent[1];
        Harness.idleUntil(() -> (lobby[0] = shadowOf(app).getNextStartedActivity()) != null);
        LoginActivity web = (LoginActivity) launch(lobby[0]);

        String page = "muse://ToGame?serverNo=1&extraInfo=started";
        System.out.println("page says " + page);
        // This relies on the WebView being the first child of the activity's content view.
        WebView webView = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        // Calling the client directly has the same effect as the page navigating to the link,
        // without loading any page.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page);
        // Payloads arrive after the looper runs, so the test waits until at least one has come in.
        Harness.idleUntil(() -> !ShadowUnityHelper.payloads.isEmpty());
        for (String payload : ShadowUnityHelper.payloads) {
            System.out.println("dispatchMuseCallback " + payload);
        }
    }
}
