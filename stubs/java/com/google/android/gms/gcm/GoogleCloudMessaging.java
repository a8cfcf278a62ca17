// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.gcm;
import android.content.Context; import java.io.IOException;
public class GoogleCloudMessaging { public static GoogleCloudMessaging getInstance(Context context) { return new GoogleCloudMessaging(); } public String register(String... senderIds) throws IOException { throw new IOException("placeholder"); } }
