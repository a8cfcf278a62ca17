/*
 * Connects the shared DDStore purchase logic to Google Play in-app billing through an IabHelper:
 * it sets the helper up with a public key, fetches prices, launches purchases, restores owned
 * items and consumes them. Each billing call is wrapped in a Runnable and passed through
 * addToAsyncQueue, so only one helper operation runs at a time on the UI thread, and the result
 * listeners call doAsyncQueue to start the next one. Purchases that succeed or are restored go to
 * doValidatePurchase and are kept in m_transientPurchases by product index until consume is called
 * for that index. Listener results also set or clear STORE_UNREACHABLE through
 * checkResultForUnreachable.
 */
package com.elritia.phoenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Base64;
import android.util.SparseArray;

import com.elritia.phoenix.util.IabHelper;
import com.elritia.phoenix.util.IabResult;
import com.elritia.phoenix.util.Inventory;
import com.elritia.phoenix.util.Purchase;
import com.elritia.phoenix.util.SkuDetails;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * convertProductID lowercases each SKU before it is compared with m_productID, so product IDs held
 * in m_products must already be lowercase to be matched by the price query.
 */
public class DDStoreGoogle extends DDStore
{
    // Subclass overrides.
    protected String convertProductID(String productID) { return productID.toLowerCase(); }

    // Instance creation and access.
    public static DDStoreGoogle createInstance()
    {
        // Each call replaces any earlier instance and then runs the inherited setup; getInstance
        // returns null until this has run once.
        s_instance = new DDStoreGoogle();
        s_instance.setup();
        return s_instance;
    }

    public static DDStoreGoogle getInstance() { return s_instance; }

    private static DDStoreGoogle s_instance = null;

    // Misc constants.
    private static final int IAB_FLOW_REQUEST_CODE = 100001;

    // Google IAB.
    private String m_publicKey = null;
    /**
     * Created on the first setupIAB call that has a key; while it is null, buy and consume only
     * call retrySetup, and restore and queryAllProducts return at once.
     */
    private IabHelper m_iabHelper = null;

    // Pending purchase.
    private String m_pendingProductID = null;
    /**
     * Together with m_pendingProductID this describes the one purchase in flight; the payload is
     * cleared whenever the purchase listener finishes, while the product ID may be kept for the
     * already-owned path.
     */
    private String m_pendingPayload = null;

    // Transient purchases.
    private SparseArray<Purchase> m_transientPurchases = null;

    // Async helpers.
    private ConcurrentLinkedQueue<Runnable> m_asyncQueue = new ConcurrentLinkedQueue<Runnable>();
    /**
     * True from the moment a Runnable is started until doAsyncQueue finds the queue empty.
     */
    private boolean m_asyncActive = false;

    protected DDStoreGoogle()
    {
    }

    public void buy(int productIndex)
    {
        logMsg("DDStoreGoogle.buy(" + productIndex + ")");

        // Both guards start another setup attempt and drop this request, so the caller has to call
        // buy again once the store is ready.
        if (!canPurchase()) {
            retrySetup();
            return;
        }

        if (m_iabHelper == null) {
            retrySetup();
            return;
        }

        final String productID = getProductID(productIndex);

        final Activity activity = DCCore.getInstance().getActivity();
        // The pending fields are set inside the Runnable rather than here, so they belong to the
        // purchase actually launched even if earlier queued work delays it.
        addToAsyncQueue(new Runnable() {
            public void run()
            {
                m_pendingProductID = productID;
                // A fresh random payload per purchase; the purchase listener compares the returned
                // developer payload with it.
                m_pendingPayload = generatePayload();
                m_iabHelper.launchPurchaseFlow(activity, productID, IAB_FLOW_REQUEST_CODE, m_purchaseFinishedListener, m_pendingPayload);
            }
        });
    }

