package IxriRo;

import java.util.Vector;

/** An indexed list of cached objects; subclasses read them back in their own type. */
public class ObjectCache
{
  protected final Vector<Object> items = new Vector<Object>();

  public int add(Object item)
  {
    items.add(item);
    return items.size() - 1;
  }

  public int size()
  {
    return items.size();
  }

  public void clear()
  {
    items.clear();
  }
}
