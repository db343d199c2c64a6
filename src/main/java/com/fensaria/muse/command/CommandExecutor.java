package com.fensaria.muse.command;

import android.net.Uri;
import android.util.Log;

import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.widget.MuseWebViewController;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandExecutor {

  private static final String TAG = "CommandExecutor";

  private Map<String, Command> commands = new HashMap<String, Command>();

  public void register(String name, Command command) {
    commands.put(name, command);
  }

  /** Runs the command registered under the uri's host (muse://ToGame?... runs "ToGame"). */
  public void execute(MuseWebViewController controller, Uri uri) throws UnsupportedCommandException {
    Command command = commands.get(uri.getHost());
    if ( command == null ) {
      throw new UnsupportedCommandException(uri.getHost());
    }
    Log.v(TAG, "[execute] " + uri.getHost());
    command.execute(controller, uri);
  }

  /** A game-server address: makeUrl(false, "social.app", "Chat", "AddDeviceInfo"). */
  public static String makeUrl(boolean secure, String host, String service, String method) {
    return (secure ? "https" : "http") + "://" + host + "."
        + MuseInternal.getInstance().getServerDomain() + "/" + service + ".svc/" + method;
  }

  /** Answers the page: calls the function named by the uri's "callback" with one JSON argument. */
  static void answer(MuseWebViewController controller, Uri uri, JSONObject json) {
    controller.executeJavascript(uri.getQueryParameter("callback") + "(" + json + ")");
  }

  /** A JSON object of key, value pairs. */
  static JSONObject json(Object... pairs) {
    JSONObject json = new JSONObject();
    try {
      for ( int i = 0; i < pairs.length; i += 2 ) {
        json.put((String) pairs[i], pairs[i + 1]);
      }
    }
    catch (JSONException e) {
      Log.e(TAG, "[json] " + e.getMessage());
    }
    return json;
  }
}
