/*
 * Parses a purchase's JSON once, keeping the order id, product id and token, plus the raw JSON and
 * signature so they can be sent on unchanged.
 */
package com.fensaria.muse.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play's buy flow returns it: the INAPP_PURCHASE_DATA JSON and its signature.
 */
public class Purchase {
    private String orderId;
    private String productId;
    private String token;
    private String purchaseData;
    private String signature;
    
    /**
     * Only malformed JSON throws. A missing field becomes an empty string through optString, so
     * orderId can be empty and is still used as the database key.
     */
    public Purchase(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        this.orderId = json.optString("orderId");
        this.productId = json.optString("productId");
        this.token = json.optString("purchaseToken");
        this.purchaseData = purchaseData;
        this.signature = signature;
    }
    
    public String getOrderId() {
        return orderId;
    }
    
    public String getProductId() {
        return productId;
    }
    
    public String getToken() {
        return token;
    }
    
    public String getPurchaseData() {
        return purchaseData;
    }
    
    public String getSignature() {
        return signature;
    }
}
