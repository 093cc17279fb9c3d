package IxriRo;

/**
 * Holds a column's name, table, schema, source column and ordinal.
 */
public class ColumnInfo2 {
  public String name;
  
  public String table;
  
  public String schema;
  
  public String column;
  
  public int ordinal;
}
