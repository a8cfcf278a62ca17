// Stand-in (stubs/): the Play Store's in-app billing service, version 3 - the service itself; answers unpaid unless the caller's own payWith(key) makes it pay.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the Play Store's in-app billing service (version 3) on a host without the Play
 * Store, for the tests and the example. It keeps a product catalogue that its user sets, the
 * purchases the player owns (each with a token) and the purchase screen's answer, and consumes
 * purchases. It answers unpaid: the purchase screen comes back cancelled (response 1) and nothing
 * is owned, unless the caller's own payWith(key) makes it pay; then it signs the purchase JSON with
 * that key (SHA1withRSA) and records the purchase as owned. Binding it as the device's billing
 * service (bindIntent) and handing the purchase screen's answer to the activity are the host's
 * part (under Robolectric: ShadowApplication and ShadowActivity.receiveResult).
 */
public class PlayStoreBillingStandIn extends IInAppBillingService.Stub
{
    public static final String PACKAGE = "com.android.vending";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String PURCHASE_SCREEN_ACTION = "com.android.vending.billing.PURCHASE";
    private static final String ITEM_TYPE_INAPP = "inapp";

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ALREADY_OWNED = 7;
    private static final int NOT_OWNED = 8;

    /**
     * The purchase screen's answer: its activity result code and data.
     */
    public static final class Answer
    {
        public final int resultCode;
        public final Intent data;

        Answer(int resultCode, Intent data)
        {
            this.resultCode = resultCode;
            this.data = data;
        }
    }

    private final Context m_context;
    private final Map<String, String> m_catalogue = new LinkedHashMap<String, String>();
    // SKU -> { purchase JSON, signature, token }
    private final Map<String, String[]> m_owned = new LinkedHashMap<String, String[]>();
    private int m_billingResponse = OK;
    private PrivateKey m_payingKey = null;
    private int m_orderCount = 0;

    // The purchase screen now showing.
    private String m_screenSku = null;
    private String m_screenPayload = null;
    private Intent m_screenIntent = null;

    public PlayStoreBillingStandIn(Context context)
    {
        m_context = context;
    }

    /**
     * The intent that binds the device's billing service.
     */
    public static Intent bindIntent()
    {
        return new Intent(BIND_ACTION).setPackage(PACKAGE);
    }

    public synchronized void addProduct(String sku, String price, String currencyCode, long micros)
    {
        try {
            JSONObject details = new JSONObject();
            details.put("productId", sku);
            details.put("type", ITEM_TYPE_INAPP);
            details.put("price", price);
            details.put("price_amount_micros", micros);
            details.put("price_currency_code", currencyCode);
            details.put("title", sku);
            details.put("description", sku);
            m_catalogue.put(sku, details.toString());
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * What isBillingSupported answers, and every other call while it is not OK (e.g. 3, billing
     * unavailable).
     */
    public synchronized void setBillingResponse(int response)
    {
        m_billingResponse = response;
    }

    /**
     * From now on purchases are paid and signed with this key; null makes it answer unpaid again.
     */
    public synchronized void payWith(PrivateKey key)
    {
        m_payingKey = key;
    }

    /**
     * Records a paid purchase of this SKU as if made elsewhere (another device). Only while paying.
     */
    public synchronized void grant(String sku)
    {
        if (m_payingKey == null) {
            throw new IllegalStateException("Unpaid: nothing is granted");
        }

        recordPurchase(sku, "");
    }

    /**
     * The owned purchase of this SKU as { purchase JSON, signature }, or null.
     */
    public synchronized String[] getOwned(String sku)
    {
        String[] owned = m_owned.get(sku);
        return (owned == null) ? null : new String[] { owned[0], owned[1] };
    }

    /**
     * The intent of the purchase screen last shown.
     */
    public synchronized Intent getPurchaseScreen()
    {
        return m_screenIntent;
    }

    /**
     * The player's answer on the purchase screen now showing: cancelled while unpaid, else the
     * signed purchase, which is then owned.
     */
    public synchronized Answer answerPurchaseScreen()
    {
        if (m_screenSku == null) {
            throw new IllegalStateException("No purchase screen is showing");
        }

        String sku = m_screenSku;
        m_screenSku = null;
        Intent data = new Intent();

        if (m_payingKey == null) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return new Answer(Activity.RESULT_CANCELED, data);
        }

        String[] purchase = recordPurchase(sku, m_screenPayload);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        return new Answer(Activity.RESULT_OK, data);
    }

    public synchronized int isBillingSupported(int apiVersion, String packageName, String type)
    {
        if (apiVersion < 3 || !ITEM_TYPE_INAPP.equals(type)) {
            return BILLING_UNAVAILABLE;
        }

        return m_billingResponse;
    }

    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        Bundle answer = new Bundle();
        ArrayList<String> skus = (skusBundle == null) ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");

        if (m_billingResponse != OK) {
            answer.putInt("RESPONSE_CODE", m_billingResponse);
        } else if (skus == null) {
            answer.putInt("RESPONSE_CODE", DEVELOPER_ERROR);
        } else {
            ArrayList<String> details = new ArrayList<String>();

            for (String sku : skus) {
                if (m_catalogue.containsKey(sku)) {
                    details.add(m_catalogue.get(sku));
                }
            }

            answer.putInt("RESPONSE_CODE", OK);
            answer.putStringArrayList("DETAILS_LIST", details);
        }

        return answer;
    }

    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle answer = new Bundle();

        if (m_billingResponse != OK) {
            answer.putInt("RESPONSE_CODE", m_billingResponse);
        } else if (!m_catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else if (m_owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ALREADY_OWNED);
        } else {
            m_screenSku = sku;
            m_screenPayload = developerPayload;
            m_screenIntent = new Intent(PURCHASE_SCREEN_ACTION).setPackage(PACKAGE).putExtra("sku", sku);

            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(m_context, 0, m_screenIntent, flags));
        }

        return answer;
    }

    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        Bundle answer = new Bundle();

        if (m_billingResponse != OK) {
            answer.putInt("RESPONSE_CODE", m_billingResponse);
            return answer;
        }

        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();

        for (Map.Entry<String, String[]> owned : m_owned.entrySet()) {
            skus.add(owned.getKey());
            data.add(owned.getValue()[0]);
            signatures.add(owned.getValue()[1]);
        }

        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        if (m_billingResponse != OK) {
            return m_billingResponse;
        }

        for (Iterator<String[]> it = m_owned.values().iterator(); it.hasNext(); ) {
            if (it.next()[2].equals(purchaseToken)) {
                it.remove();
                return OK;
            }
        }

        return NOT_OWNED;
    }

    private String[] recordPurchase(String sku, String payload)
    {
        try {
            String token = UUID.randomUUID().toString();

            JSONObject purchase = new JSONObject();
            purchase.put("orderId", "STANDIN." + (++m_orderCount));
            purchase.put("packageName", m_context.getPackageName());
            purchase.put("productId", sku);
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("developerPayload", payload);
            purchase.put("purchaseToken", token);
            String json = purchase.toString();

            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(m_payingKey);
            signer.update(json.getBytes(StandardCharsets.UTF_8));
            String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);

            String[] owned = new String[] { json, signature, token };
            m_owned.put(sku, owned);
            return owned;
        } catch (JSONException | GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
