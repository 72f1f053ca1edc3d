/*
 * Guava's tryFind with a guard for a null iterable.
 */
package com.mivitra.taxi.library.util;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;

public class IterableUtil {

    /**
     * The first element matching the predicate, or absent. A null iterable has no match.
     */
    public static <T> Optional<T> tryFind(Iterable<T> iterable, Predicate<? super T> predicate) {
        // Guava's Iterables.tryFind rejects a null iterable, so null is answered as absent here.
        if (iterable == null) {
            return Optional.absent();
        }
        return Iterables.tryFind(iterable, predicate);
    }
}
