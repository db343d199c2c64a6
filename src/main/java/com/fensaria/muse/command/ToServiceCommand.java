/*
 * Relays a page's request to a game-server service. The address is built from the uri's parameters
 * with CommandExecutor.makeUrl, and the json parameter is posted as an application/json body. The
 * page's callback is answered asynchronously with the status, the error text and the raw reply.
 */
package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * muse://ToService?secure=1&host=...&service=...&method=...&json=...&callback=...: posts json to
 * the game-server service and answers {status, error, data: the reply}.
 */
public class ToServiceCommand implements Command {

  private static final String TAG = "ToServiceCommand";

  @Override
  public void execute(final MuseWebViewController controller, final Uri uri) {
    String url = CommandExecutor.makeUrl("1".equals(uri.getQueryParameter("secure")),
        uri.getQueryParameter("host"), uri.getQueryParameter("service"),
        uri.getQueryParameter("method"));
    Log.v(TAG, "url = " + url);

    StringEntity entity = null;
    try {
      // The json parameter is sent as the body unchanged. An encoding failure answers an error
      // status at once and skips the request.
      entity = new StringEntity(uri.getQueryParameter("json"), "UTF8");
    }
    catch (UnsupportedEncodingException e) {
      CommandExecutor.answer(controller, uri, CommandExecutor.json(
          "status", SimpleResult.error.ordinal(), "error", e.getMessage()));
      return;
    }

    AsyncHttpClient client = new AsyncHttpClient();
    // The request asks for replies in the locale that MuseInternal reports.
    client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
    client.post(controller.getWebView().getContext(), url, entity, "application/json",
        new AsyncHttpResponseHandler() {
          @Override
          public void onFailure(Throwable e, String response) {
            Log.e(TAG, "request failure (" + e.getLocalizedMessage() + ") " + response);
            // On failure the page still receives, in data, whatever body the server returned, next
            // to the error message.
            CommandExecutor.answer(controller, uri, CommandExecutor.json(
                "status", SimpleResult.error.ordinal(), "error", e.getLocalizedMessage(),
                "data", response));
          }

          @Override
          public void onSuccess(String response) {
            CommandExecutor.answer(controller, uri, CommandExecutor.json(
                "status", SimpleResult.success.ordinal(), "error", "", "data", response));
          }
        });
  }
}
