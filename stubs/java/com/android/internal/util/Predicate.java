/*
 * Stand-in for a framework interface that ACRA 4.9.2 (a real dependency) was built against and that Android 15's
 * class library no longer has: the one method ACRA's IOUtils and LogCatCollector call.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
