/*
 * Keeps bought purchases in a one-table SQLite store until the game server's verdict, so they
 * outlast app restarts. IabHelper inserts a row after each completed buy flow and reads every row
 * to send for checking, holding a lock on this object while it does so. deleteForCheck removes one
 * row by order id.
 */
package com.fensaria.muse.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Purchases bought but not yet confirmed by the game server, kept by order id.
 */
public class PurchaseDatabase extends SQLiteOpenHelper {
    
    private static final String TAG = "PurchaseDatabase";
    private static final String DATABASE_NAME = "muse_purchase.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "purchase_check";
    
    public PurchaseDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // order_id is the primary key, so each order is kept at most once.
        db.execSQL("CREATE TABLE " + TABLE + " (order_id TEXT PRIMARY KEY, purchase_data TEXT, signature TEXT)");
    }
    
    /**
     * With DATABASE_VERSION fixed at 1, SQLiteOpenHelper never calls this.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public void insertForCheck(Purchase purchase) {
        ContentValues values = new ContentValues();
        values.put("order_id", purchase.getOrderId());
        values.put("purchase_data", purchase.getPurchaseData());
        values.put("signature", purchase.getSignature());
        // CONFLICT_REPLACE overwrites the row with the same order id, so recording the same
        // purchase again updates it instead of failing.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    
    public List<Purchase> getPurchasesForCheck() {
        List<Purchase> purchases = new ArrayList<Purchase>();
        // Only the JSON and the signature are read; rebuilding each Purchase re-derives its order
        // id, product id and token.
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "purchase_data", "signature" },
                                                    null, null, null, null, null);
        while (cursor.moveToNext()) {
            try {
                purchases.add(new Purchase(cursor.getString(0), cursor.getString(1)));
            } catch (JSONException e) {
                // A row whose JSON does not parse is logged and skipped, but it stays in the
                // table.
                Log.e(TAG, "[getPurchasesForCheck] invalid purchase data : " + cursor.getString(0));
            }
        }
        cursor.close();
        return purchases;
    }
    
    public void deleteForCheck(String orderId) {
        getWritableDatabase().delete(TABLE, "order_id = ?", new String[] { orderId });
    }
}
