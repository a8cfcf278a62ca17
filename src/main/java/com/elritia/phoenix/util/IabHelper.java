/*
 * Setup comes first: startSetup binds the billing service, and its connection callback stores the
 * service interface in m_service. Launching a purchase, querying and consuming all read that field
 * and fail with ERROR_NOT_SET_UP while it is null. A purchase is split in two: launchPurchaseFlow
 * records the request code and listener and starts the Play Store screen, and the hosting activity
 * must pass its result to handleActivityResult, which uses up that record. An inventory query
 * lists owned purchases page by page and only then, if asked, fetches product details in batches.
 * Each outcome is an IabResult holding a service code or one of the negative codes here.
 */
package com.elritia.phoenix.util;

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
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Speaks to the Play Store's in-app billing service (version 3) for this app: binds the service,
 * checks that billing is supported, lists product details and owned purchases, runs the purchase
 * screen and consumes purchases. Every purchase's signature is checked against the app's public
 * key; a purchase that does not verify is a failure and is never handed on. Queries, set-up checks
 * and consumption run on a background thread; listeners are always called on the UI thread.
 */
public class IabHelper
{
    // Billing service response codes used here.
    public static final int BILLING_OK = 0;
    public static final int BILLING_USER_CANCELED = 1;
    public static final int BILLING_UNAVAILABLE = 3;

    // This helper's own failures.
    public static final int ERROR_REMOTE_CALL = -1001;
    /**
     * Also stands for a missing result intent or bundle, or a response code that is not a number
     * (see getResponseCode).
     */
    public static final int ERROR_BAD_RESPONSE = -1002;
    public static final int ERROR_VERIFICATION_FAILED = -1003;
    public static final int ERROR_SEND_INTENT = -1004;
    public static final int ERROR_NOT_SET_UP = -1005;
    public static final int ERROR_UNKNOWN_RESULT = -1006;

