// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix.util;
import java.util.List;
public class Inventory { public List<String> getSkus() { return null; } public SkuDetails getSkuDetails(String sku) { return null; } public boolean hasPurchase(String sku) { return false; } public Purchase getPurchase(String sku) { return null; } }
