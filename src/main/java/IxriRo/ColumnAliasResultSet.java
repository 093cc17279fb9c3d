package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * A result whose columns are named as the cache table names them: a given alias first (by
 * position), else the table column of the same name (case ignored), else the result's own name.
 */
public class ColumnAliasResultSet extends ResultSetBase {
  private final ColumnInfoIndex table;
  private final String[] aliases;
  private ColumnInfo[] metadata;

  public ColumnAliasResultSet(IResultSet rows, ColumnInfoIndex table, String[] aliases, ILogger logger) {
    super(rows);
    this.table = table;
    this.aliases = aliases;
  }

  @Override
  public ColumnInfo[] getMetadata() throws Exception {
    if (metadata == null) {
      ColumnInfo[] inner = a.getMetadata();
      metadata = new ColumnInfo[inner.length];
      for (int i = 0; i < inner.length; i++) {
        String name = inner[i].getColumnAlias() != null ? inner[i].getColumnAlias() : inner[i].getColumnName();
        if (aliases != null && i < aliases.length && aliases[i] != null) {
          name = aliases[i];
        } else if (table.find(name) != null) {
          name = table.find(name).getColumnName();
        }
        metadata[i] = ColumnInfoIndex.renamed(inner[i], name, name);
      }
    }
    return metadata;
  }
}
