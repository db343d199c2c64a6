/*
 * Hands the url parameter to the system as an ACTION_VIEW intent started from the controller's
 * activity, so another app such as a browser shows it.
 */
package com.fensaria.muse.command;

import android.content.Intent;
import android.net.Uri;

import com.fensaria.muse.widget.MuseWebViewController;

/** muse://ToURL?url=...: opens url in the device's browser. */
public class ToUrlCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url")));
    controller.getActivity().startActivity(intent);
  }
}