    public void consume(int productIndex)
    {
        logMsg("DDStoreGoogle.consume(" + productIndex + ")");


        if (!canPurchase()) {
            retrySetup();
            return;
        }

        if (m_iabHelper == null) {
            retrySetup();
            return;
        }

        // Fetch transient purchase.
        final Purchase transientPurchase = m_transientPurchases.get(productIndex);

        // Only a purchase recorded by validatePurchase can be consumed; with no entry for this
        // index the call does nothing.
        if (transientPurchase != null) {
            logMsg("Consuming transient purchase... (" + transientPurchase + ")");

            // Removed before queueing, so a second consume call for the same index finds nothing
            // and does not start a second consumption.
            m_transientPurchases.remove(productIndex);

            addToAsyncQueue(new Runnable() {
                public void run() {
                    m_iabHelper.consumeAsync(transientPurchase, m_consumeFinishedListener);
                }
            });
        }
    }

    public void activityResult(int requestCode, int resultCode, Intent data)
    {
        logMsg("DDStoreGoogle.activityResult(" + requestCode + ", " + resultCode + ", " + data + ")");

        if (m_iabHelper != null) {
            // Results are forwarded whatever their request code; the helper was given
            // IAB_FLOW_REQUEST_CODE at launch to recognise the result of its purchase flow.
            m_iabHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    // Purchase flow helpers.
    protected void setupIAB()
    {
        logMsg("DDStoreGoogle.setupIAB()");

        String publicKey = getPublicKey();

        // No key: mark IAB as unreachable.
        if (publicKey == null) {
            // Without a public key, setup cannot start.
            applyStateFlag(STORE_UNREACHABLE);
            return;
        }

        final DCCore core = DCCore.getInstance();

        if (m_iabHelper == null) {
            // Built only once; later calls reuse this helper and just start setup again.
            m_iabHelper = new IabHelper(core.getActivity(), publicKey);
            m_iabHelper.enableDebugLogging(false);
        }

        // startSetup returns before setup completes; the outcome arrives later as
        // STORE_IAB_INITIALISED or STORE_UNREACHABLE.
        m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                logMsg("onIabSetupFinished(success=" + result.isSuccess() + ")");

                if (result.isSuccess()) {
                    applyStateFlag(STORE_IAB_INITIALISED);
                } else {
                    applyStateFlag(STORE_UNREACHABLE);
                }
            }
        });