    /**
     * Passed as the first argument of every service call; ITEM_TYPE_INAPP limits every call to
     * in-app products.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";

    // Bundle and intent keys of the billing service.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    private static final String DETAILS_LIST = "DETAILS_LIST";
    private static final String BUY_INTENT = "BUY_INTENT";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    // The service takes at most 20 SKUs in one details request.
    private static final int SKU_DETAILS_BATCH = 20;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context m_context;
    private final String m_publicKey;
    /**
     * Every listener is posted through this handler on the main looper, whatever thread created
     * the helper or ran the work.
     */
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper());
    private boolean m_debugLogging = false;

    /**
     * Written by the connection callbacks and read by the background workers; volatile, so each
     * worker sees the latest value. Each reader copies it to a local, so one null check holds even
     * if a disconnect clears the field meanwhile.
     */
    private volatile IInAppBillingService m_service = null;
    /**
     * The current binding; the callbacks compare themselves with it to ignore bindings that a
     * later startSetup replaced.
     */
    private ServiceConnection m_serviceConnection = null;

    // The purchase screen now showing, if any.
    private int m_purchaseRequestCode = 0;
    /**
     * Null when no purchase screen is pending; handleActivityResult takes only results that match
     * both this and m_purchaseRequestCode.
     */
    private OnIabPurchaseFinishedListener m_purchaseListener = null;

    public IabHelper(Context context, String base64PublicKey)
    {
        // The application context is kept, so binding and unbinding go through one context,
        // whichever activity built the helper.
        m_context = context.getApplicationContext();
        m_publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        m_debugLogging = enable;
    }

    /**
     * Binds the billing service, then asks whether in-app billing is supported. Called again, it
     * asks again on the bound service, or binds again when no service came from the last binding.
     */
    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        // A service that is already bound is reused; only the billing check runs again.
        if (m_service != null) {
            checkBillingSupported(listener);
            return;
        }

        // A connection with no service is still binding or has been disconnected; unbinding it
        // first keeps at most one binding held.
        if (m_serviceConnection != null) {
            m_context.unbindService(m_serviceConnection);
            m_serviceConnection = null;
        }

        m_serviceConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                // A connection replaced by a later startSetup is ignored.
                if (m_serviceConnection != this) {
                    return;
                }

                // asInterface gives null for a null binder, which is reported as billing
                // unavailable.
                m_service = IInAppBillingService.Stub.asInterface(binder);

                if (m_service == null) {
                    postToUi(listener, new IabResult(BILLING_UNAVAILABLE, "No billing service on this device"));
                } else {
                    checkBillingSupported(listener);
                }
            }

            public void onServiceDisconnected(ComponentName name)
            {
                if (m_serviceConnection == this) {
                    // A disconnect from a replaced connection leaves the current service alone.
                    m_service = null;
                }
            }
        };

        Intent intent = new Intent(BIND_ACTION);
        intent.setPackage(VENDING_PACKAGE);

        boolean bound;
        try {
            bound = m_context.bindService(intent, m_serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException ex) {
            // A refused permission counts the same as a service that could not be found.
            bound = false;
        }

        if (!bound) {
            // Cleared so the next startSetup does not try to unbind a connection that was never
            // bound.
            m_serviceConnection = null;
            postToUi(listener, new IabResult(BILLING_UNAVAILABLE, "Billing service not found"));
        }
    }

    /**
     * Shows the purchase screen for one SKU. Runs on the UI thread; the answer comes through
     * handleActivityResult with the same request code.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload)
    {
        // Read once into a local, so a disconnect between the check and the call cannot cause a
        // NullPointerException.
        IInAppBillingService service = m_service;

        if (service == null) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_NOT_SET_UP, "Billing is not set up"), null);
            return;
        }

        try {
            Bundle buy = service.getBuyIntent(API_VERSION, m_context.getPackageName(), sku, ITEM_TYPE_INAPP, payload);
            int response = getResponseCode(buy);

            if (response != BILLING_OK) {
                logDebug("getBuyIntent(" + sku + ") answered " + response);
                listener.onIabPurchaseFinished(new IabResult(response, "Purchase refused"), null);
                return;
            }

            PendingIntent buyIntent = buy.getParcelable(BUY_INTENT);

            if (buyIntent == null) {
                listener.onIabPurchaseFinished(new IabResult(ERROR_BAD_RESPONSE, "No purchase screen"), null);
                return;
            }

            // Recorded before the screen starts, because handleActivityResult matches the answer
            // against these two fields.
            m_purchaseRequestCode = requestCode;
            m_purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (RemoteException ex) {
            listener.onIabPurchaseFinished(new IabResult(ERROR_REMOTE_CALL, "Billing service call failed"), null);
        } catch (IntentSender.SendIntentException ex) {
            // Cleared so a later result with the same request code is not taken as this purchase's
            // answer.
            m_purchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(ERROR_SEND_INTENT, "Purchase screen could not start"), null);
        }
    }

    /**
     * Takes the purchase screen's answer. Returns false for results of other requests.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != m_purchaseRequestCode || m_purchaseListener == null) {
            return false;
        }

        OnIabPurchaseFinishedListener listener = m_purchaseListener;
        // Cleared before the listener runs, so the same answer is handled only once, and a
        // listener that starts another purchase from its callback keeps its new record.
        m_purchaseListener = null;

        IabResult result;
        Purchase purchase = null;
        // A missing intent, or one without extras, gives ERROR_BAD_RESPONSE; extras without a
        // RESPONSE_CODE give BILLING_OK.
        int response = (data == null) ? ERROR_BAD_RESPONSE : getResponseCode(data.getExtras());

        // The only branch that can yield a Purchase: the data and signature must be present, the
        // signature must verify, and the JSON must parse, in that order.
        if (resultCode == Activity.RESULT_OK && response == BILLING_OK) {
            String json = data.getStringExtra(INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(INAPP_DATA_SIGNATURE);

            if (json == null || signature == null) {
                result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data missing");
            } else if (!verifyPurchase(json, signature)) {
                result = new IabResult(ERROR_VERIFICATION_FAILED, "Purchase signature does not verify");
            } else {
                try {
                    purchase = new Purchase(json, signature);
                    result = new IabResult(BILLING_OK, "Purchased");
                } catch (JSONException ex) {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Purchase data unreadable");
                }
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            // A screen closed without an answer counts as cancelled by the user.
            boolean noAnswer = (response == BILLING_OK || response == ERROR_BAD_RESPONSE);
            result = new IabResult(noAnswer ? BILLING_USER_CANCELED : response, "Not purchased");
        } else if (resultCode == Activity.RESULT_OK) {
            // The screen reported success but the service code is not BILLING_OK, so that code is
            // handed on unchanged.
            result = new IabResult(response, "Not purchased");
        } else {
            // For example RESULT_FIRST_USER or any other code an activity may return.
            result = new IabResult(ERROR_UNKNOWN_RESULT, "Unknown purchase screen result " + resultCode);
        }

        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Lists the owned purchases and, when asked, the details of the owned SKUs and of moreSkus.
     * A failed query hands on no inventory.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener)
    {
        runInBackground(new Runnable() {
            public void run()
            {
                final Inventory inventory = new Inventory();
                IabResult result = queryPurchases(inventory);

                // Details are fetched only after purchases are listed, because the owned SKUs
                // start the details list.
                if (result.isSuccess() && querySkuDetails) {
                    result = querySkuDetails(inventory, moreSkus);
                }

                final IabResult finalResult = result;
                m_uiHandler.post(new Runnable() {
                    public void run()
                    {
                        // A partly filled inventory from a failed step is withheld; the listener
                        // gets null.
                        listener.onQueryInventoryFinished(finalResult, finalResult.isSuccess() ? inventory : null);
                    }
                });
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        runInBackground(new Runnable() {
            public void run()
            {
                IInAppBillingService service = m_service;
                String token = purchase.getToken();
                IabResult result;

                if (service == null) {
                    result = new IabResult(ERROR_NOT_SET_UP, "Billing is not set up");
                } else if (token == null || token.length() == 0) {
                    result = new IabResult(ERROR_BAD_RESPONSE, "Purchase has no token");
                } else {
                    try {
                        int response = service.consumePurchase(API_VERSION, m_context.getPackageName(), token);
                        result = new IabResult(response, (response == BILLING_OK) ? "Consumed" : "Not consumed");
                    } catch (RemoteException ex) {
                        result = new IabResult(ERROR_REMOTE_CALL, "Billing service call failed");
                    }
                }

                final IabResult finalResult = result;
                m_uiHandler.post(new Runnable() {
                    public void run()
                    {
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        });
    }

    private void checkBillingSupported(final OnIabSetupFinishedListener listener)
    {
        runInBackground(new Runnable() {
            public void run()
            {
                IInAppBillingService service = m_service;
                IabResult result;

                if (service == null) {
                    // The service can disconnect between binding and this worker running.
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service disconnected");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP);
                        result = new IabResult(response, (response == BILLING_OK) ? "Billing supported" : "Billing not supported");
                    } catch (RemoteException ex) {
                        result = new IabResult(ERROR_REMOTE_CALL, "Billing service call failed");
                    }
                }

                logDebug("Setup finished: " + result);
                postToUi(listener, result);
            }
        });
    }

    // Runs on a background thread.
    private IabResult queryPurchases(Inventory inventory)
    {
        IInAppBillingService service = m_service;

        if (service == null) {
            return new IabResult(ERROR_NOT_SET_UP, "Billing is not set up");
        }

        String continuation = null;

        try {
            do {
                // The first call passes a null token; each page's continuation token asks for the
                // next page, and a missing or empty token ends the loop.
                Bundle owned = service.getPurchases(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, continuation);
                int response = getResponseCode(owned);

                if (response != BILLING_OK) {
                    return new IabResult(response, "Purchases not listed");
                }

                ArrayList<String> data = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);

                // Data and signatures are paired by index, so lists of different lengths cannot be
                // matched.
                if (data == null || signatures == null || data.size() != signatures.size()) {
                    return new IabResult(ERROR_BAD_RESPONSE, "Purchase list incomplete");
                }

                for (int i = 0; i < data.size(); ++i) {
                    // One purchase that fails to verify fails the whole query; purchases added
                    // before it are discarded with the inventory.
                    if (!verifyPurchase(data.get(i), signatures.get(i))) {
                        return new IabResult(ERROR_VERIFICATION_FAILED, "Owned purchase signature does not verify");
                    }

                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                }

                continuation = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (continuation != null && continuation.length() > 0);
        } catch (RemoteException ex) {
            return new IabResult(ERROR_REMOTE_CALL, "Billing service call failed");
        } catch (JSONException ex) {
            return new IabResult(ERROR_BAD_RESPONSE, "Purchase data unreadable");
        }

        return new IabResult(BILLING_OK, "Purchases listed");
    }

    // Runs on a background thread.
    private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus)
    {
        IInAppBillingService service = m_service;

        if (service == null) {
            return new IabResult(ERROR_NOT_SET_UP, "Billing is not set up");
        }

        // Owned SKUs come first, then moreSkus not already present: owned [a] with moreSkus [a, b]
        // gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.getPurchasedSkus());

        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skus.contains(sku)) {
                    skus.add(sku);
                }
            }
        }

        try {
            // With 45 SKUs, start takes 0, 20 and 40, giving batches of 20, 20 and 5; with none,
            // no call is made and the result is success.
            for (int start = 0; start < skus.size(); start += SKU_DETAILS_BATCH) {
                Bundle request = new Bundle();
                // The sublist is copied because putStringArrayList takes an ArrayList and subList
                // returns only a view.
                request.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(skus.subList(start, Math.min(start + SKU_DETAILS_BATCH, skus.size()))));

                Bundle details = service.getSkuDetails(API_VERSION, m_context.getPackageName(), ITEM_TYPE_INAPP, request);
                int response = getResponseCode(details);

                if (response != BILLING_OK) {
                    // Details from earlier batches are already added, but the caller drops the
                    // inventory on failure.
                    return new IabResult(response, "Product details not listed");
                }

                ArrayList<String> list = details.getStringArrayList(DETAILS_LIST);

                if (list == null) {
                    return new IabResult(ERROR_BAD_RESPONSE, "Product details missing");
                }

                for (String json : list) {
                    inventory.addSkuDetails(new SkuDetails(json));
                }
            }
        } catch (RemoteException ex) {
            return new IabResult(ERROR_REMOTE_CALL, "Billing service call failed");
        } catch (JSONException ex) {
            return new IabResult(ERROR_BAD_RESPONSE, "Product details unreadable");
        }

        return new IabResult(BILLING_OK, "Product details listed");
    }

    /**
     * True only when the signature is a valid SHA1withRSA signature of the purchase JSON by the
     * owner of the public key.
     */
    private boolean verifyPurchase(String json, String signature)
    {
        // With no key, nothing can verify, so the check fails without throwing.
        if (m_publicKey == null || signature.length() == 0) {
            return false;
        }

        try {
            // The key is decoded and built again on each call; nothing is cached.
            byte[] keyBytes = Base64.decode(m_publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));

            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature is checked over the UTF-8 bytes of the JSON string exactly as
            // received.
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception ex) {
            // A malformed key or signature verifies nothing.
            logDebug("Signature check failed: " + ex);
            return false;
        }
    }

    private static int getResponseCode(Bundle bundle)
    {
        if (bundle == null) {
            return ERROR_BAD_RESPONSE;
        }

        Object code = bundle.get(RESPONSE_CODE);

        // The service may leave the code out when all went well.
        if (code == null) {
            return BILLING_OK;
        }

        // Any Number is accepted, so an Integer and a Long both give their int value.
        if (code instanceof Number) {
            return ((Number)code).intValue();
        }

        // A code of any other type is treated as a malformed answer.
        return ERROR_BAD_RESPONSE;
    }

    /**
     * Used only for setup listeners; the other listeners are posted by their own workers.
     */
    private void postToUi(final OnIabSetupFinishedListener listener, final IabResult result)
    {
        m_uiHandler.post(new Runnable() {
            public void run()
            {
                listener.onIabSetupFinished(result);
            }
        });
    }

    private static void runInBackground(Runnable work)
    {
        // Each call starts its own thread, so two concurrent calls finish in no fixed order.
        new Thread(work, "IabHelper").start();
    }

    private void logDebug(String msg)
    {
        if (m_debugLogging) {
            // Off unless enableDebugLogging(true) was called.
            Log.d("IabHelper", msg);
        }
    }
}
