package IxriRo;

/**
 * The matches BinaryTreeMatcher finds at one position: match lengths and their distances.
 */
public final class LzMatchList {

    public final int[] lengths;
    public final int[] distances;
    /**
     * Count of used slots; lengths[i] and distances[i] form one match, and capacity is fixed.
     */
    public int size = 0;

    /**
     * Creates a list with room for the specified number of matches.
     */
    LzMatchList(int capacity) {
        lengths = new int[capacity];
        distances = new int[capacity];
    }
}
