package IxriRo;

/** A NodeList kept in ascending key order; equal keys go after the ones already there. */
class SortedNodeList extends NodeList {
  public void insert(long key, Object value) {
    Node node = new Node(key, value);
    if (head == null || key < head.key) {
      node.next = head;
      head = node;
      return;
    }
    Node at = head;
    while (at.next != null && at.next.key <= key) at = at.next;
    node.next = at.next;
    at.next = node;
  }
}
