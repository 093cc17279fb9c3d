/*
 * Describes a metadata query's selected columns as result-set metadata, while execute does
 * nothing. initMetaInfos builds the descriptions lazily from the query's select list and table,
 * only when none exist yet and the query has a select part, so metadata set earlier is kept. The
 * setters just store the catalog, schema, table and filter.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlTable;

abstract class SelectMetaResultSet extends SchemaResultSet
{
    protected SelectMetaResultSet(final SchemaConnection connection, final ColumnInfo[] cols) {
        super(connection, cols);
    }

    @Override
    public void initMetaInfos() {
        if ((this.metaInfos == null || this.metaInfos.length == 0) && this.query.getSelect() != null) {
            this.metaInfos = this.buildMetaInfos(this.query.getSelect().getColumns(), this.query.getSelect().getTable());
        }
    }

    // Every selected column is described as a VARCHAR (type 12) column.
    private MetaInfo[] buildMetaInfos(final SqlCollection<SqlColumn> columns, final SqlTable table) {
        final MetaInfo[] array = new MetaInfo[columns.size()];
        for (int i = 0; i < columns.size(); ++i) {
            final SqlColumn sqlColumn = columns.get(i);
            // The column index becomes the ordinal, and every column repeats the same table's
            // catalog, schema and name.
            array[i] = new MetaInfo(i, table.getCatalog(), table.getSchema(), table.getName(), null, sqlColumn.getColumnName(), sqlColumn.getAlias(), 12, 0, 2000, 0, 0, false, false, false, true, true, false, false, null, null, null);
        }
        return array;
    }

    @Override
    public void setCatalogName(final String g) {
        this.catalogName = g;
    }

    @Override
    public void setSchemaName(final String h) {
        this.schemaName = h;
    }

    @Override
    public void setFilter(final MetaFilter i) {
        this.filter = i;
    }

    @Override
    public void setTableName(final String j) {
        this.tableName = j;
    }

    @Override
    public void execute() throws Exception {
    }
}
