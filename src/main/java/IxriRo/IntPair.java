/*
 * Holds two ints, first and second, in package-visible mutable fields.
 */
package IxriRo;

public class IntPair {
    int first;
    int second;

    IntPair(int val1, int val2) {
        this.first = val1;
        this.second = val2;
    }
}
