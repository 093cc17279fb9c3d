/*
 * Keeps named lists of string values, keyed case-insensitively, behind the ResultRow interface.
 * All writes go through setValueAt, which lowercases the name, creates the list on first use and
 * then either replaces an in-range element or appends. setValue and appendValue are thin wrappers
 * that pick index 0 or the current count. Reads lowercase the name the same way and fall back to
 * the empty string or zero for unknown names. The remaining operations throw a "Not supported."
 * driver exception, return a fixed null or false, or do nothing.
 */
package IxriRo;

import cdata.sql.ErrorRecord;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

class MultiValueStore
  implements ResultRow
{
  /**
   * Every write path lowercases its key, so every lookup must lowercase too. Index 0 of each list
   * is the value that getValue and setValue use.
   */
  private Hashtable<String, Vector<String>> values = new Hashtable();
  
  @Override
  public String getDefault(String name)
  {
    return null;
  }
  
  @Override
  public void setProperty(String name, String value)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public String getValue(String name)
    throws CodedException
  {
    return getValueAt(name, 0);
  }
  
  @Override
  public String getValueAt(String name, int index)
    throws CodedException
  {
    // Lowercasing makes names case-insensitive: "Name" and "NAME" reach the same list.
    String key = name.toLowerCase();
    if (this.values.containsKey(key))
    {
      Vector valueList = (Vector)this.values.get(key);
      if ((valueList != null) && (valueList.size() > 0)) {
        // An index outside a non-empty list makes Vector.get throw ArrayIndexOutOfBoundsException.
        // An absent name or an empty list falls through to the empty string instead.
        return (String)valueList.get(index);
      }
    }
    return "";
  }
  
  @Override
  public int getValueCount(String name)
    throws CodedException
  {
    // An absent name yields 0, so appendValue writes at position 0 of a brand-new list.
    Vector valueList = (Vector)this.values.get(name.toLowerCase());
    return valueList == null ? 0 : valueList.size();
  }
  
  @Override
  public String[] getNames()
  {
    return listNames("");
  }
  
  @Override
  public String[] listNames(String prefix)
  {
    // Collects every stored key, already lowercase, in whatever order the Hashtable enumerates
    // them.
    Vector names = new Vector();
    Enumeration keys = this.values.keys();
    while (keys.hasMoreElements()) {
      names.add((String)keys.nextElement());
    }
    return (String[])names.toArray(new String[0]);
  }
  
  @Override
  public void setValue(String name, String value)
    throws CodedException
  {
    setValueAt(name, value, 0);
  }
  
  @Override
  public void appendValue(String name, String value)
    throws CodedException
  {
    // The index passed is the length of this name's list, so setValueAt appends.
    setValueAt(name, value, getValueCount(name));
  }
  
  @Override
  public void setValueAt(String name, String value, int index)
    throws CodedException
  {
    String key = name.toLowerCase();
    Vector valueList = null;
    if (this.values.containsKey(key)) {
      valueList = (Vector)this.values.get(key);
    }
    // A missing name gets a new empty list, registered before the write, so the value is always
    // stored.
    if (valueList == null)
    {
      valueList = new Vector();
      this.values.put(key, valueList);
    }
    // Only an index inside the list replaces an element; any other index, negative or past the
    // end, appends. With list [a, b], index 1 replaces b, while index 5 or -1 adds a third
    // element.
    if ((index > -1) && (index < valueList.size())) {
      valueList.set(index, value);
    } else {
      valueList.add(value);
    }
  }
  
  @Override
  public void setNameAt(int index, String name)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public void setValueAtIndex(int index, String value, int position)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public void clear(String name)
    throws CodedException
  {
    // Removes every name and its values, whatever name is passed. copyFrom relies on this to empty
    // the store by passing an empty name.
    this.values.clear();
  }
  
  @Override
  public void copyFrom(ResultRow source)
    throws CodedException
  {
    clear("");
    // The cast throws ClassCastException for any other ResultRow implementation. A null source
    // leaves this store empty after the clear above.
    MultiValueStore store = (MultiValueStore)source;
    if (store != null)
    {
      Enumeration keys = store.values.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        Vector valueList = (Vector)store.values.get(key);
        // Each list is copied into a new Vector, so later appends to either store leave the
        // other's list unchanged. Keys are reused as they are, because the source already
        // lowercased them.
        this.values.put(key, new Vector(valueList));
      }
    }
  }
  
  @Override
  public void setFlag(boolean flag) {}
  
  @Override
  public boolean isReadOnly()
  {
    return false;
  }
  
  @Override
  public HashMap getMap()
    throws CodedException
  {
    return null;
  }
  
  @Override
  public void setMap(HashMap map)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public Vector getVector()
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public void setVector(Vector vector)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public void setVectorFor(String name, Vector vector)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public int countValuesOf(String name)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public String[] listCategories()
  {
    return null;
  }
  
  public String[] listValuesOf(String name)
  {
    return null;
  }
  
  @Override
  public String getNameAt(int index)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public String getValueAtRow(int row, int index)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  @Override
  public int getCountAt(int index)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public ResultRow getSubset(String name)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public ResultRow getSubsetAt(String name, int index)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public int countSubsets(String name)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public void setSubset(String name, ResultRow row)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public void setSubsetAt(String name, ResultRow row, int index)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
  
  public void removeSubset(String name)
    throws CodedException
  {
    throw DriverErrors.toDriverException(new ErrorRecord("Not supported."));
  }
}
