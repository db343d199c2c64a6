package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/** muse://Loading?show=1 shows the progress dialog, any other value dismisses it. */
public class LoadingCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    controller.showProgress("1".equals(uri.getQueryParameter("show")));
  }
}
