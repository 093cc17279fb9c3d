package IxriRo;

/**
 * DataTypes under another name, with the table-name checks some callers use.
 */
public class JdbcTypes extends DataTypes {
  protected JdbcTypes() {
  }

  /** A table named with both its catalog and its schema. */
  public static boolean isQualified(String catalog, String schema, String table) {
    return !StringUtils.isNullOrEmpty(catalog) && !StringUtils.isNullOrEmpty(schema) && !StringUtils.isNullOrEmpty(table);
  }
}
