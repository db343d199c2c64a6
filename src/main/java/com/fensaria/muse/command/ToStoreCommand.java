/*
 * Opens the store page of the app named by packageName through MuseInternal.openAppWebPage, and
 * answers nothing to the page.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://ToStore?packageName=...: opens the app's store page. */
public class ToStoreCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    MuseInternal.getInstance().openAppWebPage(uri.getQueryParameter("packageName"));
  }
}
