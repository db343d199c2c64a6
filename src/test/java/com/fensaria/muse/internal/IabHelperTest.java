/*
 * Drives purchases through MuseInternal.purchaseIabItem and Muse.onActivityResult against the
 * BillingService binder registered in setUp. It checks the results, the PurchaseDatabase rows kept
 * for checking, and the award listener. The bind target is registered before Harness.initialize so
 * it is in place when billing binds. buy returns the request code of the IntentSender it started,
 * so a test can return a result for exactly that request. Results are collected in order, and
 * result(n) idles until exactly n have arrived.
 */
package com.fensaria.muse.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Harness;
import com.fensaria.muse.Muse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.BillingService;
import standin.GameServer;

/** In-app purchase, as the page's muse://Iab runs it, and the purchase window's purchase history. */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    private Activity game;
    private PurchaseDatabase db;
    private final List<Object[]> results = new ArrayList<Object[]>();
    /**
     * An array so the award lambda can increment it.
     */
    private final int[] awards = { 0 };

    @Before
    public void setUp() {
        Harness.reset();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // the host's part: Google Play's billing service (stand-in) answers the bind
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // From now on, binding with this intent connects to BillingService's binder.
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(game, BillingService.class), Robolectric.setupService(BillingService.class).onBind(bind));
        Harness.initialize(game);
        Muse.setOnGetAwardListener(() -> awards[0]++);
        db = new PurchaseDatabase(game);
    }

    private int buy() {
        MuseInternal.getInstance().purchaseIabItem("gem100",
                (status, error, purchase) -> results.add(new Object[] { status, error, purchase }));
        return shadowOf(game).getLastIntentSenderRequest().requestCode;
    }

    private static Purchase purchase(String orderId, int state) throws Exception {
        // The token and signature are derived from the order id; for example, GPA.1 gives
        // tok-GPA.1 and sig-GPA.1.
        return new Purchase(new JSONObject().put("orderId", orderId).put("productId", "gem100")
                .put("purchaseToken", "tok-" + orderId).put("purchaseState", state).toString(), "sig-" + orderId);
    }

    private static Intent paid(Purchase p) {
        // The same extras a successful billing flow returns, with RESPONSE_CODE 0.
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", p.getPurchaseData())
                .putExtra("INAPP_DATA_SIGNATURE", p.getSignature());
    }

    private List<String> recorded() {
        List<String> ids = new ArrayList<String>();
        // The order ids of the rows still kept for the server check.
        for (Purchase p : db.getPurchasesForCheck()) {
            ids.add(p.getOrderId());
        }
        return ids;
    }

    private Object[] result(int n) {
        // Waits for exactly n results.
        Harness.idleUntil(() -> results.size() == n);
        return results.get(n - 1);
    }

    @Test
    public void boughtPurchaseIsConsumedReportedAndAwardedOnceVerified() throws Exception {
        Purchase bought = purchase("GPA.1", 0);
        // True means the request code belonged to the purchase flow.
        assertTrue(Muse.onActivityResult(game, buy(), Activity.RESULT_OK, paid(bought)));
        Object[] r = result(1);
        assertEquals(CancelableResult.success, r[0]);
        assertNull(r[1]);
        assertEquals("tok-GPA.1", ((Purchase) r[2]).getToken());
        // A successful purchase is kept for the server check until it is verified.
        assertEquals(Arrays.asList("GPA.1"), recorded());

        // the same token again: already consumed
        assertTrue(Muse.onActivityResult(game, buy(), Activity.RESULT_OK, paid(bought)));
        r = result(2);
        assertEquals(CancelableResult.error, r[0]);
        assertEquals("8:Item Not Owned", ((Error) r[1]).getMessage());

        // Verifying with state 1 awards once, and the row is removed asynchronously, hence the
        // idle.
        MuseInternal.getInstance().onPurchaseVerified("GPA.1", 1);
        assertEquals(1, awards[0]);
        Harness.idleUntil(() -> recorded().isEmpty());
    }

    @Test
    public void backingOutIsCancelAndServiceAnswersAreErrors() {
        int request = buy();
        // the stand-in's buy screen, unpaid: the user backs out
        Intent flow = shadowOf(game.getApplication()).getNextStartedActivity();
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(BillingService.BuyActivity.class, flow).setup().get());
        // A request code other than the purchase's is not claimed.
        assertFalse(Muse.onActivityResult(game, request + 1, Activity.RESULT_OK, null));
        // The buy screen's result for a back-out becomes cancel, with the message -1005:User
        // cancelled and no purchase.
        assertTrue(Muse.onActivityResult(game, request, screen.getResultCode(), screen.getResultIntent()));
        Object[] r = result(1);
        assertEquals(CancelableResult.cancel, r[0]);
        assertEquals("-1005:User cancelled", ((Error) r[1]).getMessage());
        assertNull(r[2]);

        // A nonzero RESPONSE_CODE becomes an error carrying the code and its message, and nothing
        // is recorded.
        assertTrue(Muse.onActivityResult(game, buy(), Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7)));
        r = result(2);
        assertEquals(CancelableResult.error, r[0]);
        assertEquals("7:Item Already Owned", ((Error) r[1]).getMessage());
        assertTrue(recorded().isEmpty());
    }

    @Test
    public void purchaseWindowSendsRecordedPurchasesAndDropsConfirmedOnes() throws Exception {
        // Two rows with purchase states 0 and 1. Opening the window fetches a fresh session key
        // and sends both rows along with that key.
        db.insertForCheck(purchase("GPA.2", 0));
        db.insertForCheck(purchase("GPA.3", 1));
        Muse.setSessionKeyUpdator(callback -> callback.onComplete("RD-new"));
        Muse.openPurchaseWindow();
        // Only GPA.3 remains afterwards, and one award has fired.
        Harness.idleUntil(() -> recorded().equals(Arrays.asList("GPA.3")));
        assertEquals(1, awards[0]);
        JSONObject sent = new JSONObject(GameServer.INSTANCE.last("/Iab.svc/CheckPurchaseHistory"));
        assertEquals("RD-new", sent.getString("SessionKey"));
        // Purchases are sent in row order, so GPA.3 is at index 1.
        assertEquals("sig-GPA.3", sent.getJSONArray("Purchases").getJSONObject(1).getString("Signature"));
    }
}
