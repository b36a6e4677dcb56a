// Stand-in for the maker's ECG utilities (ch.schiller.ecg.utils.IntegerList): a growable list of ints.
package ch.schiller.ecg.utils;

import java.util.Arrays;

public final class IntegerList {

    private int[] values = new int[8];
    private int size;

    public void add(final int value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    /**
     * @throws IndexOutOfBoundsException when the index is not below the number of values
     */
    public int get(final int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size);
        }
        return values[index];
    }
}
