package IxriRo;

import cdata.sql.SqlModifier;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

/**
 * Qualifies the target table of a statement (the table a CACHE statement writes) with a catalog
 * and schema. Flags: 1 sets the catalog, 2 the schema, 4 keeps a catalog or schema the table
 * already names.
 */
public class SqlStatementModifier extends SqlModifier {
  private String catalog;
  private String schema;
  private int flags;

  public void setCatalog(String catalog) {
    this.catalog = catalog;
  }

  public void setSchema(String schema) {
    this.schema = schema;
  }

  public void setFlags(int flags) {
    this.flags = flags;
  }

  @Override
  public boolean modify(SqlParser parser) throws Exception {
    SqlStatement statement = parser.getStatement();
    SqlTable table = statement == null ? null : statement.getTable();
    if (table == null) {
      return false;
    }
    boolean keep = (flags & 4) != 0;
    SqlTable.Builder b = SqlTable.createBuilder(table);
    boolean changed = false;
    if ((flags & 1) != 0 && !StringUtils.isNullOrEmpty(catalog) && !(keep && !StringUtils.isNullOrEmpty(table.getCatalog()))) {
      b.setCatalog(catalog);
      changed = true;
    }
    if ((flags & 2) != 0 && !StringUtils.isNullOrEmpty(schema) && !(keep && !StringUtils.isNullOrEmpty(table.getSchema()))) {
      b.setSchema(schema);
      changed = true;
    }
    if (changed) {
      statement.setTable(b.build());
    }
    return changed;
  }
}