        // Recreated on every setup, so transient purchases recorded before a retry are dropped.
        m_transientPurchases = new SparseArray<Purchase>();
    }

    protected void restore()
    {
        logMsg("DDStoreGoogle.restore()");

        if (m_iabHelper == null) {
            return;
        }

        addToAsyncQueue(new Runnable() {
            public void run()
            {
                try {
                    // No SKU list is passed, so the listener works from the purchases the account
                    // already owns.
                    m_iabHelper.queryInventoryAsync(m_restoreInventoryListener);
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        });
    }

    protected void queryAllProducts()
    {
        if (m_iabHelper == null) {
            return;
        }

        logMsg("DDStoreGoogle.queryAllProducts()");

        final List<String> productList = new ArrayList<String>();

        // Product IDs are sent exactly as stored in m_products.
        for (Product product : m_products) {
            productList.add(product.m_productID);
        }

        addToAsyncQueue(new Runnable() {
            public void run()
            {
                try {
                    // The true argument asks for SKU details as well, which the listener needs for
                    // prices and currency.
                    m_iabHelper.queryInventoryAsync(true, productList, m_queryAllInventoryListener);
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        });
    }

    //{ Listeners

    // Called when the product inventory query finishes.
    IabHelper.QueryInventoryFinishedListener m_queryAllInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logMsg("DDStoreGoogle.m_queryAllInventoryListener.onQueryInventoryFinished(result=" + result.isSuccess() + ", " + inventory + ")");

            // Runs before the failure check so the unreachable flag is updated for every result,
            // failed or not.
            checkResultForUnreachable(result);

            // Each early exit still calls doAsyncQueue; otherwise m_asyncActive would stay true
            // and later queued work would never start.
            if (result.isFailure()) {
                // Continue.

                doAsyncQueue();
                return;
            }

            if (inventory == null) {
                doAsyncQueue();
                return;
            }

            if (m_products == null || m_products.size() == 0) {
                doAsyncQueue();
                return;
            }

            for (String sku : inventory.getSkus()) {
                SkuDetails skuDetails = inventory.getSkuDetails(sku);
                boolean found = false;

                // Find pre-existing product.
                for (int i = 0; i < m_products.size(); ++i) {
                    Product product = m_products.get(i);

                    // For example a returned SKU "Gems_100" becomes "gems_100" and matches a
                    // product whose m_productID is "gems_100"; the first match wins and the inner
                    // loop stops.
                    if (!convertProductID(sku).equals(product.m_productID)) {
                        continue;
                    }

                    // Got it.
                    product.m_price = skuDetails.getPrice();
                    product.m_currencyCode = skuDetails.getCurrencyCode();
                    product.m_currencyMicros = skuDetails.getCurrencyMicros();

                    logMsg("[" + i + "] " + sku + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");

                    // Done.
                    found = true;
                    break;
                }

                // SKUs with no matching product are kept in m_orphanedProducts with their
                // converted ID and prices rather than being discarded.
                if (!found) {
                    // Couldn't find it as a pre-existing product.
                    // Create a new one.
                    Product product = new Product();

                    product.m_productID = convertProductID(sku);
                    product.m_price = skuDetails.getPrice();
                    product.m_currencyCode = skuDetails.getCurrencyCode();
                    product.m_currencyMicros = skuDetails.getCurrencyMicros();

                    logMsg("[ORPHAN] " + sku + " = " + product.m_price + " (micro " + product.m_currencyCode + " " + product.m_currencyMicros + ")");

                    m_orphanedProducts.add(product);
                }
            }

            // Products acquired.
            applyStateFlag(STORE_PRODUCT_PRICES_RETRIEVED);

            // Prices are marked retrieved even if some products received no details.
            doAsyncQueue();
        }
    };

    // Called when the restore inventory query finishes.
    IabHelper.QueryInventoryFinishedListener m_restoreInventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            logMsg("DDStoreGoogle.m_restoreInventoryListener.onQueryInventoryFinished(result=" + result.isSuccess() + ", " + inventory + ")");

            checkResultForUnreachable(result);

            if (result.isFailure()) {
                // Continue.

                doAsyncQueue();
                return;
            }

            if (inventory == null) {
                return;
            }

            if (m_products == null || m_products.size() == 0) {
                doAsyncQueue();
                return;
            }

            // Every product that the inventory shows as owned is validated with restoreSource set
            // to true, matched by its stored m_productID.
            for (int i = 0; i < m_products.size(); ++i) {
                Product product = m_products.get(i);

                if (inventory.hasPurchase(product.m_productID)) {
                    Purchase purchase = inventory.getPurchase(product.m_productID);

                    logMsg("[" + i + "] " + product.m_productID + " sent for validation...");

                    validatePurchase(purchase, true);
                }
            }

            doAsyncQueue();
        }
    };

    // Called when the purchase flow finishes.
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            logMsg("DDStoreGoogle.m_purchaseFinishedListener.onIabPurchaseFinished(result=" + result.isSuccess() + ", " + purchase + ")");

            checkResultForUnreachable(result);

            if (result.isSuccess()) {
                // Validate purchase.
                if (purchase.getDeveloperPayload().equals(m_pendingPayload)) {
                    logMsg("[" + getProductIndex(purchase.getSku()) + "] " + purchase.getSku() + " sent for validation...");

                    validatePurchase(purchase, false);
                }
                // Wrong payload!
                else {
                    // A payload mismatch is reported as a verification failure and the purchase is
                    // neither validated nor recorded.
                    doPurchaseError(purchase.getSku(), IabHelper.ERROR_VERIFICATION_FAILED);
                }

                m_pendingProductID = null;
            }

            else if (result.isFailure()) {
                // Item already owned (7). Prompt user to validate again.
                if (result.getResponse() == 7) {
                    // m_pendingProductID is left set here because checkPurchaseAlreadyBought falls
                    // back to it when purchase is null.
                    checkPurchaseAlreadyBought(purchase);
                }
                // Some other error occurred.
                else {
                    if (purchase != null) {
                        doPurchaseError(purchase.getSku(), result.getResponse());
                    } else {
                        // A failed flow may return no Purchase, so the product ID saved by buy
                        // names the product in the error.
                        doPurchaseError(m_pendingProductID, result.getResponse());
                    }

                    m_pendingProductID = null;
                }
            }

            // Cleared on every outcome, so a later purchase listener call cannot match an old
            // payload.
            m_pendingPayload = null;

            doAsyncQueue();
        }
    };

    // Called when consumption finishes.
    IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
    {
        public void onConsumeFinished(Purchase purchase, IabResult result)
        {
            // Consumption results are not reported further; they only update the unreachable flag
            // and advance the queue.
            checkResultForUnreachable(result);

            logMsg("DDStoreGoogle.m_consumeFinishedListener.onConsumeFinished(" + purchase + ", result=" + result.isSuccess() + ")");

            doAsyncQueue();
        }
    };

    //} Listeners

    //{ Purchase helpers

    private void validatePurchase(Purchase purchase, boolean restoreSource)
    {
        logMsg("DDStoreGoogle.validatePurchase(" + purchase + ")");

        // Transient purchase logic!
        final String transactionID = purchase.getSku();
        // Keyed by the index getProductIndex returns for the SKU, which is what consume looks up;
        // a newer purchase of the same product replaces the older entry.
        m_transientPurchases.put(getProductIndex(transactionID), purchase);

        // Fetch product price and currency info.
        final Product product = getProduct(transactionID);

        // Base64 encode the original json data.
        byte[] data = Base64.encode(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
        // Base64.DEFAULT inserts line breaks into the encoded text, and that text is passed on
        // unchanged along with the signature and product currency data.
        final String purchaseDataB64 = new String(data);

        // Trigger!
        doValidatePurchase(null, transactionID, purchase.getOrderId(), purchase.getDeveloperPayload(), purchase.getToken(), product.m_currencyCode, product.m_currencyMicros, purchaseDataB64, purchase.getSignature(), restoreSource);
    }

    private void checkPurchaseAlreadyBought(final Purchase purchase)
    {
        // Built before the query so the inventory listener can add the OK button and show it.
        final AlertDialog.Builder dlgAlert = new AlertDialog.Builder(DCCore.getInstance().getActivity());

        dlgAlert.setTitle("Purchase");
        dlgAlert.setMessage("This item has already been purchased on your account. The existing purchase will now be revalidated.");

        // Not cancelable, so the dialog only closes through OK, which is what starts validation.
        dlgAlert.setCancelable(false);

        logMsg("DDStoreGoogle.checkPurchaseAlreadyBought(" + purchase + ")");

        addToAsyncQueue(new Runnable() {
            public void run()
            {
                try {
                    // Owned purchases are queried again so the Purchase that gets validated comes
                    // from the inventory rather than from the failed flow result.
                    m_iabHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, final Inventory inventory)
                        {
                            checkResultForUnreachable(result);

                            if (inventory == null) {
                                doAsyncQueue();
                                return;
                            }

                            if (purchase != null) {
                                if (inventory.hasPurchase(purchase.getSku())) {
                                    dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();

                                            // Validate purchase.
                                            validatePurchase(inventory.getPurchase(purchase.getSku()), false);
                                        }
                                    });

                                    dlgAlert.create().show();
                                } else {
                                    doPurchaseError(purchase.getSku(), result.getResponse());
                                }
                            } else {
                                // With no Purchase from the flow, the product ID saved by buy is
                                // the only way to find the owned item.
                                if (inventory.hasPurchase(m_pendingProductID)) {
                                    final Purchase purchase = inventory.getPurchase(m_pendingProductID);
                                    // Cleared once the owned purchase is found, ending the pending
                                    // state that the purchase listener left set.
                                    m_pendingProductID = null;

                                    dlgAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            dialog.dismiss();

                                            // Validate purchase.
                                            validatePurchase(purchase, false);
                                        }
                                    });

                                    dlgAlert.create().show();
                                } else {
                                    doPurchaseError(m_pendingProductID, result.getResponse());
                                }
                            }

                            // The queue moves on as soon as the dialog is shown; it does not wait
                            // for the OK tap.
                            doAsyncQueue();
                        }
                    });
                } catch (Exception ex) {
                    // Ignored.
                }
            }
        });
    }

    //} Purchase helpers

    private void checkResultForUnreachable(IabResult result)
    {
        logMsg("checkResultForUnreachable(" + result + ")");

        // Any success clears the flag, so one working call is enough to mark the store reachable
        // again.
        if (result.isSuccess()) {
            removeStateFlag(STORE_UNREACHABLE);
        } else {
            // A failed result sets STORE_UNREACHABLE only when billing is unavailable. Responses 5
            // and 6 leave the flag unchanged. Every other failure, and any success, clears it.
            switch (result.getResponse()) {
                // Billing unavailable: IAB is unreachable.
                case IabHelper.BILLING_UNAVAILABLE:
                    applyStateFlag(STORE_UNREACHABLE);
                    break;

                // Developer error / generic error: leave the flag as it is.
                case 5:
                case 6:
                    break;

                default:
                    removeStateFlag(STORE_UNREACHABLE);
                    break;
            }
        }
    }

    //{ Misc helpers

    private static String generatePayload()
    {
        // With min = 48 and max = 42, nextInt(max) yields 0 to 41, so each character code lies
        // between 48 and 89, that is from '0' to 'Y', including the punctuation between '9' and
        // 'A'.
        SecureRandom rnd = new SecureRandom();
        String payload = "";

        // 64 characters.
        for (int i = 0; i < 64; ++i) {
            final int min = '0';
            final int max = 'Z' - '0';

            // Repeated concatenation builds the 64-character result one random character at a
            // time.
            payload += (char)((rnd.nextInt(max) + min));
        }

        return payload;
    }

    private void addToAsyncQueue(Runnable work)
    {
        // We're good to go.
        if (m_asyncQueue.isEmpty() && !m_asyncActive) {
            m_asyncActive = true;
            DCCore.runOnUiThread(work);
        }
        // Queue.
        else {
            // Queued work is started later by doAsyncQueue from a listener once the running
            // operation reports back.
            m_asyncQueue.add(work);
        }
    }

    private void doAsyncQueue()
    {
        if (!m_asyncQueue.isEmpty()) {
            m_asyncActive = true;
            // Takes the oldest queued Runnable, so work runs first-in first-out.
            DCCore.runOnUiThread(m_asyncQueue.remove());
        } else {
            // With nothing left, the queue is marked idle so the next addToAsyncQueue call runs
            // its work immediately.
            m_asyncActive = false;
        }
    }

    private String getPublicKey() { return m_publicKey; }
    private static void setPublicKey(String key)
    {
        // If no instance has been created yet, the key is dropped.
        DDStoreGoogle store = getInstance();

        if (store != null) {
            store.m_publicKey = key;
            // Setup is retried after the key is stored, so setupIAB can get past its missing-key
            // check.
            store.retrySetup();
        }
    }

    //} Misc helpers
}
