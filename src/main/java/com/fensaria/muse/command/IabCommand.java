/*
 * Bridges a page's purchase request to MuseInternal's purchase flow and answers the page's
 * callback when that flow completes, which may be long after execute has returned.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse.IPurchaseIabItemCallback;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.internal.Purchase;
import com.fensaria.muse.widget.MuseWebViewController;

/**
 * muse://Iab?productId=...&callback=...: buys the item and answers
 * {status, error, purchaseData, signature} (no purchase on cancel or error before the buy).
 */
public class IabCommand implements Command {
  @Override
  public void execute(final MuseWebViewController controller, final Uri uri) {
    MuseInternal.getInstance().purchaseIabItem(uri.getQueryParameter("productId"),
        new IPurchaseIabItemCallback() {
          @Override
          public void onComplete(CancelableResult status, Error error, Purchase purchase) {
            // status is the CancelableResult ordinal, so the numbers follow the enum's declaration
            // order. A null error becomes an empty string, but the purchase fields are put as
            // null, which JSONObject.put treats as removing the key.
            CommandExecutor.answer(controller, uri, CommandExecutor.json(
                "status", status.ordinal(),
                "error", error == null ? "" : error.getLocalizedMessage(),
                "purchaseData", purchase == null ? null : purchase.getPurchaseData(),
                "signature", purchase == null ? null : purchase.getSignature()));
          }
        });
  }
}
