package com.fensaria.muse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;

import com.facebook.HttpMethod;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.fensaria.muse.internal.FacebookHelper;
import com.fensaria.muse.internal.MuseInternal;
import com.fensaria.muse.internal.Purchase;
import com.fensaria.muse.widget.Menubar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Muse class contains api to access core functions of muse.
 */
public class Muse {
	/**
	 * Every message this class logs, including those from the builders, uses this tag.
	 */
	private static final String TAG = "MUSE";
	/**
	 * This holds the activity set by initialize, setCurrentActivity or onResume. alert() uses it,
	 * and it stays null until one of those runs.
	 */
	private static Activity currentActivity = null;
	/**
	 * There is at most one menubar for the whole process. It is created lazily by initialize or
	 * attachMenubar, and always on the UI thread.
	 */
	private static Menubar menubar = null;
	
	public static interface IGetCurrentUserCallback
	{
		public void onComplete();
	}
	public static interface IDoLoginCallback
	{
		public void onComplete(CancelableResult status, Error error);
	}
	public static interface IDoLogoutCallback
	{
		public void onComplete(SimpleResult status, Error error);
	}
	public static interface IGetPushNotificationIdCallback
	{
		public void onComplete(SimpleResult status, Error error, String pushNotificationId);
	}
	public static interface IOnLogoutListener
	{
		public void onLogout();
	}
	public static interface IOnGetAwardListener
	{
		public void onGetAward();
	}
	public static interface IOnNetworkErrorListener
	{
		public void onError();
	}
	public static interface IOnCallbackListener
	{
		public void onCallback(String action, String data);
	}
	public static interface IUpdateSessionKeyCallback
	{
		public void onComplete(String newSessionKey);
	}
	public static interface IImportFacebookFriendsCallback
	{
		public void onComplete(SimpleResult status, Error error);
	}
	public static interface IGetContactsCallback
	{
		public void onComplete(SimpleResult status, Error error, ArrayList<Pair<String, String>> entries);
	}
	public static interface IFacebookApiCallback
	{
		public void onComplete(SimpleResult status, Error error, Response response);
	}
	public static interface IFacebookGetMeCallback
	{
		public void onComplete(CancelableResult status, Error error, GraphUser user);
	}
	public static interface IFacebookGetFriendsCallback
	{
		public void onComplete(CancelableResult status, Error error, List<GraphUser> friends);
	}
	public static interface IFacebookFeedCallback
	{
		public void onComplete(CancelableResult status, Error error, String postId);
	}
	public static interface IFacebookAppRequestCallback
	{
		public void onComplete(CancelableResult status, Error error, String requestId, String[] to);
	}
	public static interface IFacebookUpdateScoreCallback
	{
		public void onComplete(SimpleResult status, Error error);
	}
	public static interface IFacebookDeleteScoreCallback
	{
		public void onComplete(SimpleResult status, Error error);
	}
	public static interface IFacebookGetAppRequestCallback
	{
		public void onComplete(SimpleResult status, Error error, GraphObject graphObject);
	}
	public static interface IFacebookDeleteAppRequestCallback
	{
		public void onComplete(SimpleResult status, Error error, String requestId);
	}
	public interface ISessionKeyUpdator
	{
		public void update(IUpdateSessionKeyCallback callback);
	}
	public interface IPurchaseIabItemCallback
	{
		public void onComplete(CancelableResult status, Error error, Purchase purchase);
	}
	
