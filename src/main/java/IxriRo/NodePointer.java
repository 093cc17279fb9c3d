/*
 * Addresses a singly linked list node that lives either in a MemoryBlock or, when owner is null,
 * in local fields. In a block the node's value is stored at address and the next node's address at
 * address+4, with 0 meaning no next node. A head node's value serves as a count for its list: add
 * inserts right after the head and increments it, and popFirst removes the front node and
 * decrements it, so nodes come back newest first.
 */
package IxriRo;

class NodePointer {
    MemoryBlock         owner;
    int                 address;
    private long        localValue;
    private NodePointer localNext;

    public NodePointer() {
        this.owner = null;
    }

    public NodePointer(final MemoryBlock block, final int addr) {
        this.owner = block;
        this.address = addr;
    }

    public long getValue() {
        if (this.owner == null) {
            return this.localValue;
        }
        return this.owner.readUInt(this.address + 0);
    }

    public void setValue(final long value) {
        if (this.owner == null) {
            this.localValue = value;
        }
        else {
            this.owner.writeUInt(this.address + 0, value);
        }
    }

    public NodePointer getNext() {
        if (this.owner == null) {
            return this.localNext;
        }
        // Each call builds a new pointer in this node's own block, so two calls never return the
        // same object.
        final int n = (int)this.owner.readUInt(this.address + 4);
        if (n == 0) {
            return null;
        }
        return new NodePointer(this.owner, n);
    }

    public void setNext(final NodePointer nodePointer) {
        if (nodePointer != null && nodePointer.address == 20952968) {
        }
        if (this.owner == null) {
            this.localNext = nodePointer;
        }
        else {
            // Only the address is stored; getNext later pairs it with this node's block.
            this.owner.writeUInt(this.address + 4, (nodePointer == null) ? 0L : nodePointer.address);
        }
    }

    public boolean hasNext() {
        return this.getNext() != null;
    }

    public void insertAfter(final NodePointer nodePointer) {
        nodePointer.setNext(this.getNext());
        this.setNext(nodePointer);
    }

    public void unlinkFirst() {
        // Requires a next node; with none, getNext returns null and this throws.
        this.setNext(this.getNext().getNext());
    }

    public NodeRef popFirst() {
        final NodePointer next = this.getNext();
        this.unlinkFirst();
        this.setValue(this.getValue() - 1L);
        return toRef(next);
    }

    public static NodeRef toRef(final NodePointer nodePointer) {
        return new NodeRef(nodePointer.owner, nodePointer.address);
    }

    public void add(final NodeRef ref, final int newValue) {
        final ListNode node = NodeRef.toNode(ref);
        this.insertAfter(node);
        node.setValue(4294967295L);
        node.setIndex(newValue);
        this.setValue(this.getValue() + 1L);
    }
}
