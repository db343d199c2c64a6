/*
 * Stand-in for the Facebook SDK 3 (com.facebook.widget), which no registry serves: the feed and
 * app request dialogs. Shown, a dialog sends its parameters to the graph stand-in as a request
 * does (POST dialog/<action>) and completes with the values of the answer, arrays as key[i];
 * cancelled first, it completes with FacebookOperationCanceledException.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builders pass the context, session, action and parameters to a dialog that keeps its own copy of
 * the parameters. show adds the session's app id to that copy and posts it. Whichever comes first,
 * the answer or cancel, reaches the listener, because the completed flag lets only the first call
 * through.
 */
public class WebDialog extends Dialog {
  private final Session session;
  private final String action;
  private final Bundle parameters;
  private final OnCompleteListener listener;
  private boolean completed;

  public interface OnCompleteListener {
    void onComplete(Bundle values, FacebookException error);
  }

  public static class BuilderBase {
    private final Context context;
    private final Session session;
    private final String action;
    private final Bundle parameters;
    private OnCompleteListener listener;

    BuilderBase(Context context, Session session, String action, Bundle parameters) {
      this.context = context;
      this.session = session;
      this.action = action;
      this.parameters = parameters;
    }

    public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
      this.listener = listener;
      return this;
    }

    public WebDialog build() {
      return new WebDialog(context, session, action, parameters, listener);
    }
  }

  public static class FeedDialogBuilder extends BuilderBase {
    public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
      super(context, session, "feed", parameters);
    }
  }

  public static class RequestsDialogBuilder extends BuilderBase {
    public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
      super(context, session, "apprequests", parameters);
    }
  }

  WebDialog(Context context, Session session, String action, Bundle parameters, OnCompleteListener listener) {
    super(context);
    this.session = session;
    this.action = action;
    this.parameters = parameters == null ? new Bundle() : new Bundle(parameters);
    this.listener = listener;
    setTitle(action);
  }

  @Override
  public void show() {
    super.show();
    parameters.putString("app_id", session.getApplicationId());
    new Request(session, "dialog/" + action, parameters, HttpMethod.POST, this::onAnswer).executeAsync();
  }

  @Override
  public void cancel() {
    complete(null, new FacebookOperationCanceledException("the user cancelled the " + action + " dialog"));
    super.cancel();
  }

  private void onAnswer(Response response) {
    if (response.getError() != null) {
      complete(null, new FacebookException(response.getError().getErrorMessage()));
    } else {
      Bundle values = new Bundle();
      JSONObject json = response.getGraphObject().getInnerJSONObject();
      for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
        String key = keys.next();
        JSONArray array = json.optJSONArray(key);
        if (array == null) {
          values.putString(key, json.optString(key));
        } else {
          for (int i = 0; i < array.length(); i++) {
            values.putString(key + "[" + i + "]", array.optString(i));
          }
        }
      }
      complete(values, null);
    }
    dismiss();
  }

  private void complete(Bundle values, FacebookException error) {
    if (!completed) {
      completed = true;
      if (listener != null) {
        listener.onComplete(values, error);
      }
    }
  }
}
