/*
 * Exercises in-app billing against a billing service registered with Robolectric. It covers price
 * queries at setup and their repeat, purchases with and without a bound service, and how buy
 * results are handled. Tests that need the store call billing() right after launch() and before
 * any tick, then setUp() ticks two seconds and waits for the first inventory. Outcomes are read
 * from engine commands, the app's log, and the buys list of products and payloads the service was
 * asked to sell.
 */
package net.brararel.bombsquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    /**
     * Filled only by the subclass in billing(), so a purchase the app refuses on its own never
     * adds an entry.
     */
    final List<String> buys = new ArrayList<>(); // sku + payload of each getBuyIntent

    /** Hands the billing stand-in in for the store's bind intent; the first tick binds it. */
    InAppBillingService billing() {
        InAppBillingService s = new InAppBillingService(RuntimeEnvironment.getApplication()) {
            @Override
            public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
                buys.add(sku + " " + payload);
                return super.getBuyIntent(api, pkg, sku, type, payload);
            }
        };
        // Registers s as the binder Robolectric returns when the app binds with exactly this
        // action and package.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "Billing"), s);
        return s;
    }

    /** The product that the store is asked to sell by the last buy intent. */
    static String selling(BombSquad a) {
        // The service's buy intent is a PendingIntent for an activity. Sending it starts that
        // activity, whose sku extra names the product.
        shadowOf(a).getLastIntentSenderRequest().send();
        return shadowOf(a).getNextStartedActivity().getStringExtra("sku");
    }

    /** Ticks through setup and the first inventory query. */
    static void setUp() throws Exception {
        App.seconds(2);
        // mInventory turns non-null once the first inventory query has answered, so prices have
        // been reported by the time this returns.
        App.waitFor(() -> App.ctx().mInventory != null);
    }

    @Test
    public void setupQueriesPricesLeavesUnsignedOwnedItemsOutAndRepeats() throws Exception {
        App.launch();
        InAppBillingService s = billing();
        s.setPrice("tickets1", "$0.99");
        s.setPrice("pro", "$4.99");
        // The service returns owned items with empty signatures, so pro must not show up below as
        // a PURCHASE_TRANSACTION.
        s.own("pro", "1-p1");
        setUp();
        assertTrue(App.engine().contains("miscCommand3[PRODUCT_PRICE, tickets1, $0.99]"));
        assertTrue(App.engine().contains("miscCommand3[PRODUCT_PRICE, pro, $4.99]"));
        // Exactly two, because the service gives details only for products that have a price.
        assertEquals(2, App.count("miscCommand3[PRODUCT_PRICE"));
        assertFalse(App.called("miscCommandArray[PURCHASE_TRANSACTION"));
        App.seconds(600); // the query ran on the 2nd tick: 10 minutes later, not yet
        // Waits until no billing call is in flight, so a repeat that had started would already
        // have reported.
        App.waitFor(() -> !App.ctx().mIABAsyncInProgress);
        assertEquals(2, App.count("miscCommand3[PRODUCT_PRICE"));
        // One more second passes the ten-minute mark. The repeated query reports both prices
        // again, taking the count from 2 to 4.
        App.seconds(1);
        App.waitFor(() -> App.count("miscCommand3[PRODUCT_PRICE") == 4);
        assertEquals(4, App.count("miscCommand3[PRODUCT_PRICE"));
        assertFalse(App.called("miscCommandArray[PURCHASE_TRANSACTION"));
    }

    @Test
    public void withoutBillingServicePurchasesEndInErrorMessage() throws Exception {
        App.launch();
        App.ctx().purchase("pro"); // before the first tick: no helper yet
        assertEquals(1, App.count("miscCommand[ERROR_MESSAGE]"));
        App.seconds(2);
        // No service was registered, so setup fails within the first ticks. A purchase after that
        // still ends in the error message, making the second one.
        assertTrue(App.logged("Problem setting up in-app billing"));
        App.ctx().purchase("pro");
        assertEquals(2, App.count("miscCommand[ERROR_MESSAGE]"));
    }

    @Test
    public void buyingSendsPayloadAndUnsignedResultRefreshesNothing() throws Exception {
        BombSquad a = App.launch();
        billing().setPrice("tickets2", "$1.99");
        Games.account = new Player("p1", "Ann");
        App.ctx().signIn();
        App.waitFor(() -> "p1".equals(App.ctx().mMyID));
        setUp();
        // Robolectric's clock does not move between here and purchase(), so the payload is this
        // uptime, a dash and the player id. An uptime of 5000 gives 5000-p1.
        long up = SystemClock.uptimeMillis();
        App.ctx().purchase("tickets2");
        assertEquals(List.of("tickets2 " + up + "-p1"), buys);
        assertEquals(10104, shadowOf(a).getLastIntentSenderRequest().requestCode);
        long prices = App.count("miscCommand3[PRODUCT_PRICE");
        // With this signature the app logs response -1003, and, as the last check shows, it starts
        // no new price query.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "AAAA")
                .putExtra("INAPP_PURCHASE_DATA", "{\"orderId\":\"o1\",\"productId\":\"tickets2\","
                        + "\"purchaseToken\":\"t1\",\"developerPayload\":\"" + up + "-p1\"}");
        shadowOf(a).callOnActivityResult(10104, Activity.RESULT_OK, paid);
        assertTrue(App.logged("response: -1003"));
        App.seconds(2);
        App.waitFor(() -> !App.ctx().mIABAsyncInProgress);
        // Unchanged count: in the two seconds after the rejected purchase, no fresh inventory
        // query reported prices.
        assertEquals(prices, App.count("miscCommand3[PRODUCT_PRICE"));
    }

    @Test
    public void purchaseBranches() throws Exception {
        BombSquad a = App.launch();
        InAppBillingService s = billing();
        s.setPrice("tickets2", "$1.99");
        s.setPrice("tickets1", "$0.99");
        s.own("pro", "1-local");
        setUp();
        App.ctx().purchase("tickets2");
        assertEquals("tickets2", selling(a));
        App.ctx().purchase("tickets1"); // a billing call is under way
        assertEquals(1, App.count("miscCommand[IN_PROGRESS_MESSAGE]"));
        int calls = App.engine().size();
        // A cancelled buy adds no engine command and logs no purchase error. It still ends the
        // billing call, so the next purchase goes through.
        shadowOf(a).callOnActivityResult(10104, Activity.RESULT_CANCELED, new Intent());
        assertEquals(calls, App.engine().size());
        assertFalse(App.logged("Error purchasing"));
        App.ctx().purchase("tickets1");
        assertEquals("tickets1", selling(a));
        shadowOf(a).callOnActivityResult(10104, Activity.RESULT_CANCELED, new Intent());
        App.ctx().purchase("pro"); // owned: the service answers 7
        assertTrue(App.called("miscCommand[PURCHASE_ALREADY_IN_PROGRESS_ERROR]"));
        // gems is refused before the store is asked, so buys holds three entries: tickets2,
        // tickets1 and pro. The tickets1 refused while busy never reached the store either.
        App.ctx().purchase("gems");
        assertTrue(App.logged("Invalid purchase str: 'gems'"));
        assertEquals(3, buys.size());
        assertFalse(App.ctx().mIABAsyncInProgress);
    }
}
