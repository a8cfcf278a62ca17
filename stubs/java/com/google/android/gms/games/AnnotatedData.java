// PLACEHOLDER (lead): compile-only, so the build runs before the helper who owns this part lands the real class; replace it entirely.
package com.google.android.gms.games;
public class AnnotatedData<T> { public T get() { return null; } }
