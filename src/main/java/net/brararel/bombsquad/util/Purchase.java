/*
 * Parses one purchase record from its JSON text. It keeps the raw text and the signature unchanged
 * beside the fields it extracts: order id, sku, token and developer payload.
 */
package net.brararel.bombsquad.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned in-app item, as the billing service reports it. */
public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mToken;
    private final String mDeveloperPayload;

    public Purchase(String originalJson, String signature) throws JSONException {
        JSONObject o = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        mSignature = signature;
        // optString returns an empty string, not null, for a missing key, so a record without an
        // orderId still builds. Only text that is not a JSON object throws.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mDeveloperPayload = o.optString("developerPayload");
    }

    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
    public String getOrderId() { return mOrderId; }
    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getDeveloperPayload() { return mDeveloperPayload; }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
