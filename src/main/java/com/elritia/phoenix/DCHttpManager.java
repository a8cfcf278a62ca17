// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix;
public class DCHttpManager { public void request(String url, int method, String[] headers, byte[] body, int timeoutMillis, String userData, boolean notifyNative) {} }
