/*
 * Shows one MuseWebView as the activity's whole content and routes its page events through a
 * controller that the subclass supplies. onCreate builds the view, then the controller, then the
 * client, in that order, and onDestroy tells the controller before the activity itself is torn
 * down.
 */
package com.fensaria.muse.widget;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity showing one MuseWebView; a subclass makes its controller and registers its page
 * commands on webViewClient.
 */
public abstract class WebUI extends Activity {

  protected MuseWebViewController controller;
  protected MuseWebView.MuseWebViewClient webViewClient;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    MuseWebView webView = new MuseWebView(this);
    setContentView(webView);

    // The controller must exist and know its activity before the client wraps it, so this order
    // has to stay.
    controller = createWebUIController(webView);
    controller.setActivity(this);
    webViewClient = new MuseWebView.MuseWebViewClient(controller);
    webView.setWebViewClient(webViewClient);
  }

  protected abstract MuseWebViewController createWebUIController(MuseWebView webView);

  @Override
  protected void onDestroy() {
    controller.onActivityDestroy();
    super.onDestroy();
  }
}
