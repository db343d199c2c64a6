/*
 * Answers whether another app is installed by passing the packageName parameter to MuseInternal's
 * check and sending the boolean back to the page's callback as {installed}.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://CheckIsAppInstall?packageName=...&callback=...: answers {installed}. */
public class CheckIsAppInstalledCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    boolean installed = MuseInternal.getInstance().hasAppInstalled(uri.getQueryParameter("packageName"));
    CommandExecutor.answer(controller, uri, CommandExecutor.json("installed", installed));
  }
}
