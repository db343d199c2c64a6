/*
 * Holds the SDK's device, app and session state in one lazily created singleton and talks to the
 * portal's HTTP services for the game. initialize must run first: it loads muse/settings.json from
 * assets, derives the server domain from the environment setting, gathers carrier, device id,
 * Wi-Fi MAC, package version and time zone, starts GCM registration and billing setup, then fires
 * the app status check. Login runs requestSToken, then an IsLastLoginData post whose reply stores
 * the session key and member number and opens a login page; a local LoginActivity.ACTION_RESULT
 * broadcast then marks the game started. Setting a member number starts push-id registration and
 * user-id lookup, while purchase, logout, contacts, SMS and file helpers read the same shared
 * fields.
 */
package com.fensaria.muse.internal;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.facebook.model.GraphUser;
import com.google.android.gcm.GCMRegistrar;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.GCMIntentService;
import com.fensaria.muse.LoginActivity;
import com.fensaria.muse.Muse;
import com.fensaria.muse.Muse.IDoLoginCallback;
import com.fensaria.muse.Muse.IDoLogoutCallback;
import com.fensaria.muse.Muse.IFacebookGetFriendsCallback;
import com.fensaria.muse.Muse.IFacebookGetMeCallback;
import com.fensaria.muse.Muse.IGetContactsCallback;
import com.fensaria.muse.Muse.IGetPushNotificationIdCallback;
import com.fensaria.muse.Muse.IImportFacebookFriendsCallback;
import com.fensaria.muse.Muse.IPurchaseIabItemCallback;
import com.fensaria.muse.Muse.IUpdateSessionKeyCallback;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.command.CommandExecutor;
import com.fensaria.muse.internal.IabHelper.IabConsumeListener;
import com.fensaria.muse.internal.IabHelper.IabPurchaseListener;
import com.fensaria.muse.internal.IabHelper.IabSetupListener;
import com.fensaria.muse.widget.LoadingDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.conn.util.InetAddressUtils;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields below are plain mutable state that HTTP callbacks, UI runnables and background
 * threads read and write; only the Facebook import flag goes through synchronized methods.
 */
public class MuseInternal {
    
    private static final String TAG = "MuseInternal";
    private static final String SMS_SENT = "SMS_SENT";
    
    /**
     * Created on the first getInstance call and set back to null by onDestroy, so a later
     * getInstance builds a fresh object whose fields are at their defaults and which needs
     * initialize again.
     */
    private static MuseInternal instance = null;
    
    private String museVersion = "2.0.15";
    private String appName = "";
    private String appId = "";
    private String appKey = "";
    private String appSecret = "";
    private int appVersion;
    private String appVersionName = "";
    
    /**
     * Chooses the server domain through getServerDomainFromEnvironment; initialize reads it from
     * settings with default 1, and checkAppStatus can force it to 1 when the server answers with
     * status -1.
     */
    private int environment = 0;
    private String serverDomain = "";
    private String serverNo = "";
    private String gameId = "";
    /**
     * Session token taken from the ST field in requestSToken; doLogin, doLogout and onDestroy send
     * it as S_TOKEN, and logout clears it.
     */
    private String s_token = "";
    /**
     * Filled from the DD field of the DeviceUniqueCodeMapping reply; stays 0 until that reply
     * arrives, and optLong also leaves 0 when the field is absent.
     */
    private long deviceID = 0;
    /**
     * Set from the RD field of the login reply and cleared by logout.
     */
    private String s_key = "";
    private String userId = "";
    private String memberNo = "";
    private String loginExtraInfo = "";
    
    private Context appContext;
    /**
     * Holds the telephony device id, falling back to the Wi-Fi MAC and then to a fixed constant in
     * initialize.
     */
    private String uniqueId = "";  // deviceId
    /**
     * Holds 12 random hex digits, a MAC read from the system, or an empty string; requests strip
     * colons and upper-case it, and doLogin refuses to start while it is empty.
     */
    private String wifiMac = "";
    private String carrier = "";
    private boolean inDaylightTime;
    private boolean useDaylightTime;
    private String timeZoneId = "";
    private String timeZoneName = "";
    /**
     * Seconds east of UTC, including DST savings when the device is currently in daylight time.
     */
    private int timeZoneOffset;
    private String packageName = "";
    /**
     * Set true by LoginSuccessReceiver, and false by logout and backToLobby.
     */
    private boolean gameStarted = false;
    private boolean isReady = false;
    /**
     * Blocks a second openPurchaseWindow call until the session key reply either fails or the
     * purchase page is opened.
     */
    private boolean openingPurchaseWindow = false;
    /**
     * Read and written only through the three synchronized methods below, so at most one Facebook
     * import runs at a time.
     */
    private boolean importingFacebookFriends = false;
    
    private JSONObject settings;
    private IabHelper iabHelper;
    
    /**
     * Registered once, on the first login reply that parses, and reused afterward by swapping its
     * callback; onDestroy unregisters it.
     */
    LoginSuccessReceiver loginSuccessReceiver = null;
    
    private MuseInternal() {}
    
    /**
     * Returns the shared object, creating one with default fields on the first call or after
     * onDestroy has cleared it.
     */
    public static MuseInternal getInstance() {
        if (instance == null) {
            instance = new MuseInternal();
        }
        return instance;
    }
    
    /**
     * Looks a resource up by name in the caller's own package; Resources.getIdentifier returns 0
     * when no such resource exists.
     */
    public static int getResourceId(Context context, String resourceName, String resourceType) {
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }
    
