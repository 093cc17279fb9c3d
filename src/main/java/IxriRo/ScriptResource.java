/*
 * Plain data holder with public fields for a resource's name, table, schema, column and ordinal.
 */
package IxriRo;

public class ScriptResource {
  public String name;
  
  public String table;
  
  public String schema;
  
  public String column;
  
  public int ordinal;
}
