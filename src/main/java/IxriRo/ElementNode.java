/*
 * Tree node with a name, an attribute vector, a parent and ordered children. It has a dirty flag
 * that addChild raises when a node with a parent gets children with mixed names.
 */
package IxriRo;

import java.util.Vector;

class ElementNode
{

  public ElementNode() {}

  public String getName()
  {
    return name;
  }

  public void setName(String s)
  {
    name = s;
  }

  public ElementNode getParent()
  {
    return parent;
  }

  public void setParent(ElementNode elementnode)
  {
    parent = elementnode;
  }

  public Vector<ElementNode> getChildren()
  {
    return children;
  }

  public void addChild(ElementNode elementnode)
  {
    // Root nodes (null parent) are never marked here, and once the flag is set the check is
    // skipped. Example: adding children named a, a, b marks the node dirty on b.
    if(parent != null && !dirty)
    {
      int i = getChildren().size();
      if(i > 0 && !((ElementNode)getChildren().get(i - 1)).getName().equals(elementnode.getName()))
        setDirty(true);
    }
    children.add(elementnode);
  }

  public Vector getAttributes()
  {
    return attributes;
  }

  public void setAttributes(Vector vector)
  {
    attributes = vector;
  }

  public void setDirty(boolean flag)
  {
    dirty = flag;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  /**
   * Detaches the node and drops its children, but keeps the name, the attributes and the dirty
   * flag.
   */
  public void reset()
  {
    parent = null;
    children.clear();
  }

  private String name = "";
  private Vector attributes = new Vector();
  private ElementNode parent = null;
  private Vector<ElementNode> children = new Vector<ElementNode>();
  private boolean dirty = false;
}
