// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix.util;
public class SkuDetails { public String getPrice() { return null; } public String getCurrencyCode() { return null; } public int getCurrencyMicros() { return 0; } }
