package IxriRo;

/** A list node in a MemoryBlock: value at +0, next at +4 and an index at +8. */
public class ListNode extends NodePointer
{
  public ListNode(MemoryBlock block, int address)
  {
    super(block, address);
  }

  public void setIndex(int index)
  {
    if(owner != null)
      owner.writeUInt(address + 8, index & 0xFFFFFFFFL);
  }

  public int getIndex()
  {
    return owner == null ? 0 : (int)owner.readUInt(address + 8);
  }
}
