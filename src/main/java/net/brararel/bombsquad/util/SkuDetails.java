/*
 * Reads a store listing's productId and price from JSON text. Missing keys become empty strings,
 * and text that is not a JSON object throws JSONException.
 */
package net.brararel.bombsquad.util;

import org.json.JSONException;
import org.json.JSONObject;

/** Store listing of an item: id and display price. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() { return mSku; }
    public String getPrice() { return mPrice; }
}
