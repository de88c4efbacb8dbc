/*
 * Sorts a copy of a collection with a comparator, leaving the source untouched.
 */
package net.draberia.viabedrock.api.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public final class NativeSort {

    private NativeSort() {
    }

    /**
     * Returns a new list in comparator order. The sort is stable, so equal elements keep the
     * order of the source collection.
     */
    public static <T> List<T> sorted(final Collection<? extends T> values, final Comparator<? super T> order) {
        // The copy takes the source's iteration order, which the stable sort keeps among equal
        // elements; a null comparator means natural order.
        final List<T> result = new ArrayList<>(values);
        result.sort(order);
        return result;
    }
}
