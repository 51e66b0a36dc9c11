/*
 * Collects the value arrays whose combinations an IntArraySequenceIterator walks through; the
 * array added first gives position 0 of every combination.
 */
package kd.fi.bd.util.iterators.impl;

import java.util.ArrayList;
import java.util.List;

public class IntArraySequenceIteratorBuilder {

    private final List<Object[]> arrays = new ArrayList<>(4);

    /**
     * A null array counts as an empty one, which leaves no combination at all.
     */
    public IntArraySequenceIteratorBuilder addArrayValue(Object[] values) {
        arrays.add(values == null ? new Object[0] : values.clone());
        return this;
    }

    public IntArraySequenceIterator build() {
        return new IntArraySequenceIterator(arrays.toArray(new Object[0][]));
    }
}
