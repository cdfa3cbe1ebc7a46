// Plain stand-in for the store's billing service: unpaid (nothing priced or owned) until
// a test calls setPrice()/own(). No key, signs nothing, never completes a payment.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class InAppBillingService extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> prices = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orders;

    public InAppBillingService(Context context) {
        this.context = context;
    }

    public synchronized void setPrice(String sku, String price) {
        prices.put(sku, price);
    }

    public synchronized void own(String sku, String developerPayload) {
        owned.put(sku, json("orderId", "order-" + ++orders, "productId", sku,
                "purchaseToken", UUID.randomUUID().toString(), "developerPayload", developerPayload));
    }

    @Override
    public int isBillingSupported(int api, String pkg, String type) {
        // Ignores the API version, which the Play Store checks, answering 3 for versions it does
        // not support.
        return "inapp".equals(type) ? 0 : 3;
    }

    /**
     * Ignores type, so "subs" queries read the same prices as "inapp" ones, which the Play Store
     * keeps apart.
     */
    @Override
    public synchronized Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
        List<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
        if (ids == null) return result(5);
        ArrayList<String> details = new ArrayList<>();
        for (String sku : ids) {
            if (prices.containsKey(sku)) details.add(json("productId", sku, "price", prices.get(sku)).toString());
        }
        Bundle b = result(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
        if (owned.containsKey(sku)) return result(7);
        if (!prices.containsKey(sku)) return result(4);
        Bundle b = result(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, sku.hashCode(),
                new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku),
                PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    /**
     * Ignores type and the continuation token and never sets INAPP_CONTINUATION_TOKEN; the Play
     * Store pages long lists through that token.
     */
    @Override
    public synchronized Bundle getPurchases(int api, String pkg, String type, String token) {
        Bundle b = result(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        ArrayList<String> data = new ArrayList<>();
        for (JSONObject o : owned.values()) data.add(o.toString());
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        // Unsigned: the app's signature check rejects these.
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(data.size(), "")));
        return b;
    }

    @Override
    public synchronized int consumePurchase(int api, String pkg, String purchaseToken) {
        return owned.values().removeIf(o -> o.optString("purchaseToken").equals(purchaseToken)) ? 0 : 8;
    }

    private static Bundle result(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static JSONObject json(String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) m.put(kv[i], kv[i + 1]);
        }
        return new JSONObject(m);
    }
}
