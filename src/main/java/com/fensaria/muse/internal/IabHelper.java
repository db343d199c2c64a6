/*
 * Wraps the Play billing service for one-time in-app items. The constructor binds the service and
 * reports setup to its listener once the service connects. purchaseItem starts the buy flow on the
 * current activity and holds one listener until onActivityResult delivers the result, which is
 * stored in the PurchaseDatabase before the listener hears of it. checkPurchaseHistory later posts
 * every stored purchase to the game server and passes each verdict to
 * MuseInternal.onPurchaseVerified. consume spends a purchase on a worker thread and answers on the
 * UI thread.
 */
package com.fensaria.muse.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.fensaria.muse.Muse;
import com.fensaria.muse.command.CommandExecutor;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Play in-app billing (version 3): binds the billing service, runs the buy flow, consumes
 * purchases and keeps bought ones in a PurchaseDatabase until the game server confirms them.
 */
public class IabHelper {
    
    private static final String TAG = "IabHelper";
    
    /**
     * Billing API version sent with every service call; setup checks that the inapp type is
     * supported at this version.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Request code for the buy flow's activity result. onActivityResult ignores results with any
     * other code, so this value must not clash with the host activity's own request codes.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;
    
    // Google Play's response codes
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    /**
     * Also returned by the helper itself when binding fails or when the service is not connected.
     */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    
    // the helper's own codes
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    private static final int IABHELPER_USER_CANCELLED = -1005;
    
    public interface IabSetupListener {
        public void onComplete(int response);
    }
    
    public interface IabPurchaseListener {
        public void onComplete(int response, Purchase purchase);
    }
    
    /**
     * Called on the UI thread with the consume call's response code and the purchase that was
     * passed in.
     */
    public interface IabConsumeListener {
        public void onComplete(int response, Purchase purchase);
    }
    
    private Context context;
    private String packageName;
    /**
     * Null until the service connects, and null again after disconnection or destroy; purchaseItem
     * reports billing unavailable while it is null.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    private boolean bound;
    /**
     * Listener of the buy flow in progress. It is set just before the flow starts and cleared when
     * its result arrives or the flow fails to start.
     */
    private IabPurchaseListener purchaseListener;
    private PurchaseDatabase purchaseDatabase;
    
