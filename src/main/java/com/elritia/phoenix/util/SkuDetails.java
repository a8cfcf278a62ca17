package com.elritia.phoenix.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details as the billing service lists them (a JSON object per product).
 */
public class SkuDetails
{
    private final String m_sku;
    private final String m_price;
    private final String m_currencyCode;
    private final long m_currencyMicros;

    public SkuDetails(String json) throws JSONException
    {
        JSONObject object = new JSONObject(json);

        m_sku = object.getString("productId");
        m_price = object.optString("price");
        m_currencyCode = object.optString("price_currency_code");
        m_currencyMicros = object.optLong("price_amount_micros");
    }

    public String getSku() { return m_sku; }

    public String getPrice() { return m_price; }

    public String getCurrencyCode() { return m_currencyCode; }

    // The store keeps micros in an int, so amounts above 2147 currency units do not fit.
    public int getCurrencyMicros() { return (int)m_currencyMicros; }
}
