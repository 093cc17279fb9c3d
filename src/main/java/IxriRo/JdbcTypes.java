package IxriRo;

/**
 * DataTypes under another name, with the table-name checks some callers use.
 */
public class JdbcTypes extends DataTypes {
  protected JdbcTypes() {
  }

  public static final cdata.sql.ForeignKeyInfo[] EMPTY_FOREIGN_KEYS = new cdata.sql.ForeignKeyInfo[0];

  /** A name that is no pattern: not empty and without an unescaped % or _. */
  public static boolean isPlainName(String name) {
    return SearchFilter.create(name, null, false).mode == SearchFilter.NAME;
  }

  /** A table named with both its catalog and its schema. */
  public static boolean isQualified(String catalog, String schema, String table) {
    return !StringUtils.isNullOrEmpty(catalog) && !StringUtils.isNullOrEmpty(schema) && !StringUtils.isNullOrEmpty(table);
  }
}
