/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: a graph request, sent
 * over HTTP on a background thread to GRAPH_URL (stubs/hosts points it at the graph stand-in) with
 * the session's access_token and the parameters; the callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class Request {
  private static final String TAG = "FacebookRequest";
  /**
   * Unlike the SDK, which calls the graph API over https, this stub uses plain http.
   */
  static final String GRAPH_URL = "http://graph.facebook.com/";

  public interface Callback {
    void onCompleted(Response response);
  }

  public interface GraphUserCallback {
    void onCompleted(GraphUser user, Response response);
  }

  public interface GraphUserListCallback {
    void onCompleted(List<GraphUser> users, Response response);
  }

  private final Session session;
  private final String graphPath;
  private final Bundle parameters;
  private final HttpMethod httpMethod;
  private final Callback callback;

  public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
    this.session = session;
    this.graphPath = graphPath;
    this.parameters = parameters == null ? new Bundle() : parameters;
    this.httpMethod = httpMethod;
    this.callback = callback;
  }

  public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
    new Request(session, "me", null, HttpMethod.GET, response ->
        callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response)).executeAsync();
  }

  public static void executeMyFriendsRequestAsync(Session session, final GraphUserListCallback callback) {
    new Request(session, "me/friends", null, HttpMethod.GET, response -> callback.onCompleted(
        response.getGraphObjectList() == null ? null : response.getGraphObjectList().castToListOf(GraphUser.class),
        response)).executeAsync();
  }

  /**
   * Returns nothing and runs on a bare thread, whereas the SDK's executeAsync returns a
   * RequestAsyncTask.
   */
  public void executeAsync() {
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      final Response response = execute();
      if (callback != null) {
        main.post(() -> callback.onCompleted(response));
      }
    }).start();
  }

  private Response execute() {
    StringBuilder form = new StringBuilder("access_token=").append(encode(session.getAccessToken()));
    for (String key : parameters.keySet()) {
      form.append('&').append(encode(key)).append('=').append(encode(String.valueOf(parameters.get(key))));
    }
    boolean post = httpMethod == HttpMethod.POST;
    try {
      URL url = new URL(GRAPH_URL + graphPath + (post ? "" : "?" + form));
      Log.v(TAG, httpMethod + " " + url);
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod(httpMethod.name());
      if (post) {
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        in.transferTo(body);
        in.close();
      }
      return new Response(status, body.toString(StandardCharsets.UTF_8));
    } catch (IOException e) {
      return new Response(new FacebookRequestError(String.valueOf(e)));
    }
  }

  private static String encode(String value) {
    return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
  }
}
