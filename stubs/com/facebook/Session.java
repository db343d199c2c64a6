/*
 * Stand-in for the Facebook SDK 3 (com.facebook), which no registry serves: the sign-in session.
 * A session that has an application id opens with the permissions asked for and gets a token
 * naming the app id and those permissions; without one the login fails. The login needs no
 * activity: its result, like each state change, is posted to the main looper.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
  private static Session activeSession;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final String applicationId;
  private final List<String> permissions = new ArrayList<String>();
  private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
  private SessionState state = SessionState.CREATED;
  private String accessToken;

  public interface StatusCallback {
    void call(Session session, SessionState state, Exception exception);
  }

  public static class Builder {
    private String applicationId;

    public Builder(Context context) {
    }

    public Builder setApplicationId(String applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    /** The stand-in keeps no token between sessions, so every strategy is non-caching. */
    public Builder setTokenCachingStrategy(NonCachingTokenCachingStrategy strategy) {
      return this;
    }

    public Session build() {
      return new Session(applicationId);
    }
  }

  public static class OpenRequest {
    private StatusCallback callback;
    private List<String> permissions = Collections.emptyList();

    public OpenRequest(Activity activity) {
    }

    public OpenRequest setCallback(StatusCallback callback) {
      this.callback = callback;
      return this;
    }

    public OpenRequest setPermissions(List<String> permissions) {
      this.permissions = permissions;
      return this;
    }
  }

  public static class NewPermissionsRequest {
    private final List<String> permissions;
    private StatusCallback callback;

    public NewPermissionsRequest(Activity activity, List<String> permissions) {
      this.permissions = permissions;
    }

    public NewPermissionsRequest setCallback(StatusCallback callback) {
      this.callback = callback;
      return this;
    }
  }

  private Session(String applicationId) {
    this.applicationId = applicationId;
  }

  public static Session getActiveSession() {
    return activeSession;
  }

  public static void setActiveSession(Session session) {
    activeSession = session;
  }

  /** Puts what the session holds under "com.facebook.Session"; nothing when session is null. */
  public static void saveSession(Session session, Bundle bundle) {
    if (session != null && bundle != null) {
      Bundle saved = new Bundle();
      saved.putString("applicationId", session.applicationId);
      saved.putString("state", session.state.name());
      saved.putString("accessToken", session.accessToken);
      saved.putStringArrayList("permissions", new ArrayList<String>(session.permissions));
      bundle.putBundle("com.facebook.Session", saved);
    }
  }

  public void openForRead(OpenRequest request) {
    open(request);
  }

  public void openForPublish(OpenRequest request) {
    open(request);
  }

  /** The stand-in login is done once the main looper runs it; with no application id it fails. */
  private void open(OpenRequest request) {
    if (request != null) {
      if (request.callback != null) {
        addCallback(request.callback);
      }
      permissions.addAll(request.permissions);
    }
    change(SessionState.OPENING, null);
    handler.post(() -> {
      if (state != SessionState.OPENING) {
        return; // closed meanwhile
      }
      if (TextUtils.isEmpty(applicationId)) {
        change(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("no application id"));
      } else {
        accessToken = issueToken();
        change(SessionState.OPENED, null);
      }
    });
  }

  /** Adds the permissions and a new token to an open session. */
  public void requestNewPublishPermissions(final NewPermissionsRequest request) {
    addCallback(request.callback);
    handler.post(() -> {
      if (!isOpened()) {
        return;
      }
      for (String permission : request.permissions) {
        if (!permissions.contains(permission)) {
          permissions.add(permission);
        }
      }
      accessToken = issueToken();
      change(SessionState.OPENED_TOKEN_UPDATED, null);
    });
  }

  /** Clears the token and permissions; a session not closed yet becomes CLOSED. */
  public void closeAndClearTokenInformation() {
    accessToken = null;
    permissions.clear();
    if (!isClosed()) {
      change(SessionState.CLOSED, null);
    }
  }

  /** The stand-in login starts no activity, so no result is its own. */
  public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    return false;
  }

  public void addCallback(StatusCallback callback) {
    if (!callbacks.contains(callback)) {
      callbacks.add(callback);
    }
  }

  public void removeCallback(StatusCallback callback) {
    callbacks.remove(callback);
  }

  public boolean isOpened() {
    return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
  }

  public boolean isClosed() {
    return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
  }

  public SessionState getState() {
    return state;
  }

  public List<String> getPermissions() {
    return Collections.unmodifiableList(permissions);
  }

  public String getAccessToken() {
    return accessToken;
  }

  public String getApplicationId() {
    return applicationId;
  }

  /** "standin:" + app id + ":" + the permissions, comma-separated; the graph stand-in reads it. */
  private String issueToken() {
    return "standin:" + applicationId + ":" + TextUtils.join(",", permissions);
  }

  /** Sets the state and posts it to the callbacks attached when it is delivered. */
  private void change(final SessionState newState, final Exception exception) {
    state = newState;
    handler.post(() -> {
      for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
        callback.call(this, newState, exception);
      }
    });
  }
}
