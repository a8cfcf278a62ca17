// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.elritia.phoenix;
public class DCReachability { public boolean isReachable() { return false; } }
