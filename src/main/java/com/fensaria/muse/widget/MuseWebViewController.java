/*
 * Wraps a MuseWebView with navigation helpers and overridable callbacks that the web view client
 * calls on page start, page finish and load error. Once an activity is set, each page start shows
 * a loading dialog and each page finish dismisses it. Subclasses override these callbacks and
 * shouldOverrideLoading to claim links themselves.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import com.fensaria.muse.Muse;

import org.apache.http.util.EncodingUtils;

public class MuseWebViewController {

  private static final String TAG = "MuseWebViewController";

  private MuseWebView webView;

  private Activity activity;
  private Dialog progressDialog;

  public MuseWebViewController(MuseWebView view) {
    this.webView = view;
  }

  public MuseWebView getWebView() {
    return webView;
  }

  public Activity getActivity() {
    return activity;
  }

  /**
   * A new LoadingDialog is made each time a non-null activity is set; passing null keeps whatever
   * dialog was there before.
   */
  public void setActivity(Activity activity) {
    this.activity = activity;
    if ( activity != null ) {
      progressDialog = new LoadingDialog(activity);
    }
  }

  public void loadUrl(String url) {
    Log.v(TAG, "[loadUrl] url = " + url);
    // escape the url so it stays inside the JavaScript string literal
    String escaped = url == null ? null : url.replace("\\", "\\\\").replace("'", "\\'");
    webView.loadUrl("javascript:location.href='" + escaped + "'");
  }

  public void postUrl(String url, String body) {
    Log.v(TAG, "[postUrl] url = " + url + ", data = " + body);
    webView.postUrl(url, EncodingUtils.getBytes(body, "BASE64"));
  }

  public void executeJavascript(String js) {
    Log.v(TAG, "[executeJavascript] js = " + js);
    webView.loadUrl("javascript:" + js);
  }

  /**
   * This does nothing until setActivity has supplied a dialog, so page events before that show no
   * progress.
   */
  public void showProgress(boolean show) {
    if ( progressDialog != null ) {
      if ( show ) {
        progressDialog.show();
      }
      else {
        progressDialog.dismiss();
      }
    }
  }

  // callback
  public void onPageFinished(MuseWebView view, String url) {
    showProgress(false);
  }

  public void onPageStarted(MuseWebView view, String url) {
    showProgress(true);
  }

  /**
   * Every load error reports a network error through Muse, whatever the error code.
   */
  public void onRecivedError(WebView view, int errorCode,
      String description, String failingUrl) {
    Log.v(TAG, "[onRecivedError] : ("
        + errorCode + ") " + description);
    Muse.onNetworkError();
  }

  /**
   * By default no link is claimed, so the client's own scheme rules decide; overrides return true
   * after handling a URL themselves.
   */
  public boolean shouldOverrideLoading(MuseWebView view, String url, Uri uri) {
    return false;
  }

  /**
   * Dismisses the dialog and drops it, so later page events no longer try to show it over the
   * destroyed activity.
   */
  public void onActivityDestroy() {
    if ( progressDialog != null ) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }
}
