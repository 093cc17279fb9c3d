package IxriRo;

import java.util.Vector;

/**
 * Ordered list of strings backed by a Vector. Reads are lenient and return "" or 0 instead of
 * throwing.
 */
public class StringList
{
private Vector items = new Vector();

  /**
   * Gets the Item
   * 
   * @param index  The index
   * @return       The Item value, or an empty string if there is none
   */
  public String getItem(int index)
  {
    // Out-of-range indexes and null slots, such as those left when truncate grows the list, both
    // read as "".
    if (index < 0 || index >= items.size())
    {
      return "";
    }
    if (items.elementAt(index) == null)
    {
      return "";
    }
    return (items.elementAt(index)).toString();
  }
  

  /**
   * Adds an int
   * 
   * @param newitem  The int
   * @return         Always 0
   */
  public int addInt(int newitem)
  {
    // Stored as decimal text, so getInt(i) reads 42 back from "42".
    items.addElement("" + newitem);
    return 0;
  }
  

  /**
   * Adds a String
   * 
   * @param newitem  The String
   * @return         Always 0
   */
  public int addString(String newitem)
  {
    items.addElement(newitem);
    return 0;
  }
  

  /**
   * Adds a prefix
   * 
   * @param newitem  The Item
   * @param len      The prefix length
   * @return         Always 0
   */
  public int addPrefix(String newitem, int len)
  {
    // Clamps the length so substring cannot overrun: ("abc", 5) stores "abc".
    if (len > newitem.length())
    {
      len = newitem.length();
    }
    items.addElement(newitem.substring(0, len));
    return 0;
  }
  

  /**
   * Sets the size of the list
   * 
   * @param newlen  The length
   * @return        Always 0
   */
  public int truncate(int newlen)
  {
    // Growing pads the list with null slots, and shrinking drops items from the end.
    items.setSize(newlen);
    return 0;
  }
  

  /**
   * Sets the item
   * 
   * @param index  The index
   * @param val    The value
   * @return       Always 0
   */
  public int setItem(int index, String val)
  {
    // Unlike getItem, this does not check the index, so an out-of-range index throws.
    items.setElementAt(val, index);
    return 0;
  }
  

  /**
   * Gets the size
   * 
   * @return   The size value
   */
  public int size()
  {
    return items.size();
  }
  
  
  /**
   * Clears the list
   */
  public void clear()
  {
    items.setSize(0);
  }
  

  /**
   * Gets the Integer
   * 
   * @param index  The  index
   * @return       The int value, or 0 if it cannot be parsed
   */
  public int getInt(int index)
  {
    int result = 0;
    try
    {
      String temp = getItem(index);
      // A parse failure returns 0, so "0" and "abc" read the same.
      result = Integer.parseInt(temp);
    }
    catch (Exception e)
    {   
    }
    return result;
  }
  
  
  /**
   * Gets the Length
   * 
   * @param index  The index
   * @return       The Length value
   */
  public int getLength(int index)
  {          
    String temp = getItem(index);
    return temp.length();
  }
  

  /**
   * Gets the Index of
   * 
   * @param temp  The temp String
   * @return      The Index value
   */
  public int indexOf(String temp)
  {
    // Matches with equals, not by reference, and returns -1 when absent.
    return items.indexOf(temp);
  }
  

   /**
   * Gets the Index of, searching from a position
   * 
   * @param temp      The temp String
   * @param position  The position
   * @return          The Index value
   */
  public int indexOfFrom(String temp, int position)
  {
    return items.indexOf(temp, position);
  }
  

  /**
   * Removes an item
   * 
   * @param index  The index
   * @return       Always 0
   */
  public int removeItem(int index)
  {
    // Out-of-range indexes are ignored rather than thrown.
    if(index >= 0 && index < items.size())
    {
      items.removeElementAt(index);
    }
    return 0;
  }
  
  
  
  /**
   * To String values
   * 
   * @return   The String values
   */
  @Override
  public String toString()
  {
    StringBuilder s = new StringBuilder("[");
    if (items.size() > 0)
    {
      s.append(getItem(0));
      for (int i = 1; i < items.size(); i++)
      {
        s.append(",");
        s.append(getItem(i));
      }
    }
    s.append("]");
    return s.toString();
  } 
}