    public IabHelper(Context context, final IabSetupListener listener) {
        // The application context is kept, so the binding and the database do not hold the calling
        // activity.
        this.context = context.getApplicationContext();
        this.packageName = context.getPackageName();
        this.purchaseDatabase = new PurchaseDatabase(this.context);
        
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    // The setup listener receives the service's answer as it is; 0 means inapp
                    // billing is available at version 3.
                    response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                Log.v(TAG, "[setup] " + getResponseDesc(response));
                listener.onComplete(response);
            }
            
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later purchaseItem calls report billing unavailable until the service reconnects
                // and sets this field again.
                service = null;
            }
        };
        
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        bound = this.context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        if (!bound) {
            // When binding fails no connection callback ever arrives, so the listener hears of the
            // failure here, before the constructor returns.
            listener.onComplete(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
    }
    
    public void purchaseItem(String productId, IabPurchaseListener listener) {
        if (service == null) {
            listener.onComplete(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
            return;
        }
        
        try {
            // The empty last argument is the developer payload, so purchases carry none.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, packageName, productId, ITEM_TYPE_INAPP, "");
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                Log.e(TAG, "[purchaseItem] " + productId + " : " + getResponseDesc(response));
                listener.onComplete(response, null);
                return;
            }
            
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Set before the flow starts so that onActivityResult can find it; a second
            // purchaseItem before the result arrives replaces it.
            purchaseListener = listener;
            // The result returns to the current activity's onActivityResult, which has to pass it
            // on to this helper's onActivityResult.
            Muse.getCurrentActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                                                                 PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            listener.onComplete(IABHELPER_REMOTE_EXCEPTION, null);
        } catch (SendIntentException e) {
            // The flow never started, so no result will arrive to clear the stored listener.
            purchaseListener = null;
            listener.onComplete(IABHELPER_SEND_INTENT_FAILED, null);
        }
    }
    
    /**
     * Returns true when the result belongs to the buy flow, so the caller can tell which results
     * the helper has handled.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_REQUEST_CODE) {
            return false;
        }
        
        // The listener is taken and cleared before any branch, so each outcome reports to it once
        // and releases it.
        IabPurchaseListener listener = purchaseListener;
        purchaseListener = null;
        
        // A cancelled flow reports -1005 in place of the service's own code.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onComplete(IABHELPER_USER_CANCELLED, null);
            return true;
        }
        
        // A result without RESPONSE_CODE is treated as OK.
        int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onComplete(response, null);
            return true;
        }
        
        Purchase purchase;
        try {
            // Purchase parses the data JSON; malformed data ends in -1002 and nothing is stored.
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (JSONException e) {
            Log.e(TAG, "[onActivityResult] invalid purchase data");
            listener.onComplete(IABHELPER_BAD_RESPONSE, null);
            return true;
        }
        
        // kept until the game server confirms it
        synchronized (purchaseDatabase) {
            // The purchase is stored before the listener is told, so it stays on the device until
            // the server's verdict arrives. A repeated order id replaces the existing row.
            purchaseDatabase.insertForCheck(purchase);
        }
        listener.onComplete(BILLING_RESPONSE_RESULT_OK, purchase);
        return true;
    }
    
    public void consume(final Purchase purchase, final IabConsumeListener listener) {
        // consumePurchase is a blocking service call, so it runs on a new thread rather than the
        // caller's.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    response = service.consumePurchase(API_VERSION, packageName, purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                
                final int result = response;
                MuseInternal.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onComplete(result, purchase);
                    }
                });
            }
        }).start();
    }
    
    /**
     * Collects the stored purchases while holding the database lock, then posts them with the
     * session key and user id. When nothing is stored, no request is sent and no callback follows.
     */
    public void checkPurchaseHistory(String sessionKey, String userId) {
        JSONObject json = new JSONObject();
        try {
            JSONArray purchases = new JSONArray();
            synchronized (purchaseDatabase) {
                for (Purchase purchase : purchaseDatabase.getPurchasesForCheck()) {
                    JSONObject item = new JSONObject();
                    item.put("OrderId", purchase.getOrderId());
                    item.put("ProductId", purchase.getProductId());
                    item.put("PurchaseToken", purchase.getToken());
                    item.put("PurchaseData", purchase.getPurchaseData());
                    item.put("Signature", purchase.getSignature());
                    purchases.put(item);
                }
            }
            if (purchases.length() == 0) {
                return;
            }
            json.put("SessionKey", sessionKey);
            json.put("UserId", userId);
            json.put("Purchases", purchases);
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
        
        String url = CommandExecutor.makeUrl(false, "app", "Iab", "CheckPurchaseHistory");
        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("Accept-Language", MuseInternal.getInstance().getLocale());
        client.post(context, url, entity, "application/json", new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(Throwable e, String response) {
                String msg = "(" + e.getLocalizedMessage() + ") " + response;
                Log.e(TAG, "[checkPurchaseHistory] failed : " + msg);
                // A failed request leaves every stored purchase in place and only reports a
                // network error to the game.
                Muse.onNetworkError();
            }
            
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "[checkPurchaseHistory] success : " + response);
                try {
                    // The reply is read as {Purchases: [{OrderId, State}, ...]}, and each entry
                    // goes to onPurchaseVerified in order.
                    JSONArray purchases = new JSONObject(response).getJSONArray("Purchases");
                    for (int i = 0; i < purchases.length(); ++i) {
                        JSONObject item = purchases.getJSONObject(i);
                        MuseInternal.getInstance().onPurchaseVerified(item.getString("OrderId"), item.getInt("State"));
                    }
                } catch (JSONException e) {
                    // A malformed entry stops the loop, so the entries after it are not passed on,
                    // although those before it already were.
                    Log.e(TAG, "[checkPurchaseHistory] invalid response : " + response);
                }
            }
        });
    }
    
    public PurchaseDatabase getPurchaseDatabase() {
        return purchaseDatabase;
    }
    
    public void destroy(Context context) {
        // Unbinds only if the bind succeeded, and clears bound so that a second call does nothing.
        if (bound) {
            context.unbindService(serviceConnection);
            bound = false;
        }
        service = null;
    }
    
    /**
     * Maps a response code to "code:text" for logging; for example 7 gives "7:Item Already Owned",
     * and an unlisted 42 gives "42:Unknown response".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "0:OK";
            case 1: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case 3: return "3:Billing Unavailable";
            case 4: return "4:Item Unavailable";
            case 5: return "5:Developer Error";
            case 6: return "6:Error";
            case 7: return "7:Item Already Owned";
            case 8: return "8:Item Not Owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote exception during billing call";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad response from billing service";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Could not start the buy flow";
            case IABHELPER_USER_CANCELLED: return "-1005:User cancelled";
            default: return code + ":Unknown response";
        }
    }
}
