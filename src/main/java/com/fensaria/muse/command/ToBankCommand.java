/*
 * Opens MuseInternal's purchase window on the page's request; the uri's parameters are ignored and
 * nothing is answered.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://ToBank: opens the purchase window. */
public class ToBankCommand implements Command {
  @Override
  public void execute(MuseWebViewController controller, Uri uri) {
    MuseInternal.getInstance().openPurchaseWindow();
  }
}
