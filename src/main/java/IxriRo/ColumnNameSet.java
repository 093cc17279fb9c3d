package IxriRo;

import cdata.sql.ColumnInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * The names of a set of columns, looked up without regard to case.
 */
public class ColumnNameSet {
  private final Set<String> names = new HashSet<String>();

  public ColumnNameSet(ColumnInfo[] columns) {
    for (ColumnInfo c : columns) {
      if (c.getColumnName() != null) {
        names.add(c.getColumnName().toLowerCase());
      }
    }
  }

  public boolean contains(String name) {
    return name != null && names.contains(name.toLowerCase());
  }
}
