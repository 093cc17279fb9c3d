/*
 * Tree node with a name, an index and a length; children are kept in a Vector that is created on
 * the first addChild.
 */
package IxriRo;

import java.util.Vector;

class TreeNode2 extends FeatureBase {
    private String name;
    private int index;
    private int length;
    private Vector children;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    /**
     * Returns null until a child is added; hasChildren tests for children without a null check.
     */
    public Vector getChildren() {
        return children;
    }

    public void addChild(TreeNode2 child) {
        if (children == null) {
            children = new Vector();
        }
        children.add(child);
    }

    public boolean hasChildren() {
        return children != null && children.size() > 0;
    }

}
