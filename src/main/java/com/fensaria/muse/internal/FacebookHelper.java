/*
 * Wraps the Facebook Android SDK session so callers can make Graph API calls, show feed and
 * request dialogs, and post scores without handling login themselves. Each operation is packaged
 * as a Task and handed to executeTask. If the active Session is opened, the task runs now. If the
 * session is still opening, the task is attached as a status callback. In any other state the
 * session is discarded and a new one is opened with newSession. Publish tasks go through
 * executePublishTask, which asks for the publish permission only when the session lacks it, and
 * pending StatusCallback objects sit in a shared static list that onPause and onResume detach and
 * reattach.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.NonCachingTokenCachingStrategy;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
	/**
	 * Permission asked for when a publish task opens a new session, and checked in
	 * executePublishTask before a publish task may run on an existing one.
	 */
	private static final String PUBLISH_PERMISSION = "publish_actions";
		
	/**
	 * Application id shared by every session this class opens. It is resolved once, by newSession,
	 * and getApplicationId falls back to it when no session is active.
	 */
	private static String applicationId = null;

	/**
	 * A unit of work deferred until a session reaches a usable state. Anonymous subclasses capture
	 * the caller's arguments and callback.
	 */
	public static abstract class Task {
		/**
		 * Routes the task through executePublishTask, and makes executeTask open a new session for
		 * publish instead of for read.
		 */
		private boolean needPublishPermission;
		
		Task() {
			this(false);
		}
		
		Task(boolean needPublishPermission) {
			this.needPublishPermission = needPublishPermission;
		}
		
		boolean isPublish() {
			return needPublishPermission;
		}
		
		void execute(Activity activity) {
			FacebookHelper.executeTask(activity, this);
		}
		
		/**
		 * May be called with the session in any state, not only opened. StatusCallback invokes it
		 * on every state change, including intermediate ones and CLOSED_LOGIN_FAILED, so each
		 * implementation checks isOpened or isClosed before acting.
		 */
		abstract void run(Session session);
	}
	
	/**
	 * StatusCallbacks waiting for a session transition. The copy-on-write list lets onPause and
	 * onResume iterate while callbacks add or remove themselves, and the synchronized blocks keep
	 * the contains-then-add check atomic so no callback is registered twice.
	 */
	private static List<Session.StatusCallback> callbacks = new CopyOnWriteArrayList<Session.StatusCallback>();
	
	/**
	 * Ignores null and callbacks already present.
	 */
	public static void addCallback(Session.StatusCallback cb) {
		synchronized(callbacks) {
			if (cb != null && !callbacks.contains(cb)) {
				callbacks.add(cb);
			}
		}
	}

	public static void removeCallback(Session.StatusCallback cb) {
		synchronized(callbacks) {
			callbacks.remove(cb);
		}
	}
	
	/**
	 * Builds and immediately opens a session. The id comes from the first source that yields one:
	 * the "fbAppId" setting, then manifest metadata, then whatever the builder chose itself.
	 * NonCachingTokenCachingStrategy keeps tokens out of storage, so each new session must log in
	 * again. With no permissions passed, the open request gets an empty list.
	 */
	public static Session newSession(Activity activity, boolean publish, Session.StatusCallback statusCallback, String... permissions) {
		if (applicationId == null) {
			JSONObject settings = MuseInternal.loadSettings(activity);
			// The null fallback in optString leaves applicationId null when the key is missing, so
			// the manifest lookup below is tried next.
			applicationId = settings.optString("fbAppId", null);
		}
		if (applicationId == null) {
			applicationId = Utility.getMetadataApplicationId(activity);
		}
		Session session = new Session.Builder(activity).setApplicationId(applicationId).setTokenCachingStrategy(new NonCachingTokenCachingStrategy()).build();
		// Adopts the id the builder resolved on its own, so later sessions and getApplicationId
		// reuse it.
		if (applicationId == null) {
			applicationId = session.getApplicationId();
		}
		Session.OpenRequest openRequest = new Session.OpenRequest(activity);
		openRequest.setCallback(statusCallback);
		openRequest.setPermissions(Arrays.asList(permissions));
		if (publish) {
			session.openForPublish(openRequest);
		}
		else {
			session.openForRead(openRequest);
		}
		
		return session;
	}
	
	/**
	 * Handles three cases: an opened session runs the task, an opening one queues it, and any
	 * other state is torn down and replaced. The class lock serialises callers. The inner lock on
	 * the session is the same one the status callbacks take, so a state change cannot fire while a
	 * task is being queued on that session.
	 */
	public static synchronized void executeTask(Activity activity, Task task) {
		Session session = Session.getActiveSession();
		if (session != null) {
			synchronized (session) {
				if (session.isOpened()) {
					Log.v("FB", "[executeRequest] session opened");
					if (task.isPublish()) {
						executePublishTask(activity, session, task);
					}
					else {
						task.run(session);
					}
				}
				else {
					Log.v("FB", "[executeRequest] session is not opened, state = " + session.getState().toString());
					if (session.getState().equals(SessionState.OPENING)) {
						// Publish tasks get ExecutePublishTaskCallback, so that once the session
						// opens the permission check still happens. Read tasks just run on each
						// state change.
						session.addCallback(task.isPublish() ? new ExecutePublishTaskCallback(activity, task) : new StatusCallback(task));
					}
					else {
						// stale session: drop it so a new one is opened below
						session.closeAndClearTokenInformation();
						Session.setActiveSession(null);
						session = null;
					}
				}
			}
		}
		if (session == null) {
			Log.v("FB", "[executeRequest] session = null");
			// A publish task opens the new session for publish with PUBLISH_PERMISSION already
			// requested, so executePublishTask is not needed on this path. The StatusCallback runs
			// the task once the login flow changes the session state.
			session = task.isPublish() ? newSession(activity, true, new StatusCallback(task), PUBLISH_PERMISSION) : newSession(activity, false, new StatusCallback(task));
			// Made active so later calls, onActivityResult and the lifecycle hooks find this
			// session.
			Session.setActiveSession(session);
		}
	}
	
	public static String getAccessToken() {
		Session session = Session.getActiveSession();
		// Returns an empty string instead of null when there is no active session.
		return session != null ? session.getAccessToken() : "";
	}
	
	public static String getApplicationId() {
		Session session = Session.getActiveSession();
		// Prefers the active session's id, then the cached id, then an empty string.
		return session != null ? session.getApplicationId() : (applicationId != null ? applicationId : "");
	}
	
	/**
	 * Reads the comma-separated request_ids query parameter of the launching intent's data URI.
	 * For example, "?request_ids=11,22" yields {"11", "22"}. Returns null when there is no URI or
	 * no such parameter.
	 */
	public static String[] getIncomingRequestIds(Activity activity) {
		 Uri uri = activity.getIntent().getData();
		 if (uri != null) {
			 String ids = uri.getQueryParameter("request_ids");
			 if (ids != null) {
				 return ids.split(",");
			 }
		 }
		 return null;
	}
	
	/**
	 * Fetches the logged-in user. Graph errors reach the callback as error with the SDK's message.
	 * When the session ends in CLOSED_LOGIN_FAILED the callback gets a login error, and any other
	 * non-opened state produces no callback.
	 */
	public static void getMe(final Activity activity, final Muse.IFacebookGetMeCallback callback) {
		executeTask(activity, new Task() {
			@Override
			void run(final Session session) {
				if (session.isOpened()) {
					// The SDK request is started from the UI thread.
					MuseInternal.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {
								@Override
								public void onCompleted(GraphUser user, Response response) {
									FacebookRequestError err = response.getError();
									if (err != null) {
										Log.e("FB", err.getErrorMessage());
										if (callback != null) {
											callback.onComplete(CancelableResult.error, new Error(err.getErrorMessage()), null);
										}
									}
									else {
										if (callback != null) {
											callback.onComplete(CancelableResult.success, null, user);
										}
									}
								}
							});
						}
					});
				}
				else {
					if (session.getState() == SessionState.CLOSED_LOGIN_FAILED && callback != null) {
						callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null);
					}
				}
			}
		});
	}
	
	/**
	 * Same flow as getMe, but fetches the user's friend list.
	 */
	public static void getFriends(final Activity activity, final Muse.IFacebookGetFriendsCallback callback) {
		executeTask(activity, new Task() {
			@Override
			void run(final Session session) {
				if (session.isOpened()) {
					MuseInternal.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Request.executeMyFriendsRequestAsync(session, new Request.GraphUserListCallback() {
								@Override
								public void onCompleted(List<GraphUser> users, Response response) {
									FacebookRequestError err = response.getError();
									if (err != null) {
										Log.e("FB", err.getErrorMessage());
										if (callback != null) {
											callback.onComplete(CancelableResult.error, new Error(err.getErrorMessage()), null);
										}
									}
									else {
										if (callback != null) {
											callback.onComplete(CancelableResult.success, null, users);
										}
									}
								}
							});
						}
					});
				}
				else {
					if (session.getState() == SessionState.CLOSED_LOGIN_FAILED && callback != null) {
						callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null);
					}
				}
			}
		});
	}
	
	/**
	 * Runs an FQL query through graphApi that selects friends who use the app when in is true, and
	 * friends who do not when it is false. With a null callback, graphApi gets null and results
	 * are discarded.
	 */
	public static void getFriendsInApp(boolean in, Activity activity, final Muse.IFacebookGetFriendsCallback callback) {
		String fqlQuery = "SELECT uid, name FROM user WHERE uid IN " +
			"(SELECT uid2 FROM friend WHERE uid1 = me()) AND is_app_user = " + (in ? "1" : "0");
		Bundle params = new Bundle();
		params.putString("q", fqlQuery);
		graphApi(activity, HttpMethod.GET, "fql", params, callback == null ? null : new Muse.IFacebookApiCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error, Response response) {
				switch (result) {
				case error:
					callback.onComplete(CancelableResult.error, error, null);
					break;
				case success:
					// A missing multi-result or missing data array is reported as an error instead
					// of an empty success.
					GraphMultiResult multi = response.getGraphObjectAs(GraphMultiResult.class);
					if (multi == null) {
						callback.onComplete(CancelableResult.error, new Error("bad response"), null);
					}
					else {
						GraphObjectList<GraphObject> data = multi.getData();
						if (data == null) {
							callback.onComplete(CancelableResult.error, new Error("could not get data from response"), null);
						}
						else {
							List<GraphUser> uids = data.castToListOf(GraphUser.class);
							// FQL returns the user id as "uid"
							for (GraphUser u : uids) {
								// optString with a null fallback leaves the id null for a row that
								// lacks "uid".
								u.setId(u.getInnerJSONObject().optString("uid", null));
							}
							callback.onComplete(CancelableResult.success, null, uids);
						}
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Posts to me/feed with publish permission. Success requires an "id" string in the response.
	 * Without one, the callback gets an error whose message includes the graph object text.
	 */
	public static void feed(Activity activity, Bundle params, final Muse.IFacebookFeedCallback callback) {
		graphApiWithPublish(activity, HttpMethod.POST, "me/feed", params, callback == null ? null : new Muse.IFacebookApiCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error, Response response) {
				switch (result) {
				case error:
					callback.onComplete(CancelableResult.error, error, null);
					break;
				case success:
					GraphObject go = response.getGraphObject();
					if (go == null) {
						callback.onComplete(CancelableResult.error, new Error("could not get graph object from response"), null);
					}
					else {
						try {
							String postId = go.getInnerJSONObject().getString("id");
							callback.onComplete(CancelableResult.success, null, postId);
						} catch (JSONException e) {
							callback.onComplete(CancelableResult.error, new Error("could not get post id from graph object, " + go), null);
						}
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Shows the feed dialog once a session is open. A result with post_id is success. A result
	 * without it, or a cancel exception, counts as cancel. Any other exception is an error. A
	 * login failure is reported only for CLOSED_LOGIN_FAILED.
	 */
	public static void feedDialog(final Activity activity, final Bundle parameters, final Muse.IFacebookFeedCallback callback) {
		executeTask(activity, new Task() {
			@Override
			void run(final Session session) {
				if (session.isOpened()) {
					MuseInternal.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(activity, session, parameters);
							if (callback != null) {
								builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
									@Override
									public void onComplete(Bundle values, FacebookException error) {
										if (error == null) {
											final String postId = values.getString("post_id");
											if (postId != null) {
												callback.onComplete(CancelableResult.success, null, postId);
											} else {
												callback.onComplete(CancelableResult.cancel, null, null);
											}
										} else if (error instanceof FacebookOperationCanceledException) {
											callback.onComplete(CancelableResult.cancel, null, null);
										} else {
											callback.onComplete(CancelableResult.error, new Error(error.toString()), null);
										}
									}
								});
							}
							// The dialog is shown even with no callback, and its outcome is then
							// ignored.
							builder.build().show();
						}
					});
				}
				else {
					if (session.getState() == SessionState.CLOSED_LOGIN_FAILED && callback != null) {
						callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null);
					}
				}
			}
		});
	}
	
	/**
	 * The listener is built before the task so a null callback leaves it null. Recipients are
	 * taken from keys beginning "to[". For example, values {request:"5", "to[0]":"a", "to[1]":"b"}
	 * give request id "5" and recipients "a" and "b", in the bundle's key iteration order. Unlike
	 * feedDialog, any closed session reports a login failure.
	 */
	public static void appRequestDialog(final Activity activity, final Bundle params, final Muse.IFacebookAppRequestCallback callback) {
		final WebDialog.OnCompleteListener listener = callback == null ? null : new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					Log.d("FB", "apprequst response values : " + values.toString());
					String requestId = values.getString("request");
					if (requestId != null) {
						List<String> friends = new ArrayList<String>();
						Set<String> keys = values.keySet();
						for (String key : keys) {
							if (key.startsWith("to[")) {
								friends.add(values.getString(key));
							}
						}
						
						callback.onComplete(CancelableResult.success, null, requestId, friends.toArray(new String[friends.size()]));
					}
					else {
						callback.onComplete(CancelableResult.cancel, null, null, null);
					}
				} else if (error instanceof FacebookOperationCanceledException) {
					callback.onComplete(CancelableResult.cancel, null, null, null);
				} else {
					callback.onComplete(CancelableResult.error, new Error(error.toString()), null, null);
				}
			}
		};
		
		new Task() {
			@Override
			void run(final Session session) {
				if (session.isOpened()) {
					MuseInternal.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// setOnCompleteListener returns the base builder type, hence the cast
							// back to RequestsDialogBuilder.
							WebDialog.RequestsDialogBuilder builder = (WebDialog.RequestsDialogBuilder) 
									new WebDialog.RequestsDialogBuilder(activity, session, params).setOnCompleteListener(listener);
							builder.build().show();
						}
					});
				}
				else {
					if (session.isClosed() && callback != null) {
						callback.onComplete(CancelableResult.error, new Error("Facebook Login Failed"), null, null);
					}
				}
			}
		}.execute(activity);
	}

	/**
	 * Uses the request id itself as the Graph path for a GET. On success the raw graph object is
	 * handed over unparsed, and a response with no object is an error.
	 */
	public static void getAppRequest(final Activity activity, final String requestId, final Muse.IFacebookGetAppRequestCallback callback) {
		Muse.IFacebookApiCallback cb = callback == null ? null : new Muse.IFacebookApiCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error, Response response) {
				switch (result) {
				case error:
					callback.onComplete(SimpleResult.error, error, null);
					break;
				case success:
					GraphObject go = response.getGraphObject();
					if (go == null) {
						callback.onComplete(SimpleResult.error, new Error("no graph object"), null);
					}
					else {
						callback.onComplete(SimpleResult.success, null, go);
					}
					break;
				}
			}
		};
		graphApi(activity, HttpMethod.GET, requestId, null, cb);
	}
	
	/**
	 * Passes graphApi's result and error straight through, adding the request id, so the caller
	 * knows which deletion finished.
	 */
	public static void deleteAppRequest(final Activity activity, final String requestId, final Muse.IFacebookDeleteAppRequestCallback callback) {
		Muse.IFacebookApiCallback cb = callback == null ? null : new Muse.IFacebookApiCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error, Response response) {
				callback.onComplete(result, error, requestId);
			}
		};
		graphApi(activity, HttpMethod.DELETE, requestId, null, cb);
	}

	/**
	 * The core Graph call that most of the request helpers above build on. The SDK response is
	 * mapped to SimpleResult and delivered via postOnUiThread. If the session is opened, the
	 * request is sent asynchronously. If it is closed, a login failure is posted. Intermediate
	 * states do nothing, because the waiting StatusCallback will call run again.
	 */
	public static void graphApi(boolean needPublish, final Activity activity, final HttpMethod method, final String graphPath, final Bundle parameters, final Muse.IFacebookApiCallback callback) {
		final Request.Callback requestCallback = callback == null ? null : new Request.Callback() {
			@Override
			public void onCompleted(final Response response) {
				final FacebookRequestError err = response.getError();
				if (err != null) {
					MuseInternal.postOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onComplete(SimpleResult.error, new Error(err.getErrorMessage()), response);
						}
					});
				}
				else {
					MuseInternal.postOnUiThread(new Runnable() {
						@Override
						public void run() {
							callback.onComplete(SimpleResult.success, null, response);
						}
					});
				}
			}
		};
		
		final Task task = new Task(needPublish) {
			@Override
			void run(Session session) {
				if (session.isOpened()) {
					new Request(session, graphPath, parameters, method, requestCallback).executeAsync();
				}
				else {
					if (session.isClosed() && callback != null) {
						MuseInternal.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								callback.onComplete(SimpleResult.error, new Error("Facebook Login Failed"), null);
							}
						});
					}
				}
			}
		};
		// executeTask, and the session opening it may start, happen on the UI thread whatever
		// thread called graphApi.
		MuseInternal.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.execute(activity);
			}
		});
	}
	
	/**
	 * Read-only variant: no publish permission is requested.
	 */
	public static void graphApi(final Activity activity, final HttpMethod method, final String graphPath, final Bundle parameters, final Muse.IFacebookApiCallback callback) {
		graphApi(false, activity, method, graphPath, parameters, callback);
	}
	
	/**
	 * Variant whose task requires publish_actions before the request is sent.
	 */
	public static void graphApiWithPublish(final Activity activity, final HttpMethod method, final String graphPath, final Bundle parameters, final Muse.IFacebookApiCallback callback) {
		graphApi(true, activity, method, graphPath, parameters, callback);
	}
	
	/**
	 * Posts the score to me/scores. The reply is a bare boolean: true becomes success, and false
	 * or an unreadable value becomes an error.
	 */
	public static void updateScore(final Activity activity, final int score, final Muse.IFacebookUpdateScoreCallback callback) {
		Bundle params = new Bundle();
		params.putInt("score", score);
		
		graphApiWithPublish(activity, HttpMethod.POST, "me/scores", params, callback == null ? null : new Muse.IFacebookApiCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error, Response response) {
				switch (result) {
				case error:
					callback.onComplete(result, error);
					break;
				case success:
					GraphObject go = response.getGraphObject();
					if (go == null) {
						callback.onComplete(SimpleResult.error, new Error("could not get graph object from response"));
					}
					else {
						try {
							// a plain boolean body is wrapped by the SDK under this key
							boolean r = go.getInnerJSONObject().getBoolean("FACEBOOK_NON_JSON_RESULT");
							if (r) {
								callback.onComplete(SimpleResult.success, null);
							}
							else {
								callback.onComplete(SimpleResult.error, new Error("update score failed"));
							}
						} catch (JSONException e) {
							callback.onComplete(SimpleResult.error, new Error("could not get result from graph object, " + go));
						}
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Deletes the user's score, applying the same boolean check as updateScore.
	 */
	public static void deleteScore(Activity activity, final Muse.IFacebookDeleteScoreCallback callback) {
		graphApiWithPublish(activity, HttpMethod.DELETE, "me/scores", null, callback == null ? null : new Muse.IFacebookApiCallback() {
			@Override
			public void onComplete(SimpleResult result, Error error, Response response) {
				switch (result) {
				case error:
					callback.onComplete(result, error);
					break;
				case success:
					GraphObject go = response.getGraphObject();
					if (go == null) {
						callback.onComplete(SimpleResult.error, new Error("could not get graph object from response"));
					}
					else {
						try {
							boolean r = go.getInnerJSONObject().getBoolean("FACEBOOK_NON_JSON_RESULT");
							if (r) {
								callback.onComplete(SimpleResult.success, null);
							}
							else {
								callback.onComplete(SimpleResult.error, new Error("delete score failed"));
							}
						} catch (JSONException e) {
							callback.onComplete(SimpleResult.error, new Error("could not get result from graph object, " + go));
						}
					}
					break;
				}
			}
		});
	}
	
	/**
	 * Clears the token and the active session, so the next executeTask opens a new session and
	 * logs in again.
	 */
	public static void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
	
    /**
     * Negative dimensions are clamped to 0, and at least one dimension must stay positive. Only
     * nonzero dimensions become query parameters. For example, ("42", -5, 100) gives width 0 and
     * height 100, producing ".../42/picture?height=100".
     */
    public static String getProfilePictureUrl(String userId, int width, int height) {
        if (MuseInternal.isNullOrEmpty(userId)) {
            throw new IllegalArgumentException("Argument 'id' cannot be null or empty");
        }

        width = Math.max(width, 0);
        height = Math.max(height, 0);
        
        if (width == 0 && height == 0) {
            throw new IllegalArgumentException("Either width or height must be greater than 0");
        }

        // userId is inserted as given into an already-encoded path.
        Uri.Builder builder = new Uri.Builder().encodedPath(String.format("https://graph.facebook.com/%s/picture", userId));

        if (height != 0) {
            builder.appendQueryParameter("height", String.valueOf(height));
        }
        if (width != 0) {
            builder.appendQueryParameter("width", String.valueOf(width));
        }
        
        return builder.toString();
	}
	
	/**
	 * Forwards activity results to the active session, which completes login and permission flows.
	 * Returns false when there is no session.
	 */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Session session = Session.getActiveSession();
		return session != null ? session.onActivityResult(activity, requestCode, resultCode, data) : false;
	}
	
	public static void onDestroy() {
	}
	
	/**
	 * Detaches the pending callbacks from the session but keeps them in the list, so onResume can
	 * reattach them.
	 */
	public static void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			for (Session.StatusCallback cb : callbacks) {
				session.removeCallback(cb);
			}
		}
	}
	
	public static void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			for (Session.StatusCallback cb : callbacks) {
				session.addCallback(cb);
			}
			// A session holding a loaded but unopened token is reopened for read, with no status
			// callback of its own.
			if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
				session.openForRead(null);
			}
		}
	}
	
	/**
	 * Writes the active session into the saved-state bundle.
	 */
	public static void onSaveInstanceState(Bundle outState) {
		Session.saveSession(Session.getActiveSession(), outState);
	}
	
	/**
	 * Runs its task on every session state change. It adds itself to the shared list on
	 * construction, and leaves both the list and the session once the session is opened or closed,
	 * so the task runs on that final transition too. Locking on the session matches executeTask.
	 */
	private static class StatusCallback implements Session.StatusCallback {
		private Task task = null;
		
		StatusCallback(Task task) {
			this.task = task;
			FacebookHelper.addCallback(this);
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			synchronized (session) {
				Log.v("FB", "session state = " + state.toString());
				if (session.isOpened() || session.isClosed()) {
					FacebookHelper.removeCallback(this);
					session.removeCallback(this);
				}
				task.run(session);
			}
		}
	}
	
	/**
	 * Queued for a publish task that arrived while the session was opening. On open it still
	 * routes through the permission check. On close it runs the task so the task can report
	 * failure. Intermediate states are ignored. It is not in the shared list, so onPause and
	 * onResume leave it attached.
	 */
	private static class ExecutePublishTaskCallback implements Session.StatusCallback {
		private Activity activity;
		private Task task;
		
		ExecutePublishTaskCallback(Activity activity, Task task) {
			this.activity = activity;
			this.task = task;
		}
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			synchronized (session) {
				if (session.isOpened() || session.isClosed()) {
					session.removeCallback(this);
				}
				if (session.isOpened()) {
					FacebookHelper.executePublishTask(activity, session, task);
				}
				else if (session.isClosed()) {
					task.run(session);
				}
			}
		}
	}
	
	/**
	 * Runs the task at once if the session already holds publish_actions. Otherwise it asks for
	 * the permission, and a StatusCallback runs the task on the state changes that follow, whether
	 * or not the permission was granted.
	 */
	private static void executePublishTask(Activity activity, Session session, Task task) {
		if (session.getPermissions().contains(PUBLISH_PERMISSION)) {
			task.run(session);
		}
		else {
			Session.NewPermissionsRequest newPermissionRequest = new Session.NewPermissionsRequest(
					activity, Arrays.asList(PUBLISH_PERMISSION));
			newPermissionRequest.setCallback(new StatusCallback(task));
			session.requestNewPublishPermissions(newPermissionRequest);
		}
	}
}
