package IxriRo;

/** Receives a tree as it is read: nodes opening and closing, names queued and attribute values. */
public interface TreeHandler
{
  void pushNode(String name);

  void popNode();

  void pushName(String name);

  void addAttribute(String value);
}
