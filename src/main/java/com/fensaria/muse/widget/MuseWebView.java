/*
 * A WebView set up with JavaScript, DOM storage, cookies, and fixed scroll and zoom behaviour,
 * plus helpers that steer navigation. overrideExtraInfo rewrites http and https links on the
 * server domain or its subdomains by appending app and user query parameters, tagged with
 * muse_extra_info so that the rewritten load is not rewritten again. The nested client forwards
 * page events to a MuseWebViewController and runs muse-scheme links as registered commands. It
 * then lets the controller claim other links, and lets only http and https addresses load in the
 * view itself.
 */
package com.fensaria.muse.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fensaria.muse.command.Command;
import com.fensaria.muse.command.CommandExecutor;
import com.fensaria.muse.command.UnsupportedCommandException;
import com.fensaria.muse.internal.MuseInternal;

public class MuseWebView extends WebView {

  public MuseWebView(Context context) {
    super(context);
    initDefaultSettings();
  }

  public MuseWebView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initDefaultSettings();
  }

  public MuseWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initDefaultSettings();
  }

  /**
   * Each constructor calls this, so views created in code and views inflated from XML get the same
   * settings.
   */
  @SuppressLint({"NewApi", "SetJavaScriptEnabled"})
  public void initDefaultSettings() {
    setBackgroundColor(Color.parseColor("#FFFFFF"));
  
    setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    setVerticalScrollbarOverlay(true);
    setHorizontalScrollbarOverlay(true);
    setVerticalScrollBarEnabled(true);
    setHorizontalScrollBarEnabled(false);
  
    WebSettings ws = getSettings();
    ws.setJavaScriptEnabled(true);
    ws.setDefaultTextEncodingName("utf-8");
    ws.setSupportZoom(false);
    ws.setBuiltInZoomControls(false);
    ws.setDomStorageEnabled(true);
    ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
    
    // The plugin-state setter and setLayerType exist only from these API levels on, which is why
    // the calls are guarded by version checks.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ) {
      ws.setPluginState(WebSettings.PluginState.OFF);
      if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
        setLayerType(View.LAYER_TYPE_NONE, null);
      }
    }
  
    // CookieManager is shared by the whole process, so enabling cookies and pruning expired ones
    // here affects every WebView in the app.
    CookieManager cm = CookieManager.getInstance();
    cm.setAcceptCookie(true);
    cm.removeExpiredCookie();
  
    CookieSyncManager.getInstance().startSync();
  }

  /**
   * Returns true only when it has started a new load itself, which tells shouldOverrideUrlLoading
   * to cancel the original navigation.
   */
  public boolean overrideExtraInfo(String url, Uri uri) {
    boolean overrided = false;
    String scheme = uri.getScheme();
    MuseInternal mi = MuseInternal.getInstance();
    // The muse_extra_info check stops a loop: the rewritten URL carries that parameter, so when it
    // comes back through here it is left alone.
    if ( (scheme.equals("http")
        || scheme.equals("https"))
        && isServerHost(uri.getHost(), mi.getServerDomain())
        && uri.getQueryParameter("muse_extra_info") == null) {
      String path = uri.getPath();
      if ( path != null
          && ( path.indexOf("/Bank/") > -1
              || url.indexOf("common/al.aspx?lc=") > -1 ) ) {
        // skip all bank page and AL
      }
      else {
        String fragment = uri.getEncodedFragment() == null ? "" : "#" + uri.getEncodedFragment();
        url = url.substring(0, url.length() - fragment.length());
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        sb.append( url.indexOf('?') > -1 ? '&' : '?')
          .append("muse_extra_info=1")
          .append("&av=" + mi.getAppVersionName())
          .append("&ad=" + mi.getAppId())
          .append("&dost=" + mi.getOs())
          .append("&sg=" + (mi.isGameStarted() ? "1" : "0"))
          .append("&mn=" + mi.getMemberNo())
          .append("&local=" + mi.getLocale())
          .append("&gid=" + mi.getGameId())
          .append(fragment);

        url = sb.toString();
        overrided = true;
        loadUrl(url);
      }
    }
    return overrided;
  }

  /**
   * Matches the domain itself or any of its subdomains, ignoring case. With domain example.com,
   * the host app.example.com gives offset 4, the character at index 3 is '.', and the tail
   * matches. The host badexample.com fails because the character before the match is 'd'.
   */
  private static boolean isServerHost(String host, String domain) {
    if ( host == null || domain == null ) {
      return false;
    }
    if ( host.equalsIgnoreCase(domain) ) {
      return true;
    }
    int offset = host.length() - domain.length();
    return offset > 0
        && host.charAt(offset - 1) == '.'
        && host.regionMatches(true, offset, domain, 0, domain.length());
  }

  public static class MuseWebViewClient extends WebViewClient {

    private static final String TAG = "WebUIClient";

    private static final String commandScheme = "muse";
    protected CommandExecutor commandExecutor = new CommandExecutor();
    protected MuseWebViewController controller;

    MuseWebViewClient(MuseWebViewController controller) {
      this.controller = controller;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      Log.v(TAG, "[onPageFinished] url = " + url);
      controller.onPageFinished((MuseWebView) view, url);
    }    

    @SuppressLint("NewApi")
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      Log.v(TAG, "[onPageStarted] url = " + url);
      controller.onPageStarted((MuseWebView) view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
      Log.v(TAG, "[onReceivedError] (" + errorCode + ") " + description);
      controller.onRecivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // The checks run in order: muse links are always consumed as commands, then the controller
      // may claim the load, then http and https are left to the WebView, and any other scheme is
      // swallowed.
      Log.v(TAG, "[shouldOverrideUrlLoading] url = " + url);
      boolean result = false;
      Uri uri = Uri.parse(url);
      String scheme = uri.getScheme();
      if ( scheme.equals(commandScheme) ) {
        try {
          commandExecutor.execute(controller, uri);
        }
        catch (UnsupportedCommandException e) {
          // An unregistered command name is only logged; the link is still consumed and never
          // loaded.
          Log.i(TAG, "Unsupported Command : " + url);
        }
        result = true;
      }
      else
      if ( controller != null && controller.shouldOverrideLoading((MuseWebView)view, url, uri) ) {
        result = true;
      }
      else
      if ( scheme.equals("http")
          || scheme.equals("https") ) {
        // Returning false lets the WebView load the address itself.
        result = false;
      }
      else {
        Log.i(TAG, "Unhandled protocol : " + scheme);
        result = true;
      }
      return result;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
      Log.v(TAG, "[onReceivedSslError] " + error.toString());
      // Any certificate error cancels the load, so the page is never shown.
      handler.cancel();
    }

    public void registerCommand(String method, Command cmd) {
      commandExecutor.register(method, cmd);
    }
  }
}
