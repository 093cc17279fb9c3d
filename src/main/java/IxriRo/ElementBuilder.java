/*
 * Holds a name and three growable lists: TypedValueSpec nodes, plain strings and entries. Only
 * nodes and strings have add methods. The getters return the live Vectors, so a caller adding to
 * them changes this object. The no-argument constructor leaves the name empty.
 */
package IxriRo;

import java.util.Vector;

class ElementBuilder extends FeatureBase {
    private String value = "";
    private Vector entries;
    private Vector nodes;
    private Vector strings;

    public ElementBuilder() {
        this.entries = new Vector();
        this.nodes = new Vector();
        this.strings = new Vector();
    }

    public ElementBuilder(String name) {
        this.entries = new Vector();
        this.nodes = new Vector();
        this.strings = new Vector();
        this.value = name;
    }

    public String getName() {
        return value;
    }

    public Vector getEntries() {
        return entries;
    }

    public Vector getNodes() {
        return nodes;
    }

    public Vector getStrings() {
        return strings;
    }

    public void addNode(TypedValueSpec n) {
        nodes.add(n);
    }

    public void addString(String s) {
        strings.add(s);
    }
}
