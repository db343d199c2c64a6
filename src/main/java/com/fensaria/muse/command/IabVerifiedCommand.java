/*
 * Passes the game server's verdict on one order to MuseInternal.onPurchaseVerified, and sends
 * nothing back to the page.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://IabVerified?orderId=...&state=n: the server's verdict on a purchase (1 confirmed). */
public class IabVerifiedCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    // Integer.parseInt throws NumberFormatException when state is absent or not a number.
    MuseInternal.getInstance().onPurchaseVerified(uri.getQueryParameter("orderId"),
        Integer.parseInt(uri.getQueryParameter("state")));
  }
}
