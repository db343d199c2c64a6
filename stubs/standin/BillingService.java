/*
 * Stand-in for Google Play's in-app billing service (version 3), not part of the SDK: an Android
 * service whose binder answers the calls IabHelper makes. It answers unpaid: its buy flow
 * (BuyActivity) ends as a user backing out, with no purchase; only a test's own call may supply
 * one. A purchase token can be consumed once.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.HashSet;
import java.util.Set;

public class BillingService extends Service {

  private final Set<String> consumedTokens = new HashSet<String>();

  private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
      return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
        String developerPayload) {
      Intent intent = new Intent(BillingService.this, BuyActivity.class);
      Bundle answer = new Bundle();
      answer.putInt("RESPONSE_CODE", 0);
      answer.putParcelable("BUY_INTENT",
          PendingIntent.getActivity(BillingService.this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
      return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
      // 8: item not owned
      return consumedTokens.add(purchaseToken) ? 0 : 8;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /** The buy screen: nothing is paid, so it ends as cancelled with no purchase data. */
  public static class BuyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setResult(RESULT_CANCELED);
      finish();
    }
  }
}
