/*
 * Robolectric tests of DDStoreGoogle against a PlayStoreBillingStandIn that is bound as the
 * device's billing service. startHost starts the plug-in and binds the billing object. setUpStore
 * gives the store a public key and a product list, as the engine does. Billing answers arrive on
 * background threads, so the tests advance with next, which runs engine frames, or with until,
 * which idles the main looper. m_seen is a cursor into NativeCalls.lines: each expected native
 * line is matched once and in order. Purchases are finished by answerPurchaseScreen, which feeds
 * the screen's result to the activity.
 */
package com.elritia.phoenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingStandIn;
import com.elritia.engine.NativeCalls;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class StoreTest
{
    /**
     * Both key pairs are made once per class. KEY's public half is given to the store; purchases
     * signed with OTHER_KEY must be refused.
     */
    private static final KeyPair KEY = rsaKeyPair();
    private static final KeyPair OTHER_KEY = rsaKeyPair();

    private Activity m_activity;
    private PlayStoreBillingStandIn m_billing;
    /**
     * Index of the first native line not yet consumed by next. startHost sets it past the lines
     * logged during start-up.
     */
    private int m_seen;

    // The plug-in started, with the billing stand-in as the device's billing service.
    private void startHost()
    {
        m_activity = TestHost.start();
        m_seen = NativeCalls.lines().size();
        m_billing = new PlayStoreBillingStandIn(m_activity);
        // Prices are in micros: 1990000 is 1.99 dollars, as the value assertion in the first test
        // shows.
        m_billing.addProduct("gems", "$1.99", "USD", 1990000);
        m_billing.addProduct("coins", "$0.99", "USD", 990000);
        m_billing.addProduct("bonus", "$4.99", "USD", 4990000);
        // The binding is registered only after TestHost.start, so the store's first attempt at
        // start-up finds no billing service. Later binds to bindIntent reach m_billing in this
        // process.
        shadowOf(m_activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                PlayStoreBillingStandIn.bindIntent(), new ComponentName(PlayStoreBillingStandIn.PACKAGE, "Billing"), m_billing);
    }

    // What the engine does: key (by JNI, as the private method is), then the product list.
    private DDStoreGoogle setUpStore(String... productIDs) throws Exception
    {
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        Method setPublicKey = DDStoreGoogle.class.getDeclaredMethod("setPublicKey", String.class);
        setPublicKey.setAccessible(true);
        setPublicKey.invoke(null, Base64.encodeToString(KEY.getPublic().getEncoded(), Base64.NO_WRAP));
        // Product indexes used by buy, consume and getProductPrice(int) follow the order of this
        // list.
        store.setupProducts(1, productIDs);
        return store;
    }

    private DDStoreGoogle startStore() throws Exception
    {
        startHost();
        DDStoreGoogle store = setUpStore("gems", "coins");
        until(store::isSetupComplete);
        return store;
    }

    // Runs engine frames until the next native line (after those already seen) with this prefix.
    private String next(String prefix)
    {
        // Up to 300 rounds of one frame plus a 10 ms sleep; after that the test fails and prints
        // the whole log.
        for (int i = 0; i < 300; i++) {
            TestHost.frames(1);
            List<String> lines = NativeCalls.lines();
            for (int j = m_seen; j < lines.size(); j++) {
                if (lines.get(j).startsWith(prefix)) {
                    // The cursor moves past the match and past every earlier line. Unmatched lines
                    // before the match are therefore skipped for good, so expected lines must be
                    // awaited in the order they are logged.
                    m_seen = j + 1;
                    return lines.get(j);
                }
            }
            sleep();
        }
        throw new AssertionError("no " + prefix + " in " + NativeCalls.lines());
    }

    private void assertNoNew(String prefix)
    {
        // Three frames give pending work a chance to log. The cursor is not moved, and only lines
        // logged within this short window are checked.
        TestHost.frames(3);
        List<String> lines = NativeCalls.lines();
        for (int j = m_seen; j < lines.size(); j++) {
            assertFalse(lines.get(j), lines.get(j).startsWith(prefix));
        }
    }

    // Billing work runs on background threads and answers on the UI thread.
    private static void until(BooleanSupplier condition)
    {
        // The condition is polled up to 300 times, with a main-looper idle and a 10 ms sleep
        // between polls; the final assertTrue fails if it is still false.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            TestHost.idle();
            sleep();
        }
        assertTrue(condition.getAsBoolean());
    }

    // The purchase screen's answer, delivered to the activity as the device does.
    private void answerPurchaseScreen()
    {
        // When paying, answering also records the purchase as owned, so getOwned finds it
        // afterwards.
        PlayStoreBillingStandIn.Answer answer = m_billing.answerPurchaseScreen();
        // Delivers the answer as the result of the purchase screen intent the store started for a
        // result.
        shadowOf(m_activity).receiveResult(m_billing.getPurchaseScreen(), answer.resultCode, answer.data);
    }

    /**
     * Builds the exact validation line. The price part "USD, 1990000" is fixed, so it fits only
     * gems. The JSON is Base64-encoded with DEFAULT flags, while the signature is used exactly as
     * it was stored.
     */
    private String validation(String sku, boolean restore) throws Exception
    {
        String[] owned = m_billing.getOwned(sku);
        JSONObject json = new JSONObject(owned[0]);
        return "DDStore.nativeValidatePurchase(null, " + sku + ", " + json.getString("orderId") + ", "
                + json.getString("developerPayload") + ", " + json.getString("purchaseToken") + ", USD, 1990000, "
                + Base64.encodeToString(owned[0].getBytes(), Base64.DEFAULT) + ", " + owned[1] + ", " + restore + ")";
    }

    @Test
    public void setUpEnablesIapAndGetsPricesAndOrphans() throws Exception
    {
        startHost();
        m_billing.payWith(KEY.getPrivate());
        m_billing.grant("bonus");
        // "GEMS" in upper case still yields the gems price at index 0, so IDs are matched
        // regardless of case.
        DDStoreGoogle store = setUpStore("GEMS", "coins");

        // nativeEnableIAP(true) is logged during set-up, before isSetupComplete turns true.
        assertEquals("DDStore.nativeEnableIAP(true)", next("DDStore.nativeEnableIAP"));
        until(store::isSetupComplete);
        assertEquals("$1.99", store.getProductPrice(0));
        assertEquals("USD", store.getProductPriceCurrencyName(0));
        assertEquals(1.99, store.getProductPriceCurrencyValue(0), 1e-9);
        assertEquals("$0.99", store.getProductPrice("coins"));
        // An arbitrary amount, 2.5, is formatted as "$2.50" in the products' currency.
        assertEquals("$2.50", store.getPrice(2.5));

        // Owned but not listed by the game: an orphan until adopted, price and all.
        assertNull(store.getProductPrice("bonus"));
        // bonus is owned but was not listed: adopting it returns true and brings in its price.
        // gems is already listed, so adopting it returns false.
        assertTrue(store.adoptProduct("BONUS"));
        assertEquals("$4.99", store.getProductPrice("bonus"));
        assertFalse(store.adoptProduct("gems"));
    }

    @Test
    public void purchaseIsValidatedOnlyWhenPaidAndSignedWithTheKey() throws Exception
    {
        DDStoreGoogle store = startStore();

        // While unpaid, the screen answers cancelled with response 1, which is reported for gems
        // and leaves nothing owned.
        store.buy(0);
        answerPurchaseScreen();
        assertEquals("DDStore.nativePurchaseError(gems, 1)", next("DDStore.nativePurchaseError"));
        assertNull(m_billing.getOwned("gems"));

        m_billing.payWith(KEY.getPrivate());
        store.buy(0);
        answerPurchaseScreen();
        assertEquals(validation("gems", false), next("DDStore.nativeValidatePurchase"));

        // Already owned (7): after the dialog's OK the owned purchase is validated again.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // gems is now owned, so getBuyIntent answers 7 and no purchase screen opens.
        store.buy(0);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(validation("gems", false), next("DDStore.nativeValidatePurchase"));

        // Signed with another key: refused, never validated.
        m_billing.payWith(OTHER_KEY.getPrivate());
        store.buy(1);
        answerPurchaseScreen();
        // The signature does not verify with KEY's public half, and the store reports -1003 for
        // coins.
        assertEquals("DDStore.nativePurchaseError(coins, -1003)", next("DDStore.nativePurchaseError"));
        assertNoNew("DDStore.nativeValidatePurchase");
    }

    @Test
    public void restoreRevalidatesOwnedPurchasesAndConsumeUsesThemUp() throws Exception
    {
        DDStoreGoogle store = startStore();
        m_billing.payWith(KEY.getPrivate());
        // grant throws unless a paying key is set, so payWith must come first.
        m_billing.grant("gems");

        store.restore();
        // The last argument, true, marks the validation as coming from restore.
        assertEquals(validation("gems", true), next("DDStore.nativeValidatePurchase"));

        store.consume(0);
        // Consuming index 0 (gems) removes the owned entry by its token; the wait covers the
        // background call.
        until(() -> m_billing.getOwned("gems") == null);
    }

    @Test
    public void unreachableStoreIsDisabledAndRetriedOnlyWhenReachable() throws Exception
    {
        startHost();
        // The cursor is already past this start-up line, so it is read with matching instead of
        // next.
        assertEquals(List.of("DDStore.nativeEnableIAP(false)"), NativeCalls.matching("DDStore.nativeEnableIAP"));

        setNetworkConnected(false);
        elapseRetryDelay();
        // With no active network the due retry is not attempted, so no new enable line appears.
        assertNoNew("DDStore.nativeEnableIAP");

        setNetworkConnected(true);
        elapseRetryDelay();
        // Once the network is reachable, the retry runs and reports to native again.
        assertEquals("DDStore.nativeEnableIAP(false)", next("DDStore.nativeEnableIAP"));

        // Billing unavailable (3): disabled, then set up again once the delay has passed.
        m_billing.setBillingResponse(3);
        setUpStore("gems");
        assertEquals("DDStore.nativeEnableIAP(false)", next("DDStore.nativeEnableIAP"));
        m_billing.setBillingResponse(0);
        // Billing is working again, but nothing changes before the retry delay has passed.
        assertNoNew("DDStore.nativeEnableIAP");
        elapseRetryDelay();
        assertEquals("DDStore.nativeEnableIAP(true)", next("DDStore.nativeEnableIAP"));

        // Unavailable once set up: disabled, and enabled again by the retry.
        DDStoreGoogle store = DDStoreGoogle.getInstance();
        until(store::isSetupComplete);
        m_billing.setBillingResponse(3);
        // restore's purchase query now answers 3, which disables the store after set-up.
        store.restore();
        assertEquals("DDStore.nativeEnableIAP(false)", next("DDStore.nativeEnableIAP"));
        m_billing.setBillingResponse(0);
        elapseRetryDelay();
        assertEquals("DDStore.nativeEnableIAP(true)", next("DDStore.nativeEnableIAP"));
        assertTrue(store.canPurchase());
    }

    // Checks the retry is due STORE_RETRY_DELAY (10 s) from now, then lets that time pass.
    private static void elapseRetryDelay() throws Exception
    {
        // m_retryTime is declared on DDStore, so the field is looked up there and read from the
        // DDStoreGoogle instance.
        Field retryTime = DDStore.class.getDeclaredField("m_retryTime");
        retryTime.setAccessible(true);
        long delay = retryTime.getLong(DDStoreGoogle.getInstance()) - System.currentTimeMillis();
        // The window (9000, 10000] allows up to one second to pass between scheduling the retry
        // and reading it.
        assertTrue("retry in " + delay, delay > 9000 && delay <= 10000);
        // One millisecond in the past makes the retry due at the next frame.
        retryTime.setLong(DDStoreGoogle.getInstance(), System.currentTimeMillis() - 1);
    }

    private void setNetworkConnected(boolean connected)
    {
        ConnectivityManager manager = m_activity.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network means no connection.
        shadowOf(manager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static KeyPair rsaKeyPair()
    {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            return generator.generateKeyPair();
        } catch (Exception ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void sleep()
    {
        try {
            Thread.sleep(10);
        } catch (InterruptedException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
