package IxriRo;

/** A singly linked list of keyed nodes. */
class NodeList {
  static class Node {
    public long key;
    public Object value;
    public Node next;

    Node(long key, Object value) {
      this.key = key;
      this.value = value;
    }
  }

  protected Node head;

  public boolean isEmpty() {
    return head == null;
  }

  public Node first() {
    return head;
  }

  public void clear() {
    head = null;
  }

  /** Drops every node ahead of the given one, which becomes the first. */
  public void removeBefore(Node node) {
    head = node;
  }
}
