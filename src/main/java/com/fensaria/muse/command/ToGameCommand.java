/*
 * Starts the game from the lobby: stores serverNo and extraInfo in MuseInternal before calling
 * onStartGame on the controller's activity, which must be a LoginActivity for the cast to succeed.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://ToGame?serverNo=...&extraInfo=...: the lobby starts the game. */
public class ToGameCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    MuseInternal mi = MuseInternal.getInstance();
    mi.setServerNo(uri.getQueryParameter("serverNo"));
    mi.setLoginExtraInfo(uri.getQueryParameter("extraInfo"));
    ((LoginActivity) controller.getActivity()).onStartGame();
  }
}
