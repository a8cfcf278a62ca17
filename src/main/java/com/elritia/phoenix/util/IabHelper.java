// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix.util;
import android.app.Activity; import android.content.Context; import android.content.Intent; import java.util.List;
public class IabHelper {
    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public IabHelper(Context context, String base64PublicKey) {}
    public void enableDebugLogging(boolean enable) {}
    public void startSetup(OnIabSetupFinishedListener listener) {}
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String payload) {}
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) { return false; }
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {}
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, QueryInventoryFinishedListener listener) {}
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {}
}
