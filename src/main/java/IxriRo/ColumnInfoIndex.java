package IxriRo;

import cdata.sql.ColumnInfo;

import java.util.Hashtable;

/**
 * The columns of a cache table by name (case ignored).
 */
public class ColumnInfoIndex {
  private final ColumnInfo[] columns;
  private final Hashtable<String, ColumnInfo> byName = new Hashtable<String, ColumnInfo>();

  public ColumnInfoIndex(ColumnInfo[] columns) {
    this.columns = columns == null ? new ColumnInfo[0] : columns;
    for (ColumnInfo c : this.columns) {
      if (c.getColumnName() != null) {
        byName.putIfAbsent(c.getColumnName().toLowerCase(), c);
      }
    }
  }

  public ColumnInfo[] getColumns() {
    return columns;
  }

  /** The column of this name, or null. */
  public ColumnInfo find(String name) {
    return name == null ? null : byName.get(name.toLowerCase());
  }

  /** Whether the table has a column of this name (OverrideResultSet). */
  public boolean containsColumn(String name) {
    return find(name) != null;
  }

  /** The table's column of this name, whose key flag overrides the result's (OverrideResultSet). */
  public ColumnInfo getOverride(String name) {
    return find(name);
  }

  /** A copy of the column at another place (ordinal). */
  static ColumnInfo renumbered(ColumnInfo c, int ordinal) {
    return ColumnInfo.createFrom(c, ordinal, c.getCatalogName(), c.getSchemaName(), c.getTableName(),
        c.getTableAlias(), c.getColumnName(), c.getColumnAlias(), c.getDataType(), c.getBinaryDataType(), c.getColumnSize(),
        c.getPrecision(), c.getScale(), c.getIsDbGenerated(), c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(),
        c.getIsReadonly(), c.getIsKey(), c.getIsAutoIncrement(), c.getDescription(), c.getReference());
  }

  /** A copy of the column under another name and alias. */
  static ColumnInfo renamed(ColumnInfo c, String name, String alias) {
    return ColumnInfo.createFrom(c, c.getOrdinal(), c.getCatalogName(), c.getSchemaName(), c.getTableName(),
        c.getTableAlias(), name, alias, c.getDataType(), c.getBinaryDataType(), c.getColumnSize(), c.getPrecision(),
        c.getScale(), c.getIsDbGenerated(), c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), c.getIsReadonly(),
        c.getIsKey(), c.getIsAutoIncrement(), c.getDescription(), c.getReference());
  }
}
