// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix.util;
public class IabResult { public boolean isSuccess() { return false; } public boolean isFailure() { return true; } public int getResponse() { return 6; } }
