/*
 * Sends an SMS through MuseInternal for a page request, and answers the page's callback only when
 * MuseInternal reports that sending has completed.
 */
package com.fensaria.muse.command;

import android.net.Uri;

import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.internal.MuseInternal.SendSmsCallback;
import com.fensaria.muse.widget.MuseWebViewController;

/** muse://SendSMS?phone=...&message=...&callback=...: sends the SMS, answers {status}. */
public class SendSmsCommand implements Command {
  @Override
  public void execute(final MuseWebViewController controller, final Uri uri) {
    MuseInternal.getInstance().sendSMS(uri.getQueryParameter("phone"),
        uri.getQueryParameter("message"), new SendSmsCallback() {
          @Override
          public void onComplete(SimpleResult result) {
            // status is the SimpleResult ordinal, so the page's numbers follow the enum's
            // declaration order.
            CommandExecutor.answer(controller, uri, CommandExecutor.json("status", result.ordinal()));
          }
        });
  }
}
