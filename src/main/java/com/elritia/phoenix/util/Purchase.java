/*
 * Wraps one purchase record. The constructor parses the JSON once and copies the order ID, product
 * ID, developer payload and purchase token into fields. It keeps the raw text and the signature
 * exactly as passed, so they can be handed back unchanged.
 */
package com.elritia.phoenix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase: the billing service's purchase JSON, kept as received, and its signature.
 */
public class Purchase
{
    private final String m_orderId;
    private final String m_sku;
    private final String m_developerPayload;
    private final String m_token;
    private final String m_originalJson;
    private final String m_signature;

    public Purchase(String json, String signature) throws JSONException
    {
        JSONObject object = new JSONObject(json);

        m_orderId = object.optString("orderId");
        // getString throws JSONException when productId is absent, so a record without a SKU never
        // becomes a Purchase; the other three keys are optional.
        m_sku = object.getString("productId");
        m_developerPayload = object.optString("developerPayload");
        m_token = object.optString("purchaseToken");
        m_originalJson = json;
        m_signature = signature;
    }

    public String getOrderId() { return m_orderId; }

    public String getSku() { return m_sku; }

    public String getDeveloperPayload() { return m_developerPayload; }

    public String getToken() { return m_token; }

    public String getOriginalJson() { return m_originalJson; }

    public String getSignature() { return m_signature; }

    public String toString() { return "Purchase(" + m_sku + ", " + m_orderId + ")"; }
}
