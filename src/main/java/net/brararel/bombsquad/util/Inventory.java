/*
 * Holds owned purchases and store listings in two maps keyed by sku. Adding an item whose sku is
 * already present replaces it, and looking up an unknown sku returns null.
 */
package net.brararel.bombsquad.util;

import java.util.HashMap;
import java.util.Map;

/** Owned items and store listings, by sku. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();
    private final Map<String, Purchase> mPurchases = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) { return mSkuDetails.get(sku); }
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }

    public void addSkuDetails(SkuDetails d) { mSkuDetails.put(d.getSku(), d); }
    public void addPurchase(Purchase p) { mPurchases.put(p.getSku(), p); }
}
