/*
 * Web-based screen that loads a url from its intent, by GET or POST, lets the page call named
 * commands, and shows, expands, collapses or hides the shared menubar from the "sdk_type" query
 * parameter of each navigation. A static reference to the resumed instance lets openUrl load into
 * the visible screen, or start a new activity when none is resumed. onStartGame sends
 * ACTION_RESULT as a local broadcast and closes the screen. Lifecycle and activity-result calls
 * are forwarded to Muse, and finish gives back the menubar it took over in onCreate.
 */
package com.fensaria.muse;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.fensaria.muse.command.CallbackCommand;
import com.fensaria.muse.command.CheckIsAppInstalledCommand;
import com.fensaria.muse.command.FileCommand;
import com.fensaria.muse.command.IabCommand;
import com.fensaria.muse.command.IabVerifiedCommand;
import com.fensaria.muse.command.JsonInfoCommand;
import com.fensaria.muse.command.LoadingCommand;
import com.fensaria.muse.command.SendSmsCommand;
import com.fensaria.muse.command.ToAppCommand;
import com.fensaria.muse.command.ToBankCommand;
import com.fensaria.muse.command.ToGameCommand;
import com.fensaria.muse.command.ToServiceCommand;
import com.fensaria.muse.command.ToStoreCommand;
import com.fensaria.muse.command.ToUrlCommand;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.Menubar;
import com.fensaria.muse.widget.MuseWebView;
import com.fensaria.muse.widget.MuseWebViewController;
import com.fensaria.muse.widget.WebUI;

public class LoginActivity extends WebUI {
    private static final String TAG = "LoginActivity";
    /**
     * Sent by onStartGame with no extras.
     */
    public static final String ACTION_RESULT = LoginActivity.class.getCanonicalName() + ".RESULT";
    /**
     * Non-null only between onResume and onPause, so openUrl can load into a screen only while it
     * is resumed.
     */
    private static LoginActivity instance;
    /**
     * The menubar that existed before this screen; pushParent in onCreate and popParent in finish
     * must stay paired.
     */
    private Menubar menubar;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 偵測是否被殺掉
        // savedInstanceState 不是 null，就表示被殺過
        if (savedInstanceState != null) {
            // Looks like the app has stopped and started again
            // So that we want to restart the app from beginning
            Log.v(TAG, "relaunch app");
            // The launcher activity is brought back with CLEAR_TOP, and this instance skips all
            // setup: no commands, no menubar attach, no page load.
            Intent intent = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // SENSOR_PORTRAIT needs API level 9 (hence the @TargetApi), so older devices get fixed
            // portrait.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }

            // pushParent is called on the existing menubar before attachMenubar binds it to this
            // activity; finish calls popParent on that same object.
            menubar = Muse.getMenubar();
            if (menubar != null) {
                menubar.pushParent();
            }
            Muse.attachMenubar(this);

            // Each command is registered under the name the page uses to invoke it, and only on a
            // fresh create.
            webViewClient.registerCommand("ToURL", new ToUrlCommand());
            webViewClient.registerCommand("ToService", new ToServiceCommand());
            webViewClient.registerCommand("ToApp", new ToAppCommand());
            webViewClient.registerCommand("ToGame", new ToGameCommand());
            webViewClient.registerCommand("ToBank", new ToBankCommand());
            webViewClient.registerCommand("CheckIsAppInstall", new CheckIsAppInstalledCommand());
            webViewClient.registerCommand("ToStore", new ToStoreCommand());
            webViewClient.registerCommand("Callback", new CallbackCommand());
            webViewClient.registerCommand("Loading", new LoadingCommand());
            webViewClient.registerCommand("SendSMS", new SendSmsCommand());
            webViewClient.registerCommand("Iab", new IabCommand());
            webViewClient.registerCommand("IabVerified", new IabVerifiedCommand());
            webViewClient.registerCommand("File", new FileCommand());
            webViewClient.registerCommand("JsonInfo", new JsonInfoCommand());

            Intent intent = getIntent();
            String url = intent.getStringExtra("url");
            // A missing url loads about:blank instead of failing.
            if (url == null) {
                Log.e(TAG, "[onCreate] no url");
                url = "about:blank";
            }
            // The "post" extra switches to postUrl. It only takes effect when a new activity is
            // created, because openUrl on a live instance ignores postData and calls loadUrl.
            String postData = intent.getStringExtra("post");
            if (postData == null) {
                controller.loadUrl(url);
            } else {
                controller.postUrl(url, postData);
            }
        }
    }

    public static void openUrl(final Context context, String url) {
        openUrl(context, url, null);
    }

    public static void openUrl(final Context context, final String url, final String postData) {
        Log.v(TAG, "[openUrl] url = " + url);
        // Runs on the UI thread because it uses the activity's controller or starts an activity,
        // and instance is read at that moment.
        MuseInternal.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance != null) {
                    instance.controller.loadUrl(url);
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("url", url);
                    if (postData != null) {
                        intent.putExtra("post", postData);
                    }
                    // NEW_TASK lets a context that is not an activity start this screen.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * The later finish also pops the menubar before the activity closes.
     */
    public void onStartGame() {
        Log.i(TAG, "[onStartGame]");

        Intent intent = new Intent(ACTION_RESULT);
        LocalBroadcastManager.getInstance(Muse.getContext()).sendBroadcast(intent);
        finish();
    }

    @Override
    protected MuseWebViewController createWebUIController(MuseWebView webView) {
        return new MuseWebViewController(webView) {
            @Override
            public boolean shouldOverrideLoading(MuseWebView view, String url, Uri uri) {
                // "1" shows and expands the menubar, "2" or no parameter shows it collapsed, and
                // "9" hides it; any other value leaves it as it is. overrideExtraInfo then decides
                // whether the load is overridden.
                String sdk_type = uri.getQueryParameter("sdk_type");
                if (sdk_type != null) {
                    if (sdk_type.equals("1")) {
                        Muse.showMenubar();
                        Muse.expandMenubar();
                    } else if (sdk_type.equals("2")) {
                        Muse.showMenubar();
                        Muse.collapseMenubar();
                    } else if (sdk_type.equals("9")) {
                        Muse.hideMenubar();
                    }
                } else {
                    Muse.showMenubar();
                    Muse.collapseMenubar();
                }
                return view.overrideExtraInfo(url, uri);
            }
        };
    }

    @Override
    public void finish() {
        // Null when no menubar existed at create time, and also after the relaunch path, which
        // never sets this field.
        if (menubar != null) {
            menubar.popParent();
        }

        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Muse gets the result after the base class, together with this activity.
        Muse.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back key is ignored on this screen
    }

    @Override
    protected void onPause() {
        super.onPause();

        Muse.onPause();

        // Once cleared, an openUrl call made while paused starts a new LoginActivity instead of
        // loading here.
        instance = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Muse.onResume(this);

        instance = this;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Muse adds its own state to the same bundle; a non-null bundle on the next create takes
        // the relaunch path.
        Muse.onSaveInstanceState(outState);
    }
}
