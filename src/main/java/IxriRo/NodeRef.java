package IxriRo;

/** The address of a list node inside a MemoryBlock. */
public class NodeRef
{
  final MemoryBlock owner;
  final int address;

  public NodeRef(MemoryBlock owner, int address)
  {
    this.owner = owner;
    this.address = address;
  }

  public static ListNode toNode(NodeRef ref)
  {
    return new ListNode(ref.owner, ref.address);
  }
}
