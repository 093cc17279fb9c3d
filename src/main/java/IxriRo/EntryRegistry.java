package IxriRo;

import cdata.sql.IDataStatement;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Process-wide registry of named entries, one per connection or statement, shared by all threads
 * through the static table.
 */
public class EntryRegistry
{

  /**
   * Keyed by entry name, and every read and write holds this table's lock.
   */
  private static Hashtable entries = new Hashtable();
  
  
   
  /**
   * Gets the Name
   * 
   * @param connection  The connection
   * @param controller  The controller
   * @return            The Name value
   */
  public static String acquireName(BaseStatement connection, DateTimeValue controller)
  {
    synchronized (entries)
    {
      // Lookup is by reference, so the same target always gets back its existing name. At most one
      // entry is created per target while the lock is held.
      RegistryEntry entry = findByConnection(connection);
      if (entry == null)
      {
        entry = new RegistryEntry(connection, controller);
        entries.put(entry.name, entry);
      }
      return entry.name;
    }
  }
  
  
  /**
   * Gets the statement name
   * 
   * @param statement   The connection statement
   * @param controller  The  controller
   * @return            The statement value
   */
  public static String acquireStatementName(IDataStatement statement, DateTimeValue controller)
  {
    synchronized (entries)
    {
      RegistryEntry entry = findByStatement(statement);
      if (entry == null)
      {
        entry = new RegistryEntry(statement, controller);
        entries.put(entry.name, entry);
      }
      return entry.name;
    }
  }
  

  /**
   * Finds the entries
   * 
   * @param controller  The controller
   * @param name        The name
   * @return            The found entries
   */
  public static RegistryEntry[] findEntries(String controller, String name)
  {
    synchronized (entries)
    {
      List temp = new ArrayList();
      // With no name, all entries are scanned and filtered by controller. A null controller
      // matches every entry.
      if (StringUtils.isEmpty(name))
      {
        for (Enumeration e = entries.keys(); e.hasMoreElements(); )
        {
          RegistryEntry entry = (RegistryEntry)entries.get((String)e.nextElement());
          if ((controller == null || StringUtils.sameText(controller, entry.controller)) &&
        		  (StringUtils.isEmpty(name) || StringUtils.sameText(name, entry.name)))
          {
            // Copies are returned so callers cannot change the registered entries.
            temp.add(entry.copy());
          }
        }
      }
      else
      {
        // With a name, only that entry is checked, by direct key lookup.
        RegistryEntry entry = getEntry(name);
        if(entry != null)
        {
          if (controller == null || StringUtils.sameText(entry.controller, controller))
          {
            temp.add(entry.copy());
          }
        }
      }
      return (RegistryEntry[]) temp.toArray(new RegistryEntry[temp.size()]);
    }
  }
  

  /**
   * Verifies if enabled
   * 
   * @param name  The name
   * @return      <code>true</code> or <code>false</code>
   */
  public static boolean isEnabled(String name)
  {
    if (name != null)
    {
      synchronized (entries)
      {
        RegistryEntry entry = getEntry(name);
        // Unknown or removed names read as disabled.
        if (entry == null) return false;
        return entry.enabled;
      }
    }
    return false;
  }
  

  /**
   * Sets the Enabled
   * 
   * @param name     The name
   * @param enabled  The enabled
   */
  public static void setEnabled(String name, boolean enabled)
  {
    if (name != null)
    {
      synchronized (entries)
      {
        RegistryEntry entry = getEntry(name);
        if (entry != null)
        {
          entry.enabled = enabled;
        }
      }
    }
  }
  

  /**
   * Adds the Usage
   * 
   * @param name  The name
   * @param l     The amount
   */
  public static void addUsage(String name, long l)
  {
    if (name != null)
    {
      synchronized (entries)
      {
        RegistryEntry entry = getEntry(name);
        if (entry != null)
        {
          // Usage accumulates across calls, and names that are not registered are ignored.
          entry.usage += l;
        }
      }
    }
  }
  

  /**
   * Removes the entry
   * 
   * @param name  The name
   */
  public static void remove(String name)
  {
    synchronized (entries)
    {
      if (entries.containsKey(name))
      {
        entries.remove(name);
      }
    }
  }
  
  
  /**
   * Finds connection entries
   * 
   * @param connection  The connection
   * @return            The connection value
   */
  public static RegistryEntry findByConnection(BaseStatement connection)
  {
    for (Enumeration e = entries.keys(); e.hasMoreElements(); )
    {
      RegistryEntry entry = (RegistryEntry)entries.get((String)e.nextElement());
      // Linear scan comparing targets by reference. acquireName calls this while holding the table
      // lock.
      if (connection == entry.getTarget())
      {
        return entry;
      }
    }
    return null;
  }
  

  /**
   * Finds the statements
   * 
   * @param statement  The statement
   * @return           The statement value
   */
  public static RegistryEntry findByStatement(IDataStatement statement)
  {
    for (Enumeration e = entries.keys(); e.hasMoreElements(); )
    {
      RegistryEntry entry = (RegistryEntry)entries.get((String)e.nextElement());
      if (statement == entry.getTarget())
      {
        return entry;
      }
    }
    return null;
  }
  
  
  /**
   * Gets the Entry value
   * 
   * @param name  The name
   * @return      The value
   */
  private static RegistryEntry getEntry(String name)
  {
    // The lock is re-entrant, so callers already holding it can call this.
    synchronized (entries)
    {
      if (entries.containsKey(name))
      {
        return (RegistryEntry)entries.get(name);
      }
      return null;
    }
  }
}
