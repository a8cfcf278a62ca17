// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix.util;
public class Purchase { public String getSku() { return null; } public String getOrderId() { return null; } public String getToken() { return null; } public String getDeveloperPayload() { return null; } public String getOriginalJson() { return null; } public String getSignature() { return null; } }
