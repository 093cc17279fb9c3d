/*
 * Growable list of strings in a Vector where reads are forgiving: an out-of-range index or a null
 * entry reads as "", and a number that does not parse reads as 0. Integers are stored as their
 * decimal text. All mutators return 0.
 */
package IxriRo;

public class StringList2 {
    private java.util.Vector items = new java.util.Vector();

    /**
     * Never throws: an index outside 0..size-1, or a slot padded with null by truncate, gives "".
     */
    public java.lang.String getString(int index) {
        if ((index >= 0) && (index < items.size())) {
            if (null == items.elementAt(index)) {
                return "";
            } else {
                return items.elementAt(index).toString();
            }
        } else {
            return "";
        }
    }

    public int addInt(int value) {
        items.addElement(value + "");
        return 0;
    }

    public int addString(java.lang.String display) {
        items.addElement(display);
        return 0;
    }

    /**
     * Keeps at most length characters: ("abcdef", 3) stores "abc", while ("ab", 5) stores "ab"
     * whole.
     */
    public int addPrefix(java.lang.String display, int length) {
        if (length > display.length())
            length = display.length();
        items.addElement(display.substring(0, length));
        return 0;
    }

    /**
     * The list must hold at least one element, because an empty list makes lastIndex -1 and
     * elementAt then throws.
     */
    public int appendToLast(java.lang.String st) {
        int lastIndex = items.size() - 1;
        java.lang.String old = (java.lang.String) items.elementAt(lastIndex);
        old += st;
        items.setElementAt(old, lastIndex);
        return 0;
    }

    /**
     * Shrinking drops the tail; growing pads with nulls, which getString and getLength read as
     * empty.
     */
    public int truncate(int len) {
        items.setSize(len);
        return 0;
    }

    public int setString(int index, java.lang.String item) {
        items.setElementAt(item, index);
        return 0;
    }

    public int setValue(int i, Value value) {
        return setString(i, value.asString());
    }

    public int setInt(int index, int item) {
        items.setElementAt(item + "", index);
        return 0;
    }

    public int size() {
        return items.size();
    }

    public void clear() {
        items.setSize(0);
    }

    /**
     * Text that does not parse, or a missing index, gives 0, so "0", "abc" and index -1 cannot be
     * told apart.
     */
    public int getInt(int index) {
        int n = 0;
        try {
            n = Integer.parseInt(getString(index));
        } catch (Exception e) {
        }
        return n;
    }

    public int getLength(int index) {
        java.lang.String retStr = getString(index);
        return retStr.length();
    }

    /**
     * Does nothing on an empty list instead of calling truncate with -1.
     */
    public int removeLast() {
        if (size() > 0) {
            return truncate(size() - 1);
        }
        return 0;
    }

    /**
     * Matching uses equals against the stored strings, and -1 means the string was not found.
     */
    public int indexOf(java.lang.String s) {
        return items.indexOf(s);
    }

    public int indexOfFrom(java.lang.String s, int i) {
        return items.indexOf(s, i);
    }

    public java.lang.String[] toArray() {
        return (java.lang.String[]) items.toArray(new java.lang.String[]{});
    }
}
