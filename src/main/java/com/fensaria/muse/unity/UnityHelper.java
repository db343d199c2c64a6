/*
 * Bridges Unity game code to the Muse SDK on Android. Each static entry point takes a type and an
 * id, wraps them in a callback object and forwards the request to Muse along with the current
 * activity; optional parameters arrive as JSON strings and jsonToBundle turns them into Bundles.
 * When Muse reports back, the callback builds a JSON object whose "id" echoes the caller's id and
 * passes it, with the type, to the native dispatchMuseCallback. Session-key updates run the other
 * way: SessionKeyUpdator forwards Muse's request to the native updateSessionKey.
 */
package com.fensaria.muse.unity;

import android.os.Bundle;
import android.util.Log;

import com.facebook.HttpMethod;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.unity3d.player.UnityPlayer;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityHelper {
	
	private static final String TAG = "UnityHelper";
	
	/*
	 * Activity Life cycle.
	 */
	//Muse.initialize(Activity activity)
	public static void initialize() {
		// Lifecycle calls take the activity from UnityPlayer.currentActivity, while the Facebook
		// calls below use Muse.getCurrentActivity().
		Muse.initialize(UnityPlayer.currentActivity);
	}
	
	//Muse.attachMenubar(Activity activity)
	public static void attachMenubar() {
		Muse.attachMenubar(UnityPlayer.currentActivity);
	}
	
	/*
	 * Misc
	 */
	
	//Muse.doLogin(IDoLoginCallback callback)
	public static void doLogin(int type, int id) {
		Log.v(TAG, "[doLoginUnity] id = " + id);
		// The callback keeps type and id so that its onComplete can return them through
		// dispatchMuseCallback, letting the native side match the reply to this request.
		Muse.doLogin(new DoLoginCallback(type, id));
	}
	
	//Muse.doLogout(IDoLogoutCallback callback)
	public static void doLogout(int type, int id) {
		Log.v(TAG, "[doLogout] id = " + id);
		// The logout reply has the same shape as the login reply: id, status ordinal and error
		// text.
		Muse.doLogout(new DoLogoutCallback(type, id));
	}
	
	//Muse.getPushNotificationId
	public static void getPushNotificationId(int type, int id) {
		Log.v(TAG, "[getPushNotificationId] id = " + id);
		Muse.getPushNotificationId(new GetPushNotificationIdCallback (type, id));
	}

	//set a callback when an award is claimed.
	public static void setOnGetAwardListener(int type, int id) {
		Log.v(TAG, "[setOnGetAwardListener] id = " + id);
		// The listener stays registered and dispatches a JSON object holding only the id each time
		// Muse calls onGetAward.
		Muse.setOnGetAwardListener(new OnGetAwardListener (type, id));
	}

	//set a callback when network is error.
	public static void setOnNetworkErrorListener(int type, int id) {
		Log.v(TAG, "[setOnNetworkErrorListener] id = " + id);
		Muse.setOnNetworkErrorListener(new OnNetworkErrorListener (type, id));
	}

	//Muse.setOnLogoutListener
	public static void setOnLogoutListener(int type, int id) {
		Log.v(TAG, "[setOnLogoutListener] id = " + id);
		Muse.setOnLogoutListener(new OnLogoutListener (type, id));
		
	}

	//Muse.setOnCallbackListener
	public static void setOnCallbackListener(int type, int id) {
		Log.v(TAG, "[setOnCallbackListener] id = " + id);
		// Each later Muse event on this listener dispatches the id together with the event's name
		// and param.
		Muse.setOnCallbackListener(new OnCallbackListener (type, id));
		
	}
	/*
	 * Facebook API
	 */
	public static void facebookGetMe(int type, int cbId) {
		// The Facebook methods pass Muse.getCurrentActivity() rather than
		// UnityPlayer.currentActivity.
		Muse.facebookGetMe(
				Muse.getCurrentActivity(),
				new FacebookGetMeCallback (type, cbId));
	}

	public static void facebookGetFriends(int type, int cbId) {
		Muse.facebookGetFriends(
				Muse.getCurrentActivity(),
				new FacebookGetFriendsCallback (type, cbId));
	}
	
	public static void facebookGetFriendsInApp(int type, int cbId, boolean inAppFriends) {
		// Reuses FacebookGetFriendsCallback, so the reply has the same shape as facebookGetFriends
		// whatever inAppFriends is.
		Muse.facebookGetFriendsInApp(
				inAppFriends,
				Muse.getCurrentActivity(),
				new FacebookGetFriendsCallback (type, cbId)
				);
	}
	
	/**
	 * Copies each top-level key of a JSON object into a Bundle as a string. getString coerces
	 * non-string values, so {"score":5} gives the key "score" the value "5". A null argument or
	 * text that fails to parse yields null, while "{}" yields an empty Bundle.
	 */
	static private Bundle jsonToBundle (String params) {
		Bundle bundle = null;
		if (params == null)
			return bundle;
		try {
			JSONObject jobj = new JSONObject (params);
			Iterator<String> iter = jobj.keys();
			bundle = new Bundle();
			String key, value;
			while (iter.hasNext()) {
				key = iter.next();
				value = jobj.getString(key);
				bundle.putString(key, value);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
			// Drops any partly filled Bundle, so a parse failure never reaches Muse as half the
			// parameters.
			bundle = null;
		}
		return bundle;
	}
	
	public static void facebookFeed(int type, int cbId, String params) {
		Bundle bundle = null;
		// jsonToBundle already returns null for null input, so this check only skips the call;
		// Muse receives a null Bundle either way.
		if (params != null) {
			bundle = jsonToBundle (params);
		}
		Muse.facebookFeed(
						Muse.getCurrentActivity(),
						bundle,
						new FacebookFeedCallback (type, cbId)
						);
	}
	
	public static void facebookFeedDialog (int type, int cbId, String params) {
		Bundle bundle = null;
		if (params != null) {
			bundle = jsonToBundle (params);
		}
		Muse.facebookFeedDialog(
				Muse.getCurrentActivity(),
				bundle,
				new FacebookFeedCallback (type, cbId)
				);
	}

	public static void facebookAppRequestDialog(int type, int cbId, String params) {
		Bundle bundle = null;
		if (params != null) {
			// Malformed JSON also reaches Muse as a null Bundle, with only a stack trace to show
			// the parse failed.
			bundle = jsonToBundle (params);
		}
		Muse.facebookAppRequestDialog(
				Muse.getCurrentActivity(), 
				bundle,
				new FacebookAppRequestCallback (type, cbId));
	}
	
	public static void facebookUpdateScore(int type, int cbId, int score) {
		// The score is passed as a plain int; no JSON parsing is involved.
		Muse.facebookUpdateScore(
				Muse.getCurrentActivity(),
				score,
				new FacebookUpdateScoreCallback (type, cbId));
	}
	public static void facebookDeleteScore(int type, int cbId) {
		Muse.facebookDeleteScore(
				Muse.getCurrentActivity(),
				new FacebookDeleteScoreCallback (type, cbId));
	}

	//HttpMethod.GET, HttpMethod.POST, HttpMethod.DELETE
	public static void facebookGraphApi(int type, int cbId, int method, String graphPath, String params) {
		// The method index maps 0 to GET, 1 to POST and 2 to DELETE; for example, method = 1
		// selects POST. Any other index throws ArrayIndexOutOfBoundsException here, before Muse is
		// called, so no callback is dispatched.
		HttpMethod methods [] = new HttpMethod [] {HttpMethod.GET, HttpMethod.POST, HttpMethod.DELETE};
		HttpMethod httpMethod = methods[method];
		// There is no null check here because jsonToBundle returns null for null params.
		Bundle bundle = jsonToBundle(params);
		Muse.facebookGraphApi(Muse.getCurrentActivity(), httpMethod, graphPath, bundle, new FacebookGraphCallback (type, cbId));
	}
	
	//HttpMethod.GET, HttpMethod.POST, HttpMethod.DELETE
	public static void facebookGraphApiWithPublish(int type, int cbId, int method, String graphPath, String params) {
		HttpMethod methods [] = new HttpMethod [] {HttpMethod.GET, HttpMethod.POST, HttpMethod.DELETE};
		// Uses the same index mapping as facebookGraphApi: 0 GET, 1 POST, 2 DELETE.
		HttpMethod httpMethod = methods[method];
		Bundle bundle = jsonToBundle(params);
		Muse.facebookGraphApiWithPublish(Muse.getCurrentActivity(), httpMethod, graphPath, bundle, new FacebookGraphCallback (type, cbId));
	}

	public static void setSessionKeyUpdator () {
		// After this call, each Muse request to update the session key goes to the native
		// updateSessionKey, which receives Muse's callback to answer.
		Muse.setSessionKeyUpdator(new SessionKeyUpdator());
	}
	
	public static void importFacebookFriends (int type, int cbId) {
		Muse.importFacebookFriends(Muse.getCurrentActivity(), new FacebookImportFriendsCallback(type, cbId));
	}

	/**
	 * These methods are implemented in native code. dispatchMuseCallback receives the callback's
	 * type and the JSON reply text.
	 */
	private static native void updateSessionKey(Muse.IUpdateSessionKeyCallback callback);
	private static native void dispatchMuseCallback (int type, String result ) ;
	
	/**
	 * The base class for every callback here. type becomes the first argument to
	 * dispatchMuseCallback, and id is written into the reply's "id" field; both are set once, in
	 * the constructor.
	 */
	protected static class UnityCallback {
		protected int type;
		protected int id;
		
		public UnityCallback (int type, int cbId) {
			this.type = type;
			this.id = cbId;
		}
	}
	
	public static class SessionKeyUpdator implements Muse.ISessionKeyUpdator {

		@Override
		public void update(Muse.IUpdateSessionKeyCallback callback) {
			updateSessionKey (callback);
		}
	}
	
	public static class FacebookGetMeCallback extends UnityCallback implements Muse.IFacebookGetMeCallback {
		public FacebookGetMeCallback(int type, int cbId) {
			super(type, cbId);
		}

		@Override
		public void onComplete(CancelableResult status, Error error,
				GraphUser response) {

			JSONObject json = new JSONObject();

			try {
				json.put("id", id);
				// The status is sent as the enum ordinal, so reordering CancelableResult's
				// constants changes the numbers the native side reads.
				json.put("status", status.ordinal());
				json.put("error", (error == null)? "" :
					error.getLocalizedMessage()
					);
				// The user is embedded as JSON text inside a string value, so a reader has to
				// parse "response" a second time.
				json.put("response", (response == null)? "" : response.getInnerJSONObject().toString());
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				// When a JSONException occurs, nothing is dispatched and the native side gets no
				// reply for this id.
				e.printStackTrace();
			}
		}
		
	}
	
	public static class FacebookGetFriendsCallback extends UnityCallback implements Muse.IFacebookGetFriendsCallback {
		
		public FacebookGetFriendsCallback(int type, int cbId) {
			super(type, cbId);
		}

		@Override
		public void onComplete(CancelableResult status, Error error,
				List<GraphUser> response) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", id);
				jobj.put("status", status.ordinal());
				jobj.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				// A null response list still yields "[]", never a missing key.
				JSONArray list = new JSONArray();
				if (response != null)
				for (GraphUser u : response) {
					list.put(u.getInnerJSONObject());
				}
				// As with GetMe, the array goes in as its string form rather than as a nested JSON
				// array.
				jobj.put("response", list.toString());
				dispatchMuseCallback(type, jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class FacebookFeedCallback extends UnityCallback implements Muse.IFacebookFeedCallback {
		
		public FacebookFeedCallback(int type, int cbId) {
			super(type, cbId);
		}

		@Override
		public void onComplete(CancelableResult status, Error error,
				String response) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", id);
				jobj.put("status", status.ordinal());
				jobj.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				// The post id is sent under "postId"; null becomes "".
				jobj.put("postId", (response==null)?"":response);
				dispatchMuseCallback(type, jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public static class FacebookAppRequestCallback extends UnityCallback implements Muse.IFacebookAppRequestCallback {
		
		public FacebookAppRequestCallback(int type, int cbId) {
			super(type, cbId);
		}

		@Override
		public void onComplete(CancelableResult status, Error error,
				String request, String[] to) {
			
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", id);
				jobj.put("status", status.ordinal());
				jobj.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				// A null request id becomes "" so that the key is always present.
				jobj.put("request", (request==null)?"":request);
				JSONArray array = new JSONArray();
				// A null recipient array leaves "to" as "[]" and logs a warning instead of
				// failing.
				if (to != null)
				for (String s : to ) {
					array.put(s);
				}
				else {
					Log.w(TAG, "to is null");
				}
				// The recipients are serialized to text, as with the friends list.
				jobj.put("to", array.toString());
				dispatchMuseCallback(type, jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	public static class FacebookUpdateScoreCallback extends UnityCallback implements Muse.IFacebookUpdateScoreCallback {
		
		public FacebookUpdateScoreCallback(int type, int cbId) {
			super(type, cbId);
		}

		@Override
		public void onComplete(SimpleResult status, Error error) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", id);
				// SimpleResult ordinals are used here, which is a different enum from the
				// CancelableResult used by the GetMe, friends, feed, app-request and login
				// replies.
				jobj.put("status", status.ordinal());
				jobj.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				dispatchMuseCallback(type, jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class FacebookDeleteScoreCallback extends UnityCallback implements Muse.IFacebookDeleteScoreCallback {
		
		public FacebookDeleteScoreCallback(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onComplete (SimpleResult status, Error error) {
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("id", id);
				jobj.put("status", status.ordinal());
				jobj.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				// The reply carries only id, status and error, with no payload.
				dispatchMuseCallback(type, jobj.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class FacebookGraphCallback extends UnityCallback implements Muse.IFacebookApiCallback {
		
		public FacebookGraphCallback(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onComplete(SimpleResult status, Error error, Response response) {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				json.put("status", status.ordinal());
				json.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				// A single graph object is embedded as a nested JSON object. A graph object list
				// falls through to a JSON array string, and when neither is present "response" is
				// "". The native reader must therefore handle either an object or a string in
				// "response".
				GraphObject obj = response == null ? null : response.getGraphObject();
				if (obj != null) {
					json.put("response", obj.getInnerJSONObject());
				}
				else {
					GraphObjectList<GraphObject> list = response == null ? null : response.getGraphObjectList();
					if (list != null) {
						JSONArray arr = new JSONArray();
						for (GraphObject o : list) {
							// Each element contributes its inner JSON object, preserving the list
							// order.
							arr.put(o.getInnerJSONObject());
						}
						json.put("response", arr.toString());
					}
					else {
						json.put("response", "");
					}
				}
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static class FacebookImportFriendsCallback extends UnityCallback implements Muse.IImportFacebookFriendsCallback {
	
		public FacebookImportFriendsCallback(int type, int cbId) {
			super(type, cbId);
		}
	
		@Override
		public void onComplete(SimpleResult status, Error error) {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				// Unlike the other completion replies, this one carries no "error" field, only id
				// and status.
				json.put("status", status.ordinal());
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}	

	public static class GetPushNotificationIdCallback extends UnityCallback implements Muse.IGetPushNotificationIdCallback {
		
		public GetPushNotificationIdCallback(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onComplete(SimpleResult status, Error error, String regId) {
			
			JSONObject json = new JSONObject();
			
			try {
				json.put("id", id);
				json.put("status", status.ordinal());
				json.put("error", 
						(error == null)? "" :
						error.getLocalizedMessage()
						);
				// A null registration id is sent as "" so that the key is always present.
				json.put("regId", regId == null ? "" : regId);
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class OnGetAwardListener extends UnityCallback implements Muse.IOnGetAwardListener {

		public OnGetAwardListener(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onGetAward() {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				// The reply carries no payload beyond the id; receiving it is the event itself.
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class OnNetworkErrorListener extends UnityCallback implements Muse.IOnNetworkErrorListener {

		public OnNetworkErrorListener(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onError() {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				// The reply carries only the id, as in the award and logout listeners.
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class OnLogoutListener extends UnityCallback implements Muse.IOnLogoutListener {

		public OnLogoutListener(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onLogout() {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				// This dispatches on every logout event Muse reports to the listener, separately
				// from any DoLogoutCallback reply.
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class OnCallbackListener extends UnityCallback implements Muse.IOnCallbackListener {

		public OnCallbackListener(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onCallback(String name, String param) {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				// org.json's put with a null value stores no mapping, so a null name or param is
				// simply absent from the reply.
				json.put("name", name);
				json.put("param", param);
				Log.v(TAG, "[onCallback] name = " + name + ", param = " + param);
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class DoLoginCallback extends UnityCallback implements Muse.IDoLoginCallback {
		
		DoLoginCallback(int type, int cbId) {
			super(type, cbId);
		}
		
		@Override
		public void onComplete(CancelableResult status, Error error) {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				json.put("status", status.ordinal());
				// Login replies use CancelableResult ordinals, so a cancelled login can be told
				// apart from a failure.
				json.put("error", error != null ? error.getLocalizedMessage() : "");
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static class DoLogoutCallback extends UnityCallback implements Muse.IDoLogoutCallback {
		DoLogoutCallback(int type, int cbId) {
			super(type, cbId);
		}
		@Override
		public void onComplete(SimpleResult status, Error error) {
			JSONObject json = new JSONObject();
			try {
				json.put("id", id);
				json.put("status", status.ordinal());
				// Logout replies use SimpleResult ordinals, a different enum from the login
				// reply's, so the same number can mean different outcomes in the two replies.
				json.put("error", error != null ? error.getLocalizedMessage() : "");
				dispatchMuseCallback(type, json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

}
