/*
 * Forwards a page's callback link to the game by passing the action and data query parameters to
 * Muse.onCallback unchanged, with null for any that is absent.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.Muse;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://Callback?action=...&data=...: hands both to the game's callback listener. */
public class CallbackCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    Muse.onCallback(uri.getQueryParameter("action"), uri.getQueryParameter("data"));
  }
}
