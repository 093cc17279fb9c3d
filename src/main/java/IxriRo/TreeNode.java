package IxriRo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/** A named node of a tree read by ObjectTreeBuilder, with attributes and child nodes. */
public class TreeNode
{
  private final String name;
  private final Map<String, String> attributes = new LinkedHashMap<String, String>();
  private final Vector<TreeNode> children = new Vector<TreeNode>();

  public TreeNode(String name)
  {
    this.name = name;
  }

  public String getName() { return name; }
  public void setAttribute(String name, String value) { attributes.put(name, value); }
  public String getAttribute(String name) { return attributes.get(name); }
  public Map<String, String> getAttributes() { return attributes; }
  public void addChild(TreeNode child) { children.add(child); }
  public Vector<TreeNode> getChildren() { return children; }
}
