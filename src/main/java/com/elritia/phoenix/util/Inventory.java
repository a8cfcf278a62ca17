package com.elritia.phoenix.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: product details by SKU and the verified owned purchases by SKU.
 */
public class Inventory
{
    private final Map<String, SkuDetails> m_skuDetails = new LinkedHashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchases = new LinkedHashMap<String, Purchase>();

    /**
     * The SKUs that have details.
     */
    public List<String> getSkus() { return new ArrayList<String>(m_skuDetails.keySet()); }

    public SkuDetails getSkuDetails(String sku) { return m_skuDetails.get(sku); }

    public boolean hasPurchase(String sku) { return m_purchases.containsKey(sku); }

    public Purchase getPurchase(String sku) { return m_purchases.get(sku); }

    void addSkuDetails(SkuDetails details) { m_skuDetails.put(details.getSku(), details); }

    void addPurchase(Purchase purchase) { m_purchases.put(purchase.getSku(), purchase); }

    List<String> getPurchasedSkus() { return new ArrayList<String>(m_purchases.keySet()); }
}