    /**
     * Runs the runnable synchronously when already on the main thread; otherwise queues it on the
     * main looper and returns at once, so callers cannot assume it has finished.
     */
    public static void runOnUiThread(Runnable r) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(r);
        } else {
            r.run();
        }
    }
    
    /**
     * Unlike runOnUiThread, this always queues, even from the main thread, so the runnable runs
     * after the current message has completed.
     */
    public static void postOnUiThread(Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }
    
    public static boolean isNullOrEmpty(String str) {
        return str == null || str.length() == 0;
    }
    
    /**
     * Maps 0, 1 and 2 to three domains; any other value returns null, which then goes into
     * serverDomain and into every URL built from it.
     */
    public static String getServerDomainFromEnvironment(int environment) {
        String serverDomain = null;
        switch (environment) {
            case 0: serverDomain = "design.gameportal.example"; break;
            case 1: serverDomain = "gameportal.example"; break;
            case 2: serverDomain = "gamehub.example"; break;
        }
        return serverDomain;
    } 
    
    /**
     * Stores the application context, but the passed context is still used below for the Toast,
     * the GCM checks and IabHelper. Missing or unparsable settings become an empty JSONObject, so
     * the opt reads fall back to empty strings, environment 1 and false.
     */
    public void initialize(Context context) {
        appContext = context.getApplicationContext();
        
        settings = loadSettings(context);
        if (settings == null) {
            settings = new JSONObject();
        }
        
        // The app label comes from the package manager, so it is the name shown on the launcher
        // rather than a settings value.
        appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        appId = settings.optString("appId");
        appKey = settings.optString("appKey");
        appSecret = settings.optString("appSecret");
        environment = settings.optInt("environment", 1);
        serverDomain = getServerDomainFromEnvironment(environment);
        gameId = settings.optString("gameId");
            
        // get some information
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // An empty operator name, which the telephony manager gives when there is no operator,
            // is stored as "unknown".
            carrier = telephonyManager.getNetworkOperatorName();
            if (carrier == null || carrier.length() == 0) {
                carrier = "unknown";
            }
            // getDeviceId may return null or empty, which the fallback after the Wi-Fi block
            // handles.
            uniqueId = telephonyManager.getDeviceId();
        }
        
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // With randomWifiMac set, the MAC becomes 12 lowercase hex digits with no colons, such
            // as 3f09a1c2b7e4, the radio is left untouched and nothing is written to MAC.muse.
            if (settings.optBoolean("randomWifiMac")) {
                wifiMac = "";
                for (int i = 0; i <12; ++i) {
                    wifiMac += Integer.toHexString((int) (Math.random() * 16)); 
                }
            } else {
                // Remembers whether Wi-Fi was on so that state can be restored after reading the
                // MAC; the polling loop runs only when setWifiEnabled(true) accepted the request.
                boolean wifiNetworkAvailable = wifiManager.isWifiEnabled();
                boolean enabling = wifiManager.setWifiEnabled(true);
                
                // Polls every 500 ms on the calling thread until the state is ENABLED or UNKNOWN
                // or more than 5000 ms have passed, so initialize can block for about five
                // seconds; DISABLING, DISABLED and ENABLING keep it waiting.
                long startTime = SystemClock.elapsedRealtime();
                while (enabling) {
                    boolean breakLoop = false;
                    int state = wifiManager.getWifiState();
                    switch (state) {
                        case WifiManager.WIFI_STATE_DISABLING:
                            Log.v(TAG, "wifi state = disabling");
                            break;
                        case WifiManager.WIFI_STATE_DISABLED:
                            Log.v(TAG, "wifi state = disabled");
                            break;
                        case WifiManager.WIFI_STATE_ENABLING:
                            Log.v(TAG, "wifi state = enabling");
                            break;
                        case WifiManager.WIFI_STATE_ENABLED:
                            Log.v(TAG, "wifi state = enabled");
                            breakLoop = true;
                            break;
                        case WifiManager.WIFI_STATE_UNKNOWN:
                            Log.v(TAG, "wifi state = unknown");
                            breakLoop = true;
                            break;
                    }
                    if (breakLoop) {
                        break;
                    }
                    if (SystemClock.elapsedRealtime() - startTime > 5000) {
                        break;
                    }
                    SystemClock.sleep(500);
                }
                
                // obtain wifi mac address
                wifiMac = wifiManager.getConnectionInfo().getMacAddress();
                // The manager can report a null or empty address; on API 9 and later the wlan0
                // interface is then read directly through getWifiMacAddress.
                if (wifiMac == null || wifiMac.equals("")) {
                    Log.w(TAG, "could not get wifi from manager");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        wifiMac = getWifiMacAddress();
                    }
                }
                
                // MAC.muse is written only when absent, so the first MAC seen persists; hasFile
                // and writeFile resolve paths through Muse.getCurrentActivity, so a current
                // activity must exist at this point.
                if ((wifiMac != null) && !wifiMac.equals("")) {
                    // write out wifi mac address if not written yet
                    if(!hasFile("MAC.muse")) {
                        writeFile("MAC.muse", wifiMac);
                    }
                } else {
                    // On failure wifiMac ends up empty, which later makes doLogin fail with "could
                    // not get wifi mac".
                    Log.e(TAG, "could not get wifi mac");
                    Toast.makeText(context, "could not get wifi mac", Toast.LENGTH_LONG).show();
                    wifiMac = "";
                }
                
                Log.v(TAG, "wifi mac : " + wifiMac);
                
                // restore the previous wifi state
                wifiManager.setWifiEnabled(wifiNetworkAvailable);
            }
        }
        
        // Fallback order for the unique id: telephony id, then Wi-Fi MAC, then one fixed constant
        // shared by every device that reaches this last step.
        if (isNullOrEmpty(uniqueId)) {
            uniqueId = wifiMac;
        }
        
        if (isNullOrEmpty(uniqueId)) {
            Log.e(TAG, "[setupUniqueId] device has no Telephony or Wifi id");
            uniqueId = "DEAD-BEEF";
        }
        
        // app info
        packageName = context.getPackageName();
        // If package info cannot be found, appVersion stays 0 and appVersionName stays empty, and
        // both are sent as is by checkAppStatus and doLogin.
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
            appVersion = info.versionCode;
            appVersionName = info.versionName;
        } catch (NameNotFoundException e) {
            Log.e(TAG, "[initialize] could not found package info");
        }
        
        // get time zone
        Date now = new Date(); 
        TimeZone tz = TimeZone.getDefault();
        
        inDaylightTime = tz.inDaylightTime(now);
        useDaylightTime = tz.useDaylightTime();
        timeZoneId = tz.getID();
        // The short display name is taken in its DST form when the device is currently in daylight
        // time, always in the US locale.
        timeZoneName = tz.getDisplayName(inDaylightTime, TimeZone.SHORT, Locale.US);
        timeZoneOffset = tz.getRawOffset();
        // Example: a raw offset of 3600000 ms plus 3600000 ms of DST savings during summer gives
        // 7200000, which the division below turns into 7200 seconds.
        if (inDaylightTime) {
            timeZoneOffset += tz.getDSTSavings();
        }
        timeZoneOffset /= 1000;
        
        // GCM
        String[] senderIds = GCMIntentService.getSenderIds(settings);
        if (senderIds != null) {
            GCMRegistrar.checkDevice(context);
            GCMRegistrar.checkManifest(context);
            final String regId = GCMRegistrar.getRegistrationId(context);
            if (regId.equals("")) {
                GCMRegistrar.register(context, senderIds);
            } else {
                Log.v(TAG, "GCM already registered, regId = " + regId);
            }
        }
        
        // setup iab
        iabHelper = new IabHelper(context, new IabSetupListener() {
            @Override
            public void onComplete(int response) {
                if (response != 0) {
                    Log.e(TAG, "IAB service initialize failed");
                } else {
                    Log.v(TAG, "IAB service initialize success");
                }
            }
        });
        
        // The status check is fired without waiting, so isReady turns true before any server reply
        // can switch serverDomain; requests sent right after initialize use the configured domain.
        checkAppStatus(null);
        isReady = true;
    }
    
    /**
     * The current millisecond time tags both the receiver and the intent extra, and its int cast
     * is the PendingIntent request code, so sends in different milliseconds get separate
     * PendingIntents and receivers.
     */
    public void sendSMS(String phoneNumber, String message, SendSmsCallback callback) {
        long now = new Date().getTime();
        SmsResultReceiver receiver = new SmsResultReceiver(now, callback);
        getContext().registerReceiver(receiver, new IntentFilter(SMS_SENT));
        
        Intent intent = new Intent(SMS_SENT);
        intent.putExtra("address", phoneNumber);
        intent.putExtra("body", message);
        intent.putExtra("time", now);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), (int) now, intent, PendingIntent.FLAG_ONE_SHOT);
        
        SmsManager sms = SmsManager.getDefault();
        // If sendTextMessage throws, for example for an empty number or message, no broadcast will
        // follow, so the receiver is removed here and failure goes both to Muse.onCallback with
        // "0" and to the callback.
        try {
            sms.sendTextMessage(phoneNumber, null, message, pendingIntent, null);
        } catch (RuntimeException e) {
            getContext().unregisterReceiver(receiver);
            Muse.onCallback("SmsSent", "0");
            if (callback != null) {
                callback.onComplete(SimpleResult.error);
            }
        }
    }
    
    /**
     * Reads muse/settings.json in a single read sized by available(), relying on that covering the
     * whole asset; returns null on an I/O or JSON failure, and initialize replaces null with an
     * empty object.
     */
    public static JSONObject loadSettings(Context context) {
        InputStream is = null;
        AssetManager assetManager = context.getAssets();
        JSONObject settings = null;
        try {
            is = assetManager.open("muse/settings.json", AssetManager.ACCESS_BUFFER);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            try {
                settings = new JSONObject(new String(buffer, "UTF8"));
                
                // debug code
                int numOfSettings = settings.length();
                Log.v(TAG, "[loadSettings] num of settings = " + numOfSettings);
                // Logs each key and its value, masking only appSecret; every other setting appears
                // in the verbose log.
                for (@SuppressWarnings("unchecked")
                Iterator<String> it = settings.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = "appSecret".equals(key) ? "***" : settings.get(key).toString();
                    Log.v(TAG, "[loadSettings] " + key + " = " + value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "[loadSettings] could not parse settings");
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "[loadSettings] load settings failed");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return settings;
    }
    
    /**
     * Stores the context as passed, unlike initialize, which keeps only the application context.
     */
    public void setContext(Context context) {
        appContext = context;
    }
    
    public Context getContext() {
        return appContext;
    }
    
    public String getMuseVersion() {
        return museVersion;
    }
    
    public String getAppName() {
        return appName;
    }
    
    public String getAppId() {
        return appId;
    }
    
    public String getAppKey() {
        return appKey;
    }
    
    public String getAppSecret() {
        return appSecret;
    }
    
    public int getAppVersion() {
        return appVersion;
    }
    
    public String getAppVersionName() {
        return appVersionName;
    }
    
    public int getEnvironment() {
        return environment;
    }
    
    public String getServerDomain() {
        return serverDomain;
    }
    
    public void setServerNo(String serverNo) {
        this.serverNo = serverNo;
    }
    
    public String getServerNo() {
        return serverNo;
    }
    
    public String getGameId() {
        return gameId;
    }
    
    /**
     * Returns an empty string instead of null so callers can concatenate or compare the result
     * directly.
     */
    public String getSToken() {
        return s_token == null ? "": s_token;
    }
    
    public String getSKey() {
        return s_key;
    }
    
    public void setSKey(String key) {
        s_key = key;
    }
    
    public String getUserId() {
        return userId;
    }
    
    public void setUserId(String id) {
        userId = id;
    }
    
    public String getMemberNo() {
        return memberNo;
    }
    
    /**
     * Setting a member number immediately posts the push id and requests the user id, and both
     * return early when the value is empty; logout clears memberNo directly and so triggers
     * neither.
     */
    public void setMemberNo(String memberNo) {
        this.memberNo = memberNo;

        registerPushNotificationId();
        requestUserId();
    }
    
    public String getLoginExtraInfo() {
        return loginExtraInfo;
    }
    
    public void setLoginExtraInfo(String extraInfo) {
        Log.v(TAG, "[setLoginExtraInfo] info = " + extraInfo);
        // A null extra info is stored as an empty string.
        loginExtraInfo = extraInfo == null ? "": extraInfo;
    }
    
    public long getDeviceId() {
        return deviceID;
    }
    
    public String getUniqueId() {
        return uniqueId;
    }
    
    public String getWifiMac() {
        return wifiMac;
    }
    
    public String getCarrier() {
        return carrier;
    }

    /**
     * Returns the first non-loopback address, in interface enumeration order, whose text passes
     * the IPv4 check; IPv6 addresses are skipped, and a SocketException or no match gives an empty
     * string.
     */
    public String getIPAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        String ipAddress = inetAddress.getHostAddress().toUpperCase(Locale.US);
                        if (InetAddressUtils.isIPv4Address(ipAddress)) {
                            return ipAddress;
                        }
                    }
                }
            }
        } catch (SocketException e) {
        }
        return "";
    }
    
    /**
     * Reads the hardware address of the interface named wlan0 and formats each byte as two
     * upper-case hex digits with a colon after each, e.g. bytes 0x00 0x1A 0x2B give 00:1A:2B:
     * before the trailing colon is removed. Returns empty when wlan0 is absent, has no address, or
     * enumeration throws.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public String getWifiMacAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {                
                NetworkInterface ni = en.nextElement();
                Log.v(TAG, "[getWifiMacAddress] interface : " + ni.getName());
                if (ni.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = ni.getHardwareAddress();
                    if (mac == null) {
                        Log.w(TAG, "[getWifiMacAddress] could not get hardware address");
                        return "";
                    }
                    
                    StringBuilder buf = new StringBuilder();
                    for (int i = 0; i < mac.length; ++i) {
                        buf.append(String.format("%02X:", mac[i]));
                    }
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
            Log.w(TAG, "[getWifiMacAddress] could not find interface for wlan0");
        } catch (SocketException e) {
        }
        
        return "";
    }
    
    public boolean inDaylightTime() {
        return inDaylightTime;
    }
    
    public boolean useDaylightTime() {
        return useDaylightTime;
    }
    
    public String getTimeZoneId() {
        return timeZoneId;
    }
    
    public String getTimeZoneName() {
        return timeZoneName;
    }
    
    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }
    
    public String getPackageName() {
        return packageName;
    }
    
    public String getDeviceName() {
        return Build.DEVICE;
    }
    
    public String getDeviceBrand() {
        return Build.BRAND;
    }
    
    public String getDeviceModel() {
        return Build.MODEL;
    }
    
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }
    
    public String getCpu() {
        return Build.CPU_ABI;
    }
    
    public String getOs() {
        return "Android";
    }
    
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }
    
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
    
    public String getLocale() {
        return Locale.getDefault().toString();
    }
    
    public JSONObject getSettings() {
        return settings;
    }
    
    /**
     * Runs on an AsyncTask: background work lists contacts that have a phone number, then queries
     * each one's numbers, producing one (display name, normalized number) pair per number, so a
     * contact with two numbers appears twice. The callback gets the list on the UI thread through
     * onPostExecute.
     */
    public void getContacts(final IGetContactsCallback callback) {
        AsyncTask<Void, Integer, ArrayList<Pair<String, String>>> task = new AsyncTask<Void, Integer, ArrayList<Pair<String, String>>>() {
            @Override
            protected ArrayList<Pair<String, String>> doInBackground(Void... params) {
                ContentResolver cr = getContext().getContentResolver();
                ArrayList<Pair<String, String>> contacts = new ArrayList<Pair<String, String>>();
                
                Cursor cur = cr.query(Contacts.CONTENT_URI, 
                                      new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, 
                                      Contacts.HAS_PHONE_NUMBER + "==1", null, null);
                
                final int idColumn = cur.getColumnIndex(Contacts._ID);
                final int nameColumn = cur.getColumnIndex(Contacts.DISPLAY_NAME);
                
                while (cur.moveToNext()) {
                    
                    String id = cur.getString(idColumn);
                    String name = cur.getString(nameColumn);
                    
                    // The contact id from the outer cursor is concatenated into the selection,
                    // giving one query per contact.
                    Cursor phoneCursor = cr.query(CommonDataKinds.Phone.CONTENT_URI,
                                                  new String[] { CommonDataKinds.Phone.DATA1 },
                                                  CommonDataKinds.Phone.CONTACT_ID + "=" + id,
                                                  null, null);
                    
                    while (phoneCursor.moveToNext()) {
                        String phone = phoneCursor.getString(0);
                        // Normalization example: "+886 912 345 678" loses its spaces and then its
                        // leading plus, giving 886912345678; "0912 345 678" becomes 0912345678 and
                        // then 886912345678. Only the first leading zero is replaced.
                        phone = phone.replaceAll("\\s", "");
                        phone = phone.replaceAll("^\\+", "");
                        phone = phone.replaceAll("^0", "886");
                        
                        contacts.add(new Pair<String, String>(name, phone));
                    }
                    phoneCursor.close();
                }
                cur.close();
                
                return contacts;
            }
            
            @Override
            protected void onPostExecute(ArrayList<Pair<String, String>> result) {
                if (callback != null) {
                    callback.onComplete(SimpleResult.success, null, result);
                }
            }
        };
        
        task.execute();
    }
    
    public synchronized boolean isImportingFacebookFriends() {
        return importingFacebookFriends;
    }
    
    /**
     * Atomic test-and-set: returns true and marks an import as running only if none was, so a
     * caller that gets true must call finishImportFacebookFriends on each exit path.
     */
    public synchronized boolean aquireImportFacebookFriends() {
        if (importingFacebookFriends) {
            return false;
        }
        
        importingFacebookFriends = true;
        return true;
    }
    
    public synchronized void finishImportFacebookFriends() {
        importingFacebookFriends = false;
    }
    
    /**
     * Chains three asynchronous steps: the user's own profile, the friend list, then a JSON POST
     * to the ImportFBList command URL. Each failure branch and both HTTP outcomes release the
     * import flag before reporting to the callback.
     */
    public void importFacebookFriends(final Activity activity, final IImportFacebookFriendsCallback callback) {
        if (!aquireImportFacebookFriends()) {
            Log.d(TAG, "[importFacebookFriends] other thread is importing facebook frineds");
            
            if (callback != null) {
                callback.onComplete(SimpleResult.error, new Error("import facebook frineds is running"));
            }
            
            return;
        }
        
        Log.v(TAG, "[importFacebookFriends] request facebook me...");
        FacebookHelper.getMe(activity, new IFacebookGetMeCallback() {
            @Override
            public void onComplete(CancelableResult result, Error error, final GraphUser me) { 
                if (result != CancelableResult.success) {
                    Log.e(TAG, "[importFacebookFriends] request facebook me failed");
                    finishImportFacebookFriends();
                    
                    if (callback != null) {
                        callback.onComplete(SimpleResult.error, new Error("request facebook me failed"));
                    }
                } else {
                    Log.v(TAG, "[importFacebookFriends] request facebook friends...");
                    FacebookHelper.getFriends(activity, new IFacebookGetFriendsCallback() {
                        @Override
                        public void onComplete(CancelableResult result, Error error, List<GraphUser> friends) {
                            if (result == CancelableResult.success) {
                                Log.v(TAG, "[importFacebookFriends] parsing result data...");
                                // FBLIST is an array of [name, id] pairs with the user first and
                                // then each friend, such as [[name0, id0], [name1, id1]], sent
                                // together with MEM_NO.
                                JSONArray fbList = new JSONArray();
                                JSONArray friendData = new JSONArray();
                                friendData.put(me.getName());
                                friendData.put(me.getId());
                                fbList.put(friendData);
                                for (GraphUser user : friends) {
                                    friendData = new JSONArray();
                                    friendData.put(user.getName());
                                    friendData.put(user.getId());
                                    fbList.put(friendData);
                                }
                                
                                String url = CommandExecutor.makeUrl(false, "social.app", "Chat", "ImportFBList");
                                JSONObject json = new JSONObject();
                                try {
                                    json.put("MEM_NO", getMemberNo());
                                    json.put("FBLIST", fbList);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    finishImportFacebookFriends();
                                    
                                    if (callback != null) {
                                        callback.onComplete(SimpleResult.error,
                                                            new Error("error occurred while create fb list"));
                                    }
                                    return;
                                }
                                
                                Log.v(TAG, "[importFacebookFriends] sending list to server...");
                                final AsyncHttpClient client = new AsyncHttpClient();
                                client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
                                
                                StringEntity entity = null;
                                try {
                                    entity = new StringEntity(json.toString(), "UTF8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                    finishImportFacebookFriends();
                                    
                                    if (callback != null) {
                                        callback.onComplete(SimpleResult.error,
                                                            new Error("error occurred while convert post data"));
                                    }
                                    return;
                                }
                                
                                client.post(activity, url, entity, "application/json", new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onFailure(Throwable e, String response) {
                                        Log.e(TAG, "import facebook friends failure (" + e.getLocalizedMessage() + ") : " + response);
                                        finishImportFacebookFriends();
                                        
                                        if (callback != null) {
                                            callback.onComplete(SimpleResult.error, new Error(e.getLocalizedMessage()));
                                        }
                                    }
                                    
                                    @Override
                                    public void onSuccess(String response) {
                                        Log.v(TAG, "import facebook friends success : " + response);
                                        finishImportFacebookFriends();
                                        
                                        if (callback != null) {
                                            callback.onComplete(SimpleResult.success, null);
                                        }
                                    }
                                });
                            } else {
                                Log.e(TAG, "[importFacebookFriends] request facebook friends failed");
                                finishImportFacebookFriends();
                                
                                if (callback != null) {
                                    callback.onComplete(SimpleResult.error, new Error("request facebook frineds failed"));
                                }
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * With an existing registration id the callback gets it at once. Otherwise the on-server flag
     * is reset and a one-time local receiver waits for ACTION_REGISTERED; it sends the id to the
     * server, passes the intent's REGISTRATION_ID to the callback and unregisters itself.
     */
    public void getPushNotificationId(final IGetPushNotificationIdCallback callback) {
        String[] senderIds = GCMIntentService.getSenderIds(settings);
        if (senderIds == null) {
            if (callback != null) {
                callback.onComplete(SimpleResult.error, new Error("No Sender Ids"), null);
            }
            return;
        }
        
        Context context = getContext();
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        final String regId = GCMRegistrar.getRegistrationId(context);
        if (regId.equals("")) {
            GCMRegistrar.setRegisteredOnServer(context, false);
            
            // The receiver is registered before register is called, so a registration broadcast
            // cannot arrive before anyone is listening.
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(android.content.Context context, Intent intent) {
                    registerPushNotificationId();
                    if (callback != null) {
                        callback.onComplete(SimpleResult.success, null, intent.getStringExtra(GCMIntentService.REGISTRATION_ID));
                    }
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
                }
            };
            
            IntentFilter filter = new IntentFilter();
            filter.addAction(GCMIntentService.ACTION_REGISTERED);
            
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
            GCMRegistrar.register(context, senderIds);
        } else if (callback != null) {
            callback.onComplete(SimpleResult.success, null, regId);
        }
    }
    
    /**
     * Needs both a registration id and a member number, so it is called from setMemberNo and again
     * after GCM registration completes; whichever call comes when both exist does the post. Kind
     * is sent as 2 and Mac as the colon-free upper-case MAC, e.g. 00:1a:2b:3c:4d:5e becomes
     * 001A2B3C4D5E.
     */
    private void registerPushNotificationId() {
        Context context = getContext();
        String regId = GCMRegistrar.getRegistrationId(context);
        Log.v(TAG, "[registerPushNotificationId] regId = " + regId);
        
        if (regId.equals("") ||
            memberNo == null || memberNo.equals("")) {
            return;
        }
        
        String url = "http://social.app." + serverDomain + "/Chat.svc/AddDeviceInfo";
        JSONObject json = new JSONObject();
        try {
            json.put("MemNo", memberNo);
            json.put("Kind", 2);
            json.put("Mac", wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
            json.put("Token", regId);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getLocale());
        client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                String msg = "(" + e.getLocalizedMessage() + ") " + response;
                Log.e(TAG, "[registerPushNotificationId] failed : " + msg);
                Muse.onNetworkError();
            }
            
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "[registerPushNotificationId] success : " + response);
                // Success marks the device as registered on the server in GCMRegistrar's stored
                // state.
                GCMRegistrar.setRegisteredOnServer(getContext(), true);
            }
        });
    }
    
    /**
     * Posts the member number and stores the UD field as userId on success; an empty UD or an
     * unparsable body only logs, leaving the previous userId.
     */
    private void requestUserId() {
        if (memberNo == null || memberNo.equals("")) {
            return;
        }
        
        String url = "http://account.app." + serverDomain + "/User.svc/Portal_GetUserData";
        JSONObject json = new JSONObject();
        try {
            json.put("member", memberNo);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getLocale());
        client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                String msg = "(" + e.getLocalizedMessage() + ") " + response;
                Log.e(TAG, "[requestUserId] failed : " + msg);
                Muse.onNetworkError();
            }
            
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "request success : " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String userId = json.optString("UD");
                    if (userId.length() > 0) {
                        // The qualified name is needed because the local userId in this handler
                        // shadows the field.
                        MuseInternal.this.userId = userId;
                    } else {
                        Log.e(TAG, "[requestUserId] invalid response : " + response);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[requestUserId] invalid response : " + response);
                }
            }
        });
    }
    
    public boolean isGameStarted() {
        return gameStarted;
    }
    
    public boolean isInitialized() {
        return isReady;
    }

    /**
     * Offers the result to billing first; Facebook sees it only when IabHelper returns false, and
     * the return value tells the caller whether either of them handled it.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return iabHelper.onActivityResult(requestCode, resultCode, data) ||
            FacebookHelper.onActivityResult(activity, requestCode, resultCode, data);
    }
    
    /**
     * Tears down billing, Facebook and GCM, then fires a CloseApp post with the session token
     * whose outcome is not observed, unregisters the login receiver and drops the singleton.
     * iabHelper is null afterward, so billing needs a fresh, initialized instance from
     * getInstance.
     */
    public void onDestroy() {
        iabHelper.destroy(getContext());
        iabHelper = null;
        FacebookHelper.onDestroy();
        GCMRegistrar.onDestroy(getContext());
        
        String url = "http://account.app." + serverDomain + "/SSO.svc/CloseApp";
        JSONObject json = new JSONObject();
        try {
            json.put("S_TOKEN", s_token);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getLocale());
        client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler());
        
        if (loginSuccessReceiver != null) {   
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(loginSuccessReceiver);
        }
    
        instance = null;
    }

    public void onPause() {
        FacebookHelper.onPause();
    }
    
    public void onResume(Activity activity) {
        FacebookHelper.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        FacebookHelper.onSaveInstanceState(outState);
    }
    
    /**
     * Counts a package as installed when the package manager has a launch intent for it, so a
     * package without a launcher activity reports false; the thrown exception only funnels into
     * the null check.
     */
    public boolean hasAppInstalled(String packageOrUrlScheme) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "[hasAppInstalled] context is null");
            return false;
        }
        
        Intent intent = null;
        try  {
            intent = getContext().getPackageManager().getLaunchIntentForPackage(packageOrUrlScheme);
            if (intent == null) throw new NameNotFoundException ();
        } catch (NameNotFoundException e) {}
        
        if (intent != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Unlike hasAppInstalled, a missing launch intent reaches the caller as NameNotFoundException,
     * while a null context returns without launching.
     */
    public void launchApp(String packageOrUrlScheme) throws NameNotFoundException {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "[launchApp] context is null");
            return;
        }
        
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageOrUrlScheme);
        if (intent == null) {
            throw new NameNotFoundException();
        }
        
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        context.startActivity(intent);
    }
    
    /**
     * open app's web page in the market
     * @param packageOrUrlScheme package name of the app
     */
    public void openAppWebPage(String packageOrUrlScheme) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "[gotoAppWebPage] context is null");
            return;
        }
        
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageOrUrlScheme));
        // FLAG_ACTIVITY_NEW_TASK is needed because the stored context is usually the application
        // context, and starting an activity from a non-activity context requires it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    
    /**
     * Launches the app when a launch intent exists and otherwise opens the market details page for
     * the same name.
     */
    public void launchAppOrOpenAppWebPage(String packageOrUrlScheme) {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "[launchAppOrDownload] context is null");
            return;
        }
        
        Intent intent = null;
        try  {
            intent = getContext().getPackageManager().getLaunchIntentForPackage(packageOrUrlScheme);
            if (intent == null) throw new NameNotFoundException ();
        } catch (NameNotFoundException e) {}
        
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageOrUrlScheme));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(intent);
        }
    }
    
    /**
     * Applies the reentry guard, then on the UI thread shows a loading dialog on the current
     * activity while Muse.updateSessionKey refreshes the key. An empty key clears the guard and
     * stops; otherwise the bank page URL is built and opened, the guard is cleared and the server
     * purchase history check starts.
     */
    public void openPurchaseWindow() {
        if (openingPurchaseWindow) {
            return;
        }
        
        openingPurchaseWindow = true;
        
        Log.v(TAG, "[openPurchaseWindow]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String serverDomain = MuseInternal.this.serverDomain;
                // Only the domain that environment 1 maps to gets a twtest. prefix for the
                // purchase page; other domains are used unchanged.
                if (serverDomain.equals("gameportal.example")) {
                    serverDomain = "twtest." + serverDomain;
                }
                
                final String domain = serverDomain;
                final LoadingDialog loadingDialog = new LoadingDialog(Muse.getCurrentActivity());
                loadingDialog.show();
                Muse.updateSessionKey(new IUpdateSessionKeyCallback() {
                    @Override
                    public void onComplete(String sessionKey) {
                        loadingDialog.dismiss();
                        
                        if (sessionKey.length() == 0) {
                            Log.e(TAG, "[openPurchaseWindow] update session key failed");
                            openingPurchaseWindow = false;
                            return;
                        }

                        // The server group number stays 0 except for one specific package name,
                        // where server number "1" maps to 60 and "2" to 61; any other server
                        // number still gives 0.
                        int serverGroupNo = 0;
                        if (packageName.equalsIgnoreCase("com.fensaria.mobilewe5")) {
                            if (serverNo.equals("1")) {
                                serverGroupNo = 60;
                            } else if (serverNo.equals("2")) {
                                serverGroupNo = 61;
                            }
                        }
                        
                        StringBuilder builder = new StringBuilder();
                        
                        // The re parameter is a pre-encoded return URL in which %3a, %2f, %3f, %3d
                        // and %26 stand for ':', '/', '?', '=' and '&', so the inner query carries
                        // the app id, game id and server group. Only the literal parts are
                        // encoded; purchaseWebPath, the package name and the game id are appended
                        // as they are.
                        builder.append("http://www.").append(domain)
                               .append("/common/al.aspx?lc=").append(sessionKey)
                               .append("&re=http%3a%2f%2fwww.").append(domain)
                               .append("%2fGames%2fMobile%2f").append(settings.optString("purchaseWebPath"))
                               .append("%2fandroid%2fBank%2findex.aspx%3fq_strAppID%3d").append(packageName)
                               .append("%26q_strGameID%3d").append(getGameId())
                               .append("%26q_nGameServerGroupNo%3d").append(serverGroupNo);
                        
                        String url = builder.toString();
                        Log.v(TAG, "[openPurchaseWindow] opening purchase page on " + domain);
                        
                        LoginActivity.openUrl(getContext(), url);
                        // The guard is cleared as soon as the page is opened, not when the page is
                        // closed.
                        openingPurchaseWindow = false;
                        
                        // check purchase history on server
                        iabHelper.checkPurchaseHistory(sessionKey, getUserId());
                    }
                });
            }
        });
    }
    
    public void openPayCenter() {
        Log.v(TAG, "[openPayCenter]");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The pay center URL is built from the current serverDomain on the UI thread, so a
                // domain switch by checkAppStatus before this runs is picked up.
                String url = "http://app." + serverDomain + "/PayCenter/Index";
                Log.v(TAG, "[openPayCenter] url = " + url);
                LoginActivity.openUrl(getContext(), url);
            }
        });
    }

    /**
     * True only when a context, the connectivity service and an active network all exist and that
     * network reports itself connected.
     */
    public boolean hasNetwork() {
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "[hasNetwork] context is null");
            return false;
        }
        
        ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null)
            return false;
        
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null)
            return false;
        
        return info.isConnected();
    }
    
    /**
     * Returns the type of the active network.
     * 
     * @return One of {@link ConnectivityManager#TYPE_MOBILE},
     *         {@link ConnectivityManager#TYPE_WIFI}, {@link ConnectivityManager#TYPE_BLUETOOTH},
     *         {@link ConnectivityManager#TYPE_DUMMY}, ..., or -1 with no active network
     */
    public int getNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        
        // An active network that is not yet connected still returns its type here, while
        // hasNetwork would return false for it.
        return info == null ? -1 : info.getType();
    }
   
    public static interface CheckAppStatusCallback {
        public void onComplete();
    }

    /**
     * Posts the app id and version name; each path, including local and network failures, ends by
     * calling the callback when one is given, so callers can continue either way. A reply meaning
     * status -1 switches serverDomain and environment for all later requests.
     */
    public void checkAppStatus(final CheckAppStatusCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("ad", appId);
            json.put("av", appVersionName);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onComplete();
            }
            return;
        }
        
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onComplete();
            return;
        }

        String url = "http://setting.app." + serverDomain + "/App.svc/CheckAppStatus";
        
        Log.v(TAG, "url = " + url);
        Log.v(TAG, "json = " + json.toString());
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getLocale());
        client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                String msg = "(" + e.getLocalizedMessage() + ") " + response;
                Log.e(TAG, "request failure " + msg);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                
                if (callback != null) {
                    callback.onComplete();
                }
            }
            
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "request success : " + response);
                
                // NOTE: response is -1 or {"Status" : -1}?
                if (response.equals("-1")) {
                    MuseInternal.this.serverDomain = "gameportal.example";
                    MuseInternal.this.environment = 1;
                }
                
                try {
                    JSONObject json = new JSONObject(response);
                    int status = json.optInt("Status");
                    if (status == -1) {
                        MuseInternal.this.serverDomain = "gameportal.example";
                        MuseInternal.this.environment = 1;
                    } else {
                        Log.e(TAG, "[checkAppStatus] invalid response : " + response);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "[checkAppStatus] invalid response : " + response);
                    e.printStackTrace();
                }
                
                if (callback != null) {
                    callback.onComplete();
                }
            }
        });
    }
    
    public static interface RequestSTokenCallback {
        public void onComplete(String error);
    }
    
    /**
     * Maps this device's MAC to a session token: sends game id gd, platform pt 2 and the
     * colon-free MAC under duc, then stores ST as s_token and DD as deviceID. The callback gets
     * null on success and an error text otherwise; deviceID is overwritten even when ST turns out
     * empty.
     */
    public void requestSToken(final RequestSTokenCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("gd", gameId);
            json.put("pt", 2);
            
            JSONObject duc = new JSONObject();
            duc.put("MAC", wifiMac.replaceAll(":", "").toUpperCase(Locale.US));
            
            json.put("duc", duc);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onComplete(e.getMessage());
            }
            return;
        }
        
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onComplete(e.getMessage());
            }
            return;
        }

        String url = "https://account.app." + serverDomain + "/User.svc/DeviceUniqueCodeMapping";
        
        Log.v(TAG, "url = " + url);
        Log.v(TAG, "json = " + json.toString());
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getLocale());
        client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                String msg = "(" + e.getLocalizedMessage() + ") " + response;
                Log.e(TAG, "request failure " + msg);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                
                if (callback != null) {
                    callback.onComplete(msg);
                }
            }
            
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "request success");
                try {
                    JSONObject json = new JSONObject(response);
                    String sToken = json.optString("ST");
                    deviceID = json.optLong("DD");
                                
                    // unique code type
                    json.optInt("UCT");
                    
                    if (sToken.length() > 0) {
                        s_token = sToken;
                        
                        if (callback != null) {
                            callback.onComplete(null);
                        }
                    } else {
                        Log.e(TAG, "[requestSToken] invalid response : " + response);
                        if (callback != null) {
                            callback.onComplete("invalid response : ");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "[requestSToken] invalid response : " + response);
                    if (callback != null) {
                        callback.onComplete(e.getMessage());
                    }
                }
            }
        });
    }
    
    /**
     * Local receiver for LoginActivity.ACTION_RESULT; it does not look at the intent, so each such
     * broadcast marks the game started and calls the current callback. It stays registered after
     * firing, so a later broadcast calls the callback again.
     */
    private class LoginSuccessReceiver extends BroadcastReceiver {
        /**
         * doLogin replaces this on each new login so the single registered receiver reports to the
         * latest caller.
         */
        public IDoLoginCallback callback;
        
        LoginSuccessReceiver(IDoLoginCallback callback) {
            this.callback = callback;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            gameStarted = true;
            
            if (callback != null)
                callback.onComplete(CancelableResult.success, null);
        }
    }
    
    /**
     * Fails at once without an active network, also notifying Muse.onNetworkError, or without a
     * Wi-Fi MAC. Otherwise runs requestSToken, then the IsLastLoginData post, then opens the
     * returned UA page; the final success arrives later through LoginSuccessReceiver, not from
     * these HTTP callbacks.
     */
    public void doLogin(final IDoLoginCallback callback) {
        if (hasNetwork() == false) {
            Muse.onNetworkError();
            if (callback != null) {
                callback.onComplete(CancelableResult.error, new Error("no network"));
            }
            return;
        } else if (wifiMac == null || wifiMac.equals("")) {
            if (callback != null) {
                callback.onComplete(CancelableResult.error, new Error("could not get wifi mac"));
            }
            return;
        }
        
        requestSToken(new RequestSTokenCallback() {
            @Override
            public void onComplete(String error) {
                if (error != null) {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.error, new Error(error));
                    }
                    return;
                }
                   
                JSONObject json = new JSONObject();
                try {
                    json.put("S_TOKEN", s_token);
                    
                    // muse app
                    json.put("ad", appId);
                    json.put("av", appVersionName);
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onComplete(CancelableResult.error, new Error(e.getMessage()));
                    }
                    return;
                }
                
                StringEntity entity = null;
                try {
                    entity = new StringEntity(json.toString(), "UTF8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onComplete(CancelableResult.error, new Error(e.getMessage()));
                    }
                    return;
                }
        
                String url = "https://account.app." + serverDomain + "/SSO.svc/IsLastLoginData";
                
                Log.v(TAG, "url = " + url);
                
                AsyncHttpClient client = new AsyncHttpClient();
                client.addHeader("Accept-Language", getLocale());
                client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
                    @Override
                    public void onFailure(Throwable e, String response) {
                        String msg = "(" + e.getLocalizedMessage() + ") " + response;
                        Log.e(TAG, "request failure " + msg);
                        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                        
                        if (callback != null) {
                            callback.onComplete(CancelableResult.error, new Error(msg));
                        }
                    }
                    
                    @Override
                    public void onSuccess(String response) {
                        Log.v(TAG, "request success");
                        try {
                            JSONObject json = new JSONObject(response);
                            
                            // RD and AN are optional: an empty value keeps the previous session
                            // key or member number, while a non-empty AN goes through setMemberNo,
                            // which starts push registration and the user-id lookup.
                            String s_key = json.optString("RD");
                            if (s_key.length() > 0) {
                                setSKey(s_key);
                            }
                            
                            String memberNo = json.optString("AN");
                            if (memberNo.length() > 0) {
                                getInstance().setMemberNo(memberNo);
                            }
                            
                            Context context = getContext();
                            if (loginSuccessReceiver != null) {
                                // if already registered, reset the callback
                                loginSuccessReceiver.callback = callback;
                            } else {
                                loginSuccessReceiver = new LoginSuccessReceiver(callback);
                                IntentFilter filter = new IntentFilter();
                                filter.addAction(LoginActivity.ACTION_RESULT);
                                LocalBroadcastManager.getInstance(context).registerReceiver(loginSuccessReceiver, filter);
                            }
                            
                            // UA is required: getString throws when it is absent and the catch
                            // reports an error, though RD, AN and the receiver may already have
                            // been stored or registered by then.
                            String url = json.getString("UA");
                            LoginActivity.openUrl(context, url);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "[doLogin] invalid response : " + response);
                            if (callback != null) {
                                callback.onComplete(CancelableResult.error, new Error(e.getMessage()));
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the session token to Logout. An empty EM field means success: local state is cleared
     * through logout, success is reported, then the UA page opens if one came back. A non-empty EM
     * is shown as a toast and reported as an error only when a callback is given.
     */
    public void doLogout(final IDoLogoutCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("S_TOKEN", s_token);
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onComplete(SimpleResult.error, new Error(e.getMessage()));
            }
            return;
        }
        
        StringEntity entity = null;
        try {
            entity = new StringEntity(json.toString(), "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onComplete(SimpleResult.error, new Error(e.getMessage()));
            }
            return;
        }

        String url = "https://account.app." + serverDomain + "/SSO.svc/Logout";
        
        Log.v(TAG, "url = " + url);
        
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", getLocale());
        client.post(getContext(), url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                String msg = "(" + e.getLocalizedMessage() + ") " + response;
                Log.e(TAG, "request failure " + msg);
                Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                
                if (callback != null) {
                    callback.onComplete(SimpleResult.error, new Error(msg));
                }
            }
            
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "request success : " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    String errorMessage = json.optString("EM");
                    if (errorMessage.length() == 0)
                    {
                        String url = json.optString("UA");
                        logout();
                        
                        if (callback != null) {
                            callback.onComplete(SimpleResult.success, null);
                        }
                        
                        if (url.length() > 0)
                        {
                            LoginActivity.openUrl(getContext(), url);
                        }
                    }
                    else {
                        if (callback != null) {
                            Toast.makeText(Muse.getContext(), errorMessage, Toast.LENGTH_LONG).show();
                            callback.onComplete(SimpleResult.error, new Error(errorMessage));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onComplete(SimpleResult.error, new Error(e.getMessage()));
                    }
                }
            }
        });
    }
    
    /**
     * Clears the session fields and the started flag locally without contacting the server;
     * doLogout calls it after a successful server logout. Device fields such as wifiMac, uniqueId
     * and deviceID are kept.
     */
    public void logout() {
        s_token = "";
        s_key = "";
        memberNo = "";
        userId = "";
        gameStarted = false;
        
        FacebookHelper.logout();
        Muse.onLogout();
    }
    
    /**
     * Resets the started flag and opens the home page of the current domain in the login page.
     */
    public void backToLobby() {
        gameStarted = false;
        String url = "http://app." + serverDomain + "/Home/Index";
        LoginActivity.openUrl(getContext(), url);
    }
    
    /**
     * Buys a product and consumes it right away, so each product can be bought again. Purchase
     * response 0 leads to consume, whose own 0 is reported as success with the purchase; purchase
     * responses -1005 and 1 are reported as cancel; anything else is an error with IabHelper's
     * description.
     */
    public void purchaseIabItem(String productId, final IPurchaseIabItemCallback callback) {
        iabHelper.purchaseItem(productId, new IabPurchaseListener() {
            @Override
            public void onComplete(int response, final Purchase purchase) {
                if (response == 0) {
                    // all Purchases are consumable!
                    iabHelper.consume(purchase, new IabConsumeListener() {
                        @Override
                        public void onComplete(int response, Purchase purchase) {
                            switch (response) {
                                case 0:
                                {
                                    if (callback != null) {
                                        callback.onComplete(CancelableResult.success, null, purchase);
                                    }
                                    break;
                                }
                                default:
                                {
                                    if (callback != null) {
                                        callback.onComplete(CancelableResult.error,
                                                            new Error(IabHelper.getResponseDesc(response)),
                                                            purchase);
                                    }
                                }
                            }
                        }
                    });
                } else if (response == -1005 ||
                           response == 1) {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.cancel, new Error(IabHelper.getResponseDesc(response)), null);
                    }
                } else {
                    if (callback != null) {
                        callback.onComplete(CancelableResult.error, new Error(IabHelper.getResponseDesc(response)), null);
                    }
                }
            }
        });
    }
    
    /**
     * State 1 calls Muse.onGetAward at once on the caller's thread; a new thread then handles the
     * state, where 1 calls deleteForCheck for the order while holding the purchase database's
     * lock, 0 and 2 are only logged, and other states do nothing.
     */
    public void onPurchaseVerified(final String orderId, final int state) {
        switch (state) {
            case 1:
            {
                Log.d(TAG, "purchase " + orderId + " success! well onGetAward now.");
                Muse.onGetAward();
                break;
            }
        }
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                switch (state) {
                    case 0: {
                        Log.d(TAG, "purchase " + orderId + " is canceled");
                        break;
                    }
                    
                    case 1: {
                        Log.d(TAG, "purchase " + orderId + " success!");

                        PurchaseDatabase db = iabHelper.getPurchaseDatabase();
                        synchronized(db) {
                            db.deleteForCheck(orderId);
                        }
                        
                        break;
                    }
                    
                    case 2: {
                        Log.d(TAG, "purchase " + orderId + " falied");
                        break;
                    }
                }
            }
        }).start();   
    }
    
    public static interface SendSmsCallback {
        public void onComplete(SimpleResult result);
    }
    
    /**
     * One receiver is registered per send; since every send uses the same SMS_SENT action, each
     * receiver sees every send's broadcast, acts only on the one whose time extra equals its own,
     * and then unregisters itself.
     */
    private class SmsResultReceiver extends BroadcastReceiver {
        private SendSmsCallback callback;
        private long time;
        
        SmsResultReceiver(long time, SendSmsCallback callback) {
            this.time = time;
            this.callback = callback;
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            long intentTime = intent.getLongExtra("time", -1); 
            Log.d(TAG, "SmsResultReceiver time : " + time);
            Log.d(TAG, "intent time : " + intentTime);
            if (intentTime != time) {
                return;
            }
            
            getContext().unregisterReceiver(this);
            
            // The result starts as error, so the listed failure codes and any unmatched code all
            // end as error; only RESULT_OK writes the message into the sent SMS provider and
            // becomes success.
            SimpleResult result = SimpleResult.error;
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                {
                    Log.v(TAG, "SMS sent");
                    
                    ContentValues values = new ContentValues();
                    values.put("address", intent.getStringExtra("address"));
                    values.put("body", intent.getStringExtra("body"));
                    context.getContentResolver().insert(Uri.parse("content://sms/sent"), values);
                    
                    result = SimpleResult.success;
                    
                    break;
                }
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.e(TAG, "SMS sent failed, generic failure");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.e(TAG, "SMS sent failed, no service");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.e(TAG, "SMS sent failed, null PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.e(TAG, "SMS sent failed, radio off");
                    break;
            }
            
            // Muse.onCallback receives "1" for success and "0" otherwise, before the Java callback
            // runs.
            Muse.onCallback("SmsSent", result == SimpleResult.success ? "1" : "0");
            
            if (callback != null) {
                callback.onComplete(result); 
            }
        }
    }
    
    /**
     * Paths are relative to the current activity's files directory, and an absolute path already
     * inside it is trimmed first. Overwrites any existing file and returns false on any exception;
     * getBytes uses the platform default charset, which on Android is UTF-8, matching readFile.
     */
    public boolean writeFile(String strFileName, String strData)
    {
        Log.v(TAG, "writeFile fileName[" + strFileName + "] data[" + strData + "]");
        
        File fileDir = Muse.getCurrentActivity().getFilesDir();
        String strFullPath = replaceDirPath(strFileName);
        File fout = new File(fileDir, strFullPath);
        return writeToFile(fout, strData);
    }
    
    /**
     * Returns null when the file does not exist, and possibly an empty or partial string when
     * reading fails midway, because readFromFile swallows its errors.
     */
    public String readFile(String strFileName)
    {
        Log.v(TAG, "readFile" + " fileName[" + strFileName + "]");
        
        File fileDir = Muse.getCurrentActivity().getFilesDir();
        String strFullPath = replaceDirPath(strFileName);
        File fin = new File(fileDir, strFullPath);
        String strRet = null;
        if (fin.exists()) {
            strRet = readFromFile(fin);
        } else {
            Log.e(TAG, strFullPath + " Not exists.");
        }
        return strRet;
    }
    
    /**
     * Example: with files directory /dir/files and input /dir/files/MAC.muse, the prefix
     * /dir/files/ is removed, giving MAC.muse; other inputs pass through. replaceAll treats the
     * prefix as a regular expression and removes every match, not just the leading one.
     */
    private String replaceDirPath(String strPath) {
        File fileDir = Muse.getCurrentActivity().getFilesDir();
        String strRootDir = fileDir.getPath() + '/';
        
        String strRetPath = strPath;
        if (strPath.indexOf(strRootDir) == 0) {
            strRetPath = strPath.replaceAll(strRootDir, "");
        }
        return strRetPath;
    }
    
    /**
     * If the stream cannot be opened, out stays null and the close in finally throws, which its
     * empty catch absorbs; true is returned only after write and flush both succeed.
     */
    private boolean writeToFile(File fout, String strData) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(fout);
            out.write(strData.getBytes());
            out.flush();
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try { out.close(); } catch (Exception ex) { }
        }
    }
    
    /**
     * Reads 1024-character chunks decoded as UTF-8 until read returns -1; any exception stops
     * reading and leaves whatever was read so far.
     */
    private String readFromFile(File fin) {
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fin), "utf-8"));

            char[] buffer = new char[1024];
            int count;
            while ((count = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, count);
            }
        } catch (Exception e) {
        } finally {
            try { reader.close(); } catch (Exception ex) { }
        }
        
        return sb.toString();
    }
    
    /**
     * Resolves the name the same way as writeFile and readFile, so it also needs a current
     * activity.
     */
    public boolean hasFile(String strFileName) {
        File fileDir = Muse.getCurrentActivity().getFilesDir();
        String strFullPath = replaceDirPath(strFileName);
        File fin = new File(fileDir, strFullPath);
        return fin.exists();
    }
    
    /**
     * Returns Name, IsReadOnly and Exists as 1 or 0, DirectoryName and Length. A missing file
     * reports its relative path as Name, an empty DirectoryName, length 0 and IsReadOnly 0; an
     * existing file reports its last path segment, its parent directory, and IsReadOnly 1 when it
     * is not writable.
     */
    public JSONObject getFileInformation(String strFileName) {
        String strFullPath = replaceDirPath(strFileName);
        String Name = strFullPath;
        boolean IsReadOnly = false;
        boolean Exists = false;
        String DirectoryName = "";
        long Length = 0;

        File fileDir = Muse.getCurrentActivity().getFilesDir();
        File f = new File(fileDir, strFullPath);
        if (f.exists()) {
            Exists = true;
            Name = f.getName();
            Length = f.length();
            DirectoryName = f.getParent();
            if (f.canWrite()) {
                IsReadOnly = false;
            } else {
                IsReadOnly = true;
            }
        }

        JSONObject result = null;
        try {
            result = new JSONObject();
            result.put("Name", Name);
            result.put("IsReadOnly", IsReadOnly ? 1 : 0);
            result.put("Exists", Exists ? 1 : 0);
            result.put("DirectoryName", DirectoryName);
            result.put("Length", Length);
            Log.v(TAG, "result = " + result.toString());
        } catch (JSONException je) {
            je.printStackTrace();
            Log.e(TAG, "could not get file infomations. fileName:" + strFullPath);
            result = null;
        }

        return result;
    }
}
