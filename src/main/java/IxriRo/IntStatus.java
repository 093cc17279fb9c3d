/*
 * Holds an int value with a changed flag that starts false.
 */
package IxriRo;

class IntStatus {
    int value;
    boolean changed = false;

    IntStatus(int value) {
        this.value = value;
    }
}
