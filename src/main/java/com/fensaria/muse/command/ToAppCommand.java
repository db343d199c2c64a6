package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://ToApp?packageName=...: launches the app, or opens its store page. */
public class ToAppCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    MuseInternal.getInstance().launchAppOrOpenAppWebPage(uri.getQueryParameter("packageName"));
  }
}
