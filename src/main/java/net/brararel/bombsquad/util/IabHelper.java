/*
 * Wraps the store's in-app billing service for "inapp" items. startSetup binds to the service and
 * checks that billing is supported; purchases, inventory queries and consumes then go through the
 * bound mService. A purchase runs through an activity: launchPurchaseFlow opens the store's buy
 * screen and keeps one pending listener, and the activity must pass its result to
 * handleActivityResult, which parses the result and checks its signature. Inventory queries and
 * consumes each run on their own thread. Their results reach the listener on the main thread,
 * unless dispose has run in the meantime.
 */
package net.brararel.bombsquad.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/** Talks to the store's in-app billing service (API 3, "inapp" items only). */
public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final String INAPP = "inapp";
    // Service codes are >= 0 (3 = billing unavailable); this helper's own are negative.
    static final int UNAVAILABLE = 3;
    /**
     * The negative codes come from this class for failures the service cannot report itself, such
     * as a thrown RemoteException (REMOTE) or a signature that does not verify (VERIFY_FAILED).
     */
    static final int REMOTE = -1001;
    static final int BAD_RESPONSE = -1002;
    static final int VERIFY_FAILED = -1003;
    static final int SEND_FAILED = -1004;
    static final int CANCELLED = -1005;
    static final int UNKNOWN_RESPONSE = -1006;
    static final int MISSING_DATA = -1008;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult r, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult r, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult r);
    }

    /**
     * Holds the application context, so the helper never keeps an activity alive. It is null only
     * when the constructor was given null, and then startSetup reports unavailable at once.
     */
    public Context mContext;
    /**
     * Volatile because the connection callback writes it on the main thread while the query and
     * consume threads read it. Each method copies it to a local once, so a disconnect partway
     * through cannot null it under them.
     */
    public volatile IInAppBillingService mService;

    private final String mPublicKey;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private ServiceConnection mConnection;
    private boolean mBound;
    private volatile boolean mDisposed;
    /**
     * Together with mPurchaseListener, this is the single pending purchase. It is set only when
     * the buy screen starts, and cleared when its result is handled, when a launch fails, or by
     * dispose. A second launch replaces the first one's listener.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx == null ? null : ctx.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        final IabResult unavailable = new IabResult(UNAVAILABLE, "Billing unavailable.");
        // Without a context nothing can be bound, so the listener hears of the failure before
        // startSetup returns.
        if (mContext == null) {
            listener.onIabSetupFinished(unavailable);
            return;
        }
        mConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, so the setup listener never
                // fires and mService stays null.
                if (mDisposed) return;
                IInAppBillingService s = IInAppBillingService.Stub.asInterface(binder);
                mService = s;
                boolean ok = false;
                try {
                    // Setup succeeds only if a binder came back and the service answers 0 for API
                    // 3 "inapp" support. A RemoteException leaves ok false, so it reads as
                    // unavailable rather than REMOTE.
                    ok = s != null && s.isBillingSupported(3, mContext.getPackageName(), INAPP) == 0;
                } catch (RemoteException ignored) {
                }
                listener.onIabSetupFinished(ok ? new IabResult(0, "Setup successful.") : unavailable);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later calls find no service and report UNAVAILABLE until
                // onServiceConnected sets it again.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        try {
            mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Bind failed: " + e);
        }
        // A bind that returns false or throws is reported here; a successful bind is reported
        // later, from onServiceConnected.
        if (!mBound) listener.onIabSetupFinished(unavailable);
    }

    public void dispose() {
        // Set first, so that results already queued through post, and any late connection, are
        // dropped.
        mDisposed = true;
        if (mBound) {
            try {
                mContext.unbindService(mConnection);
            } catch (IllegalArgumentException ignored) {
                // already unbound
            }
        }
        mBound = false;
        mConnection = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String payload) {
        IInAppBillingService s = mService;
        int code = UNAVAILABLE;
        try {
            Bundle b = s == null ? null : s.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, payload);
            // A null bundle from the service gives BAD_RESPONSE in responseCode, so a code of 0
            // implies b is non-null before b.get runs.
            code = s == null ? UNAVAILABLE : responseCode(b);
            Object pi = code == 0 ? b.get("BUY_INTENT") : null;
            if (pi instanceof PendingIntent) {
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // On success the listener is kept for handleActivityResult and nothing is reported
                // now.
                act.startIntentSenderForResult(((PendingIntent) pi).getIntentSender(),
                        requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // The service answered OK but no PendingIntent was found under BUY_INTENT, so the
            // launch still fails, as BAD_RESPONSE.
            if (code == 0) code = BAD_RESPONSE;
        } catch (RemoteException e) {
            code = REMOTE;
        } catch (IntentSender.SendIntentException e) {
            code = SEND_FAILED;
        }
        // Each failed launch clears the pending listener and reports synchronously with a null
        // purchase. This includes a SendIntentException thrown after the listener was stored.
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(code, "Unable to buy " + sku), null);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        OnIabPurchaseFinishedListener l = mPurchaseListener;
        // Returns false when the result is not ours or nothing is pending, so the caller can route
        // it elsewhere.
        if (l == null || requestCode != mRequestCode) return false;
        // Cleared before the callback, so each purchase is reported once even if the listener
        // starts another purchase.
        mPurchaseListener = null;

        int code = BAD_RESPONSE; // also when data is null
        Purchase p = null;
        // Cancel wins whatever the data holds. RESULT_OK with null data, or with data that has no
        // extras, ends as BAD_RESPONSE. Any other result code that comes with data ends as
        // UNKNOWN_RESPONSE.
        if (resultCode == Activity.RESULT_CANCELED) {
            code = CANCELLED;
        } else if (data != null && resultCode == Activity.RESULT_OK) {
            code = responseCode(data.getExtras());
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String sig = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (code == 0 && (json == null || sig == null)) {
                code = MISSING_DATA;
            } else if (code == 0) {
                try {
                    p = new Purchase(json, sig);
                    // The purchase is parsed before the signature is checked, so a VERIFY_FAILED
                    // result still carries it. Success is told by the code, not by a non-null
                    // purchase.
                    if (!verify(mPublicKey, json, sig)) code = VERIFY_FAILED;
                } catch (JSONException e) {
                    code = BAD_RESPONSE;
                }
            }
        } else if (data != null) {
            code = UNKNOWN_RESPONSE;
        }
        l.onIabPurchaseFinished(new IabResult(code, code == 0 ? "Success" : "Purchase failed"), p);
        return true;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        // mService is read on the calling thread. Each call starts a new thread, so concurrent
        // queries may finish in any order.
        final IInAppBillingService s = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inv = new Inventory();
                int code;
                try {
                    code = s == null ? UNAVAILABLE : queryInventory(s, inv, querySkuDetails, moreSkus);
                } catch (RemoteException e) {
                    code = REMOTE;
                } catch (JSONException e) {
                    code = BAD_RESPONSE;
                }
                final IabResult r = new IabResult(code, code == 0 ? "Inventory refreshed" : "Inventory failed");
                post(new Runnable() {
                    @Override
                    public void run() {
                        // The inventory is passed on only on success. After a failure it may hold
                        // some purchases already, so null is passed instead.
                        listener.onQueryInventoryFinished(r, r.isSuccess() ? inv : null);
                    }
                });
            }
        }, "IabHelper-query").start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final IInAppBillingService s = mService;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                try {
                    // The service's consume response becomes the code unchanged. purchase must be
                    // non-null, because its sku is read below in every case.
                    code = s == null ? UNAVAILABLE
                            : s.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    code = REMOTE;
                }
                final IabResult r = new IabResult(code, (code == 0 ? "Consumed " : "Consume failed: ") + purchase.getSku());
                post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, r);
                    }
                });
            }
        }, "IabHelper-consume").start();
    }

    // Owned items (verified ones only), then prices; returns a result code.
    private int queryInventory(IInAppBillingService s, Inventory inv, boolean details, List<String> skus)
            throws RemoteException, JSONException {
        String pkg = mContext.getPackageName();
        Bundle b = s.getPurchases(3, pkg, INAPP, null);
        int code = responseCode(b);
        if (code != 0) return code;
        ArrayList<String> items = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> data = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> sigs = b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The three lists must all be present and parallel. For example, two items, two data
        // entries and one signature give BAD_RESPONSE before any purchase is added.
        if (items == null || data == null || sigs == null
                || items.size() != data.size() || sigs.size() != data.size()) {
            return BAD_RESPONSE;
        }
        for (int i = 0; i < data.size(); i++) {
            // An entry that fails verification is logged by sku and left out, the rest are kept,
            // and the query still succeeds. A verified entry that is not valid JSON makes the
            // whole query BAD_RESPONSE.
            if (verify(mPublicKey, data.get(i), sigs.get(i))) {
                inv.addPurchase(new Purchase(data.get(i), sigs.get(i)));
            } else {
                Log.w(TAG, "Unverified purchase left out: " + items.get(i));
            }
        }
        // Without details, success covers purchases only and the sku list is not used.
        if (!details) return 0;
        Bundle q = new Bundle();
        // Bundle needs an ArrayList, hence the fresh copy. A null sku list asks for the details of
        // no items.
        q.putStringArrayList("ITEM_ID_LIST", skus == null ? new ArrayList<>() : new ArrayList<>(skus));
        b = s.getSkuDetails(3, pkg, INAPP, q);
        code = responseCode(b);
        if (code != 0) return code;
        ArrayList<String> list = b.getStringArrayList("DETAILS_LIST");
        if (list == null) return BAD_RESPONSE;
        // Inventory keys listings by productId, so duplicates overwrite one another.
        for (String json : list) inv.addSkuDetails(new SkuDetails(json));
        return 0;
    }

    // A missing RESPONSE_CODE means OK; it may come as an int or a long.
    private static int responseCode(Bundle b) {
        // A null bundle gets a non-numeric value, so it ends as BAD_RESPONSE rather than the 0
        // that a missing key gives. For example, a Long 3 gives 3, while a String "0" gives
        // BAD_RESPONSE.
        Object o = b == null ? "" : b.get("RESPONSE_CODE");
        if (o == null) return 0;
        return o instanceof Number ? ((Number) o).intValue() : BAD_RESPONSE;
    }

    // Results reach listeners on the main thread, and not at all once disposed.
    private void post(final Runnable r) {
        mMain.post(new Runnable() {
            @Override
            public void run() {
                // The disposed check runs on the main thread when the task executes, so a result
                // computed before dispose but delivered after it is dropped.
                if (!mDisposed) r.run();
            }
        });
    }

    // SHA1withRSA over the purchase JSON, X.509 RSA key; any error means not verified.
    static boolean verify(String base64PublicKey, String data, String signature) {
        // Null data, or a null or empty signature, fails before the key is touched.
        if (data == null || TextUtils.isEmpty(signature)) return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            // The key and the signature are both standard Base64. A decoding error, a malformed
            // key or an unsupported algorithm lands in the catch and returns false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Signature not verified: " + e);
            return false;
        }
    }
}
