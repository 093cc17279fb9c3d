/*
 * Models a schema node of kind 2 that holds ordered child nodes and validation listeners. Size,
 * equality and serialization each walk the children in insertion order. addElement builds a named
 * element child and appends it, and notifyListeners passes one event to every listener.
 */
package IxriRo;

import java.util.Vector;

public class ComplexNode extends SchemaNode {

    /**
     * Insertion order here drives getChild, equalsNode and toNode.
     */
    private Vector children = new Vector();
    private Vector listeners = new Vector();

    @Override
    public int getKind() {
        return 2;
    }

    @Override
    public int getSize() {
        // The children's sizes are summed recursively, so a node with no children has size 0.
        int size = 0;
        for (int i = 0;i < children.size();i++) {
            SchemaNode child = (SchemaNode) children.get(i);
            size += child.getSize();
        }

        return size;
    }

    public int getChildCount() {
        return children.size();
    }

    public SchemaNode getChild(int index) {
        // An index at or past the end gives null, but a negative index still reaches Vector.get
        // and throws.
        return (index < children.size() ? (SchemaNode) children.get(index) : null);
    }

    public void addChild(SchemaNode node) {
        children.add(node);
    }

    public void addElement(int type, int minOccurs, int maxOccurs, boolean canBeNull) {
        addElement(type, minOccurs, maxOccurs, canBeNull, "");
    }

    public void addElement(int type, int minOccurs, int maxOccurs, boolean canBeNull, String targetNamespace) {
        SchemaElement2 child = new SchemaElement2();

        // The count is read before the child is added, so the child gets its one-based position: a
        // parent named root with two children names the new one root.3.
        child.setName(getName() + '.' + (getChildCount() + 1));
        child.setType(type);
        child.setMinOccurs(minOccurs);
        child.setMaxOccurs(maxOccurs);
        child.setTargetNamespace(targetNamespace);

        // Nullability is only touched when canBeNull is true.
        if (canBeNull) {
            ((SchemaNode) child).setNullability(0);
        }

        addChild(child);
    }

    public void addListener(ValidationRule listener) {
        listeners.add(listener);
    }

    public void setListeners(Vector listeners) {
        // The vector is stored as given and replaces any listeners added before.
        this.listeners = listeners;
    }

    public void notifyListeners(FeatureSupport sender, int eventType, String id, int i, int j, int k, ParserConfig session) {
        // Listeners run in insertion order, each with the same arguments.
        for (int n = 0;n < listeners.size();n++) {
            ((ValidationRule) listeners.get(n)).validate(sender, eventType, id, i, j, k, session);
        }
    }

    @Override
    public boolean equalsNode(SchemaNode node) {
        // The kind is checked before the cast to ComplexNode below.
        if (node.getKind() != 2) {
            return false;
        }

        if (!super.equalsNode(node)) {
            return false;
        }

        ComplexNode cnode = (ComplexNode) node;
        Vector ownChildren = children;
        Vector otherChildren = cnode.children;

        // A null child list on either side counts as empty.
        if (ownChildren == null) {
            ownChildren = new Vector();
        }

        if (otherChildren == null) {
            otherChildren = new Vector();
        }

        if (ownChildren.size() != otherChildren.size()) {
            return false;
        }

        // Children are compared pairwise by position, so the same children in another order
        // compare unequal.
        for (int i = 0;i < ownChildren.size();i++) {
            SchemaNode child = (SchemaNode) ownChildren.get(i);
            SchemaNode cchild = (SchemaNode) otherChildren.get(i);

            if (child.getKind() != cchild.getKind()) {
                return false;
            }

            if (!child.equalsNode(cchild)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public SchemaNodeElement toNode() {
        Vector attributes = new Vector();
        attributes.add(SchemaNodeFactory.createAttribute("name", getName()));
        attributes.add(SchemaNodeFactory.createAttribute("minOccurs", getMinOccurs()));
        attributes.add(SchemaNodeFactory.createAttribute("maxOccurs", getMaxOccurs()));

        SchemaNodeElement node = SchemaNodeFactory.createElement("cde", attributes, "");

        for (int i = 0;i < getChildCount();i++) {
            SchemaNode child = getChild(i);
            node.appendChild(child.toNode());
        }

        // Listener rules follow all child elements in the output.
        for (int i = 0;i < listeners.size();i++) {
            ValidationRule r = (ValidationRule) listeners.get(i);
            node.appendChild(r.toRelVal());
        }

        return node;
    }
}
