package IxriRo;

/**
 * Store of int-keyed ints.
 */
public final class IntPairStore {

    public final int[] keys;
    public final int[] values;
    /**
     * Count of used slots; keys[i] and values[i] form one pair, and capacity is fixed.
     */
    public int size = 0;

    /**
     * Creates a store with room for the specified number of int-keyed int pairs.
     */
    IntPairStore(int capacity) {
        keys = new int[capacity];
        values = new int[capacity];
    }
}