	/**
	 * Only one listener of each kind is kept. Setting a new one replaces the old, passing null
	 * clears it, and the matching on* method then does nothing.
	 */
	private static IOnLogoutListener onLogoutListener = null;
	private static IOnGetAwardListener onGetAwardListener = null;
	private static IOnNetworkErrorListener onNetworkErrorListener = null;
	private static IOnCallbackListener onCallbackListener = null;
	private static ISessionKeyUpdator sessionKeyUpdator = null;
	
	
	/**
	 * Initialize Muse with current activity.<br>
	 * <br>
	 * This method is very important and you MUST call this method <b>ONCE</b> somewhere before using muse!
	 * 
	 * @param mainActivity current activity of app
	 */
	public static void initialize(final Activity mainActivity) 
	{
		// The guard makes repeat calls no-ops, so the first activity passed stays the one used for
		// setup. Later activities reach Muse only through setCurrentActivity or onResume.
		if (!isInitialized()) {
			setCurrentActivity(mainActivity);
			Context appContext = mainActivity.getApplicationContext();
			// CookieSyncManager.createInstance has to run before any CookieSyncManager.getInstance
			// call, so it comes before the internal singleton is set up.
			CookieSyncManager.createInstance(appContext);
			// The internal singleton receives the application context, not the activity.
			MuseInternal.getInstance().initialize(appContext);
			
			// The menubar is a view, so it is built through runOnUiThread. The null check keeps
			// one instance if an attachMenubar call has already created it.
			MuseInternal.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					if (menubar == null) {
						menubar = new Menubar(mainActivity);
					}
				}
			});
		}
	}
	
	/**
	 * Get version of android-muse
	 * @return version
	 */
	public static String getMuseVersion()
	{
		return MuseInternal.getInstance().getMuseVersion();
	}
	
	/**
	 * Attach Menubar to a specified activity.
	 * 
	 * @param activity the activity that would contain the menubar
	 */
	public static void attachMenubar(final Activity activity)
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// This creates the menubar when it does not exist yet, so attaching works whether
				// or not initialize has already built one.
				if (menubar == null) {
					menubar = new Menubar(activity);
				}
				menubar.addToContentView(activity);
			}
		});
	}
	
	/**
	 * Attach Menubar to a view.<br>
	 * <br>
	 * Important! - view should be a containerView on top of activity ( in front of all other views )
	 * 
	 * @param view the view would contain the menubar
	 */
	public static void attachMenubar(final ViewGroup view)
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar == null) {
					// With no activity at hand, the menubar is built from the container view's own
					// context.
					menubar = new Menubar(view.getContext());
				}
				menubar.attachToLayout(view);
			}
		});
	}
	
	/**
	 * Get Menubar instance
	 * @return menubar instance
	 */
	public static Menubar getMenubar()
	{
		return menubar;
	}
	
	/**
	 * Show Menubar<br>
	 * <br>
	 * This method is to provide an easy way for developers to give control the menubar to end user
	 */
	public static void showMenubar()
	{
		// The show, hide, open, close, expand and collapse calls are posted to the UI thread. They
		// silently do nothing if no menubar has been created yet.
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.show();
				}
			}
		});
	}
	/**
	 * Hide Menubar<br>
	 * See also: {@link #showMenubar()}
	 */
	public static void hideMenubar()
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.hide();
				}
			}
		});
	}
	
	/**
	 * Open Menubar<br>
	 * <br>
	 * This method is to provide an easy way for developers to give control the menubar to end user<br>
	 * <br>
	 * You have to initialize and attach Muse Menubar by {@link #attachMenubar(Activity)} first before use this api
	 */
	public static void openMenubar()
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.open();
				}
			}
		});
	}
	
	/**
	 * Close Menubar<br>
	 * See also: {@link #openMenubar()}
	 */
	public static void closeMenubar()
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.close();
				}
			}
		});
	}
	
	/**
	 * Expand Menubar<br>
	 * <br>
	 * This method is to provide an easy way for developers to give control the menubar to end user<br>
	 * <br>
	 * You have to initialize and attach Muse Menubar by {@link #attachMenubar(Activity)} first before use this api
	 */
	public static void expandMenubar()
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.expand();
				}
			}
		});
	}
	
	/**
	 * Collapse Menubar<br>
	 * See also: {@link #expandMenubar()}
	 */
	public static void collapseMenubar()
	{
		MuseInternal.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (menubar != null) {
					menubar.collapse();
				}
			}
		});		
	}	
	/**
	 * Get current environment
	 * @return the current environment, 1 if muse is not initialized
	 */
	public static int getEnvironment()
	{
		// The value 1 is what callers get before initialization, so it cannot be told apart from
		// an environment that really returns 1.
		int result = 1;	//returned when not initialized
		if (!isInitialized()) {
			Log.e(TAG, "[getEnvironment] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getEnvironment();
		}
		return result;
	}
	
	/**
	 * Get JSONObject of apk settings(game_config)
	 * @return settings JSONObject
	 */
	public static JSONObject getSettings()
	{
		// Like the other getters guarded this way, this logs and returns null before
		// initialization instead of throwing.
		JSONObject result = null;
		if (!isInitialized()) {
			Log.e(TAG, "[getSettings] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getSettings();
		}
		return result;
	}
	
	/**
	 * Get apk settings(game_config) in String
	 * @return settings String
	 */
	public static String getSettingsString()
	{
		String result = null;
		if (!isInitialized()) {
			Log.e(TAG, "[getSettingsString] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getSettings().toString();
		}
		return result;	
	}
	
	/**
	 * Get apk version
	 * @return apk version
	 */
	public static String getAppVersion()
	{
		String result = null;
		if (!isInitialized()) {
			Log.e(TAG, "[getAppVersion] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getAppVersionName();
		}
		return result;
	}
	
	/**
	 * Get device id of current device
	 * @return device id
	 */
	public static long getDeviceID()
	{
		// Unlike most getters here, this does not check initialization and goes straight to the
		// internal singleton.
		return MuseInternal.getInstance().getDeviceId();
	}
	
	/**
	 * Get MAC address of current device
	 * @return mac address
	 */
	public static String getWifiMac()
	{
		String result = null;
		if (!isInitialized()) {
			Log.e(TAG, "[getWifiMac] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getWifiMac();
		}		
		return result;
	}
	
	/**
	 * Get current session key
	 * @return session key
	 */
	public static String getSessionKey()
	{
		String result = null;
		if (!isInitialized()) {
			Log.e(TAG, "[getSessionKey] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getSKey();
		}
		return result;
	}
	
	/**
	 * Set current session key
	 * @param value new session key
	 */
	public static void setSessionKey(String value)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[setSessionKey] call Muse.Initialize first");
		} 
		// Unlike the getters, this stores the key even when Muse is not initialized. The log line
		// is the only effect of the check.
		MuseInternal.getInstance().setSKey(value);
	}
	
	/**
	 * Get extra info from the login response of muse server
	 * @return String of extra info
	 */
	public static String getLoginExtraInfo()
	{
		String result = null;
		if (!isInitialized()) {
			Log.e(TAG, "[getLoginExtraInfo] call Muse.Initialize first");
		} else {
			result = MuseInternal.getInstance().getLoginExtraInfo();
		}
		return result;
	}
	
	/**
	 * Get current logged user - not implemented, the callback is never invoked
	 * @param callback callback for current user
	 */
	public static void getCurrentUser(IGetCurrentUserCallback callback)
	{
	}
	
	/**
	 * Set current activity
	 * @param activity activity
	 */
	public static void setCurrentActivity(Activity activity)
	{
		currentActivity = activity;
	}
	
	/**
	 * Get current activity registered
	 * @return current activity
	 */
	public static Activity getCurrentActivity()
	{
		return currentActivity;
	}
	
	/**
	 * Show login dialog
	 * @param callback callback for login, invoked on success or failure
	 */
	public static void doLogin(IDoLoginCallback callback)
	{
		// Before initialization the callback is never invoked, so a caller waiting on it gets no
		// completion.
		if (!isInitialized()) {
			Log.e(TAG, "[DoLogin] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().doLogin(callback);
		}
	}
	
	/**
	 * Custom logout
	 * @param callback callback for logout, invoked on success or failure
	 */
	public static void doLogout(IDoLogoutCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[DoLogin] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().doLogout(callback);
		}
	}
	
	/**
	 * Back to lobby
	 */
	public static void backToLobby()
	{
		// This call does not check initialization.
		MuseInternal.getInstance().backToLobby();
	}
	
	/**
	 * Get all of contacts in the device
	 * @param callback get contacts callback which passes SimpleResult status, Error error, and ArrayList<Pair<DisplayName, PhoneNumber>> entries
	 * @see SimpleResult
	 */
	public static void getContacts(IGetContactsCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[getContacts] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().getContacts(callback);
		}
	}
	
	/**
	 * Log out of Facebook
	 */
	public static void facebookLogout()
	{
		// Logout and the helpers below that have no initialization check call FacebookHelper
		// directly, even before initialize.
		FacebookHelper.logout();
	}
	
	/**
	 * Get current logged user info of Facebook
	 * @param activity activity
	 * @param callback callback for Get Me, invoked on success or failure
	 */
	public static void facebookGetMe(Activity activity, IFacebookGetMeCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[getFacebookMe] call Muse.Initialize first");
		} else {
			FacebookHelper.getMe(activity, callback);
		}
	}
	
	/**
	 * Get list of Facebook friends of current user 
	 * @param activity activity
	 * @param callback callback for get friends, invoked on success or failure
	 */
	public static void facebookGetFriends(Activity activity, IFacebookGetFriendsCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[getFacebookFriends] call Muse.Initialize first");
		} else {
			FacebookHelper.getFriends(activity, callback);
		}	
	}
	
	/**
	 * Get list of Facebook friends who are also playing the game 
	 * @param includeMe whether includes current user in the list
	 * @param activity activity
	 * @param callback callback for getFriends, invoked on success or failure
	 */
	public static void facebookGetFriendsInApp(boolean includeMe, Activity activity, IFacebookGetFriendsCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[getFacebookFriendsInApp] call Muse.Initialize first");
		} else {
			FacebookHelper.getFriendsInApp(includeMe, activity, callback);
		}	
	}
	
	/**
	 * Get the url for getting profile picture of Facebook user
	 * @param userId the user id of Facebook user
	 * @param width the expected width of result profile picture
	 * @param height the expected height of result profile picture
	 * @return profile picture url
	 */
	public static String facebookGetProfilePictureUrl(String userId, int width, int height)
	{
		return FacebookHelper.getProfilePictureUrl(userId, width, height);
	}
	
	/**
	 * Get Facebook application id
	 * @return facebook application id
	 */
	public static String getFacebookApplicationId()
	{
		return FacebookHelper.getApplicationId();
	}
	
	/**
	 * Get current facebook access token
	 * @return facebook access token
	 */
	public static String getFacebookAccessToken() {
		return FacebookHelper.getAccessToken();
	}
	
	/**
	 * Import Facebook friends to Muse Referral
	 * @param activity activity
	 * @param callback callback for imporFacebookFriends, invoked on success or failure
	 */
	public static void importFacebookFriends(Activity activity, IImportFacebookFriendsCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[importFacebookFriends] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().importFacebookFriends(activity, callback);
		}
	}
	
	/**
	 * FB feed dialog
	 * @param activity activity
	 * @param params feed dialog params
	 * @param callback callback for feed dialog, invoked on success or failure
	 */
	public static void facebookFeedDialog(Activity activity, Bundle params, IFacebookFeedCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookFeedDialog] call Muse.Initialize first");
		} else {
			FacebookHelper.feedDialog(activity, params, callback);
		}
	}
	
	/**
	 * FB feed
	 * @param activity activity
	 * @param params feed params
	 * @param callback callback for facebookFeed, invoked on success or failure
	 */
	public static void facebookFeed(Activity activity, Bundle params, IFacebookFeedCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookFeed] call Muse.Initialize first");
		} else {
			FacebookHelper.feed(activity, params, callback);
		}
	}
	
	/**
	 * Send App Request to friends of FB
	 * @param activity activity
	 * @param params app request params
	 * @param callback callback for appRequestDialog, invoked on success or failure
	 */
	public static void facebookAppRequestDialog(Activity activity, Bundle params, IFacebookAppRequestCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookAppRequestDialog] call Muse.Initialize first");
		} else {
			FacebookHelper.appRequestDialog(activity, params, callback);
		}
	}
	
	/**
	 * Update player's score to facebook's leaderboard
	 * @param activity activity
	 * @param score the score to update
	 * @param callback callback of updating score, invoked on success or failure
	 */
	public static void facebookUpdateScore(Activity activity, int score, IFacebookUpdateScoreCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookUpdateScore] call Muse.Initialize first");
		} else {
			FacebookHelper.updateScore(activity, score, callback);
		}
	}
	
	/**
	 * Delete player's score from facebook's leaderboard
	 * @param activity activity
	 * @param callback callback of deleting score, invoked on success or failure
	 */
	public static void facebookDeleteScore(Activity activity, IFacebookDeleteScoreCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookDeleteScore] call Muse.Initialize first");
		} else {
			FacebookHelper.deleteScore(activity, callback);
		}
	}
	
	/**
	 * Make Facebook API request.
	 * @param activity activity
	 * @param method Http Method
	 * @param graphPath API path, e.g:'/me', '/me/friends', '/me/feed'
	 * @param params API params
	 * @param callback callback for API request, invoked on success or failure 
	 */
	public static void facebookGraphApi(Activity activity, HttpMethod method, String graphPath, Bundle params, IFacebookApiCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookGraphApi] call Muse.Initialize first");
		} else {
			FacebookHelper.graphApi(activity, method, graphPath, params, callback);
		}
	}
	
	/**
	 * Make Facebook API request (with required permission).
	 * @param activity activity
	 * @param method http method
	 * @param graphPath API path, e.g:'/me', '/me/friends', '/me/feed'
	 * @param params API params
	 * @param callback callback for API request, invoked on success or failure
	 */
	public static void facebookGraphApiWithPublish(Activity activity, HttpMethod method, String graphPath, Bundle params, IFacebookApiCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[facebookGraphApiWithPublish] call Muse.Initialize first");
		} else {
			FacebookHelper.graphApiWithPublish(activity, method, graphPath, params, callback);
		}
	}
	
	/**
	 * Get push notification id
	 * @param callback the push notification id will be passed back to callback.onComplete
	 * @see SimpleResult
	 */
	public static void getPushNotificationId(IGetPushNotificationIdCallback callback)
	{
		if (!isInitialized()) {
			Log.e(TAG, "[getPushNotificationId] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().getPushNotificationId(callback);
		}
	}
	
	/**
	 * Get context of application
	 * @return application context
	 */
	public static Context getContext()
	{
		return MuseInternal.getInstance().getContext();
	}
	
	/**
	 * Check if installed apps contain the specified package name
	 * @param packageName the package name of target app
	 * @return true if installed
	 */
	public static boolean hasAppInstalled(String packageName)
	{
		return MuseInternal.getInstance().hasAppInstalled(packageName);
	}
	
	/**
	 * Launch specified app by package name
	 * @param packageName the package name of target app
	 * @throws PackageManager.NameNotFoundException
	 */
	public static void launchApp(String packageName) throws PackageManager.NameNotFoundException
	{
		MuseInternal.getInstance().launchApp(packageName);
	}
	
	/**
	 * Open web page of the specified app
	 * @param packageName the package name of target app
	 */
	public static void openAppWebPage(String packageName)
	{
		MuseInternal.getInstance().openAppWebPage(packageName);
	}
		
	/**
	 * Show purchase window
	 */
	public static void openPurchaseWindow()
	{
		if (!isInitialized()) {
			Log.e(TAG, "[openPurchaseWindow] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().openPurchaseWindow();
		}
	}
	
	/**
	 * Muse api: open pay center
	 */
	public static void openPayCenter()
	{
		if (!isInitialized()) {
			Log.e(TAG, "[openPayCenter] call Muse.Initialize first");
		} else {
			MuseInternal.getInstance().openPayCenter();
		}
	}
	
	/**
	 * Check if is network connected
	 * @return true if network is connected
	 */
	public static boolean hasNetwork()
	{
		return MuseInternal.getInstance().hasNetwork();
	}
	
	/**
	 * Get current connected network type
	 * @return type of the connected network
	 */
	public static int getNetworkType()
	{
		return MuseInternal.getInstance().getNetworkType();
	}
	
	/**
	 * Check if is muse initialized
	 * @return true if is initialized
	 */
	public static boolean isInitialized()
	{
		return MuseInternal.getInstance().isInitialized();
	}
	
	/**
	 * Set custom method when the user have logged out manually
	 * @param listener the listener to set
	 */
	public static void setOnLogoutListener(IOnLogoutListener listener)
	{
		onLogoutListener = listener;
	}
	
	/**
	 * Execute custom logout method
	 */
	public static void onLogout()
	{
		// With no listener registered, the event is dropped without logging.
		if (onLogoutListener != null) {
			onLogoutListener.onLogout();
		}
	}
	
	/**
	 * Set custom method when get award
	 * @param listener the listener to set
	 */
	public static void setOnGetAwardListener(IOnGetAwardListener listener)
	{
		onGetAwardListener = listener;
	}
	
	/**
	 * Execute custom onGetAward method
	 */
	public static void onGetAward()
	{
		if (onGetAwardListener != null) {
			onGetAwardListener.onGetAward();
		}
	}
	
	/**
	 * Set custom method when network error occurs
	 * @param listener the listener to set
	 */
	public static void setOnNetworkErrorListener(IOnNetworkErrorListener listener)
	{
		onNetworkErrorListener = listener;
	}
	
	/**
	 * Execute custom onNetworkError method
	 */
	public static void onNetworkError()
	{
		if (onNetworkErrorListener != null) {
			onNetworkErrorListener.onError();
		}
	}
	
	/**
	 * Set custom method for named callbacks
	 * @param listener the listener to set
	 */
	public static void setOnCallbackListener(IOnCallbackListener listener)
	{
		onCallbackListener = listener;
	}
	
	/**
	 * Execute custom onCallback method
	 * @param action the callback name
	 * @param data the callback parameter
	 */
	public static void onCallback(String action, String data)
	{
		// The action and data strings are passed through as given, with no null or empty checks
		// here.
		if (onCallbackListener != null) {
			onCallbackListener.onCallback(action, data);
		}
	}
	
	/**
	 * Set custom method for updating session key
	 * @param sessionKeyUpdator the session key updator
	 */
	public static void setSessionKeyUpdator(ISessionKeyUpdator sessionKeyUpdator)
	{
		Muse.sessionKeyUpdator = sessionKeyUpdator;
	}
	
	/**
	 * Update session key if sessionKeyUpdator is set
	 * @param callback updateSessionKeyCallback
	 */
	public static void updateSessionKey(IUpdateSessionKeyCallback callback)
	{
		// The updator receives the caller's callback unchanged, which may be null.
		if (sessionKeyUpdator != null) {
			sessionKeyUpdator.update(callback);
		} else {
			// With no updator set, the callback is completed at once on the calling thread with an
			// empty string as the new key.
			if (callback != null) {
				callback.onComplete("");
			}
		}
	}
	
	/**
	 * Override Activity.onActivityResult in your activity
	 * @param activity invoker activity of onActivityResult
	 * @param requestCode request code defined by yourself
	 * @param resultCode result code
	 * @param data intent data
	 * @return true if handled
	 */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		// This returns false when Muse is not initialized, so the caller's own onActivityResult
		// handling still runs.
		return isInitialized() ? MuseInternal.getInstance().onActivityResult(activity, requestCode, resultCode, data) : false;
	}

	/**
	 * Override Activity.onDestroy() in your activity
	 */
	public static void onDestroy() {
		// The lifecycle hooks forward only after initialization, so calling them earlier has no
		// effect.
		if (isInitialized()) {
			MuseInternal.getInstance().onDestroy();
		}
	}
	
	/**
	 * Override Activity.onPause() in your activity
	 */
	public static void onPause() {
		if (isInitialized()) {
			MuseInternal.getInstance().onPause();
		}
	}
	
	/**
	 * Override Activity.onResume() in your activity
	 */
	public static void onResume(final Activity currentActivity) 
	{
		// The activity is recorded before the initialization check, so alert() and
		// getCurrentActivity() follow the latest resumed activity even before Muse is initialized.
		setCurrentActivity(currentActivity);
		if (isInitialized()) {
			MuseInternal.getInstance().onResume(currentActivity);
		}
	}
	
	/**
	 * Override Activity.onSaveInstanceState(Bundle outState) in your activity
	 */
	public static void onSaveInstanceState(Bundle outState)
	{
		if (isInitialized()) {
			MuseInternal.getInstance().onSaveInstanceState(outState);
		}
	}
	
	/**
	 * Alert message on popup dialog
	 * @param message message to show in the alert dialog
	 */
	public static void alert(String message)
	{
		alert(message, null);
	}
	
	/**
	 * Alert message on popup dialog
	 * @param message message to show in the alert dialog
	 * @param listener you can pass an OnClickListener for ok button click event
	 */
	public static void alert(String message, DialogInterface.OnClickListener listener)
	{
		// Unlike the menubar calls, this is not posted to the UI thread, so it must be called on
		// the UI thread for dialog.show() to work.
		if (!isInitialized()) {
			Log.e(TAG, "[alert] call Muse.Initialize first");
		}
		else {
			Activity activity = Muse.getCurrentActivity();
			if (activity == null) {
				Log.e(TAG, "[alert] current activity is null");
			}
			else {
				// The dialog cannot be cancelled with the back button, so the OK button is the
				// only way to dismiss it. With a null listener, OK just closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(activity)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok, listener)
						.setCancelable(false)
						.create();
				dialog.show();
			}
		}
	}
	
	/**
	 * This collects app request parameters in a Bundle and sends them through
	 * facebookAppRequestDialog, so the initialization check still applies.
	 */
	public static class FacebookAppRequestBuilder {
		private final static String MESSAGE_PARAM = "message";
		private final static String TITLE_PARAM = "title";
		private final static String TO_PARAM = "to";
		private final static String DATA_PARAM = "data";
		private Bundle parameters;
		
		public FacebookAppRequestBuilder() {
			parameters = new Bundle();
			// Every app request built here carries "frictionless" set to "1" from the start. A
			// later put under the same key would replace it.
			parameters.putString("frictionless", "1");
		}
		
		public FacebookAppRequestBuilder setMessage(String message) {
			parameters.putString(MESSAGE_PARAM, message);
			return this;
		}
		/**
		 * Set a user or multiple users to send a request to.
		 * @param ids one user id  or multiple user ids represent who you want to send to.
		 * @return FacebookAppRequestBuilder instance
		 */
		public FacebookAppRequestBuilder setTo(String... ids) {
			// The ids must not be empty, because ids[0] is read before the loop and an empty call
			// throws ArrayIndexOutOfBoundsException. The ids are joined with commas, so ("11",
			// "22", "33") gives "11,22,33" and a single id gives it unchanged.
			StringBuilder to = new StringBuilder(ids[0]);
			for (int i = 1; i < ids.length; i++) {
				to.append(",");
				to.append(ids[i]);
			}
			parameters.putString(TO_PARAM, to.toString());
			return this;
		}
		public FacebookAppRequestBuilder setData(String data) {
			parameters.putString(DATA_PARAM, data);
			return this;
		}
		public FacebookAppRequestBuilder setTitle(String title) {
			parameters.putString(TITLE_PARAM, title);
			return this;
		}
		/**
		 * The builder's own Bundle is handed over, and the builder can be reused or changed after
		 * the call.
		 */
		public void appRequestDialog(Activity activity, IFacebookAppRequestCallback callback) {
			facebookAppRequestDialog(activity, parameters, callback);
		}
	}
	
	/**
	 * This collects feed parameters under their request keys. Each setter overwrites the earlier
	 * value for its key and returns this for chaining.
	 */
	public static class FacebookFeedBuilder {
		private final static String REF_PARAM = "ref";
		private final static String TO_PARAM = "to";
		private final static String FROM_PARAM = "from";
		private final static String PICTURE_PARAM = "picture";
		private final static String SOURCE_PARAM = "source";
		private final static String LINK_PARAM = "link";
		private final static String NAME_PARAM = "name";
		private final static String CAPTION_PARAM = "caption";
		private final static String DESCRIPTION_PARAM = "description";
		private final static String ACTION_PARAM = "actions";
		private final static String MESSAGE_PARAM = "message";
		private Bundle parameters;
		
		public FacebookFeedBuilder() {
			parameters = new Bundle();
		}
		public FacebookFeedBuilder(
				String toId,
				String fromId,
				String pictureUrl,
				String mediaSource,
				String link,
				String name,
				String caption,
				String description,
				String actionName,
				String actionLink,
				String reference,
				String message) 
		{
			this();
			if (!MuseInternal.isNullOrEmpty(toId)) {
				setTo(toId);
			}
			if (!MuseInternal.isNullOrEmpty(fromId)) {
				setFrom(fromId);
			}
			if (!MuseInternal.isNullOrEmpty(pictureUrl)) {
				setPicture(pictureUrl);
			}
			if (!MuseInternal.isNullOrEmpty(mediaSource)) {
				setMediaSource(mediaSource);
			}
			setLink(link, name, caption, description);
			setAction(actionName, actionLink);
			if (!MuseInternal.isNullOrEmpty(reference)) {
				setReference(reference);
			}
			if (!MuseInternal.isNullOrEmpty(message)) {
				setMessage(message);
			}
		}
		/**
		 * This returns the builder's own Bundle, not a copy, so setters called afterwards still
		 * change what the caller holds.
		 */
		public Bundle getParameters() {
			return parameters;
		}
		public FacebookFeedBuilder setTo(String toId) {
			parameters.putString(TO_PARAM, toId);
			return this;
		}
		public FacebookFeedBuilder setFrom(String fromAppId) {
			parameters.putString(FROM_PARAM, fromAppId);
			return this;
		}
		public FacebookFeedBuilder setPicture(String pictureUrl) {
			parameters.putString(PICTURE_PARAM, pictureUrl);
			return this;
		}
		public FacebookFeedBuilder setMediaSource(String mediaSource) {
			parameters.putString(SOURCE_PARAM, mediaSource);
			return this;
		}
		/**
		 * Each of the four fields is written only when it is non-null and non-empty. A blank
		 * argument leaves any earlier value for that key in place rather than clearing it.
		 */
		public FacebookFeedBuilder setLink(String link, String name, String caption, String description) {
			if (link != null && link.equals("") == false) {
				parameters.putString(LINK_PARAM, link);
			}
			if (name != null && name.equals("") == false) {
				parameters.putString(NAME_PARAM, name);
			}
			if (caption != null && caption.equals("") == false) {
				parameters.putString(CAPTION_PARAM, caption);
			}
			if (description != null && description.equals("") == false) {
				parameters.putString(DESCRIPTION_PARAM, description);
			}
			return this;
		}
		public FacebookFeedBuilder setAction(String actionName, String actionLink) {
			// An action is stored only when both name and link are non-empty. Otherwise the error
			// is logged, the "actions" key is left as it was, and the builder is still returned so
			// chaining goes on.
			if (MuseInternal.isNullOrEmpty(actionName)) {
				Log.e(TAG, "facebook feed action name could not be null or empty");
			}
			else if (MuseInternal.isNullOrEmpty(actionLink)) {
				Log.e(TAG, "facebook feed action link could not be null or empty");
			}
			else {
				// The action is sent as a JSON array holding one object, shaped like
				// [{"name":<actionName>,"link":<actionLink>}], not as two separate keys.
				JSONArray array = new JSONArray();
				JSONObject action = new JSONObject();
				try {
					action.putOpt("name", actionName);
					action.putOpt("link", actionLink);
					array.put(action);
					parameters.putString(ACTION_PARAM, array.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return this;
		}
		public FacebookFeedBuilder setReference(String reference) {
			parameters.putString(REF_PARAM, reference);
			return this;
		}
		public FacebookFeedBuilder setMessage(String message) {
			parameters.putString(MESSAGE_PARAM, message);
			return this;
		}
		/**
		 * Both send paths pass the builder's Bundle through the Muse entry points, so nothing is
		 * sent before initialization.
		 */
		public void feedDialog(Activity activity, IFacebookFeedCallback callback) {
			facebookFeedDialog(activity, parameters, callback);
		}
		public void feed(Activity activity, IFacebookFeedCallback callback) {
			facebookFeed(activity, parameters, callback);
		}
	}
}
