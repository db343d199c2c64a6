package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.widget.MuseWebViewController;

/** The menubar's muse://ToURL?url=...: opens url in the web screen. */
public class OpenUrlCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    LoginActivity.openUrl(controller.getWebView().getContext(), uri.getQueryParameter("url"));
  }
}
