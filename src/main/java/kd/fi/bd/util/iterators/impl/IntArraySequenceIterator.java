/*
 * Walks through every combination of one value from each of several arrays (their Cartesian
 * product), keeping one int position per array and counting them up like an odometer, the last
 * array the fastest. Each next() gives a new array whose position i holds a value of array i.
 * With no arrays, or an empty one, there is no combination.
 */
package kd.fi.bd.util.iterators.impl;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class IntArraySequenceIterator implements Iterator<Object[]> {

    private final Object[][] arrays;

    private final int[] positions;

    private boolean hasNext;

    IntArraySequenceIterator(Object[][] arrays) {
        this.arrays = arrays;
        this.positions = new int[arrays.length];
        boolean any = arrays.length > 0;
        for (Object[] array : arrays) {
            if (array.length == 0) {
                any = false;
                break;
            }
        }
        this.hasNext = any;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public Object[] next() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        Object[] values = new Object[arrays.length];
        for (int i = 0; i < arrays.length; i++) {
            values[i] = arrays[i][positions[i]];
        }
        advance();
        return values;
    }

    private void advance() {
        for (int i = arrays.length - 1; i >= 0; i--) {
            if (++positions[i] < arrays[i].length) {
                return;
            }
            positions[i] = 0;
        }
        hasNext = false;
    }
}
