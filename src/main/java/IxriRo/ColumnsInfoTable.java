/*
 * Produces a COLUMNS metadata table in the style of an information schema, with one row per column
 * of each table in each schema of the catalog. buildResultSet walks the schemas and collects table
 * names: just the table filter when one is set, otherwise all tables of the schema. It asks the
 * schema for each table's columns and turns each column into a row through buildColumnRow. A
 * failed lookup goes to the error handler when there is one, and that schema or table then
 * contributes no rows.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

final class ColumnsInfoTable
extends SelectMetaResultSet {
    public static final String COLUMNS_TABLE = "COLUMNS";

    public ColumnsInfoTable(SchemaConnection schemaConnection, ColumnInfo[] matchingColumns) {
        super(schemaConnection, matchingColumns);
    }

    @Override
    public IResultSet buildResultSet() throws Exception {
        ColumnInfo[] columnInfoArray;
        TableInfo[] tableInfoArray;
        ArrayList<ResultRow> rows = new ArrayList<ResultRow>();
        // Reused for each schema and cleared after it, so table names from one schema are not
        // looked up in the next.
        ArrayList<String> tableNames = new ArrayList<String>();
        for (NamedValue namedValue : this.getCatalog().schemas) {
            // A non-empty table filter replaces enumeration, and that single name is queried in
            // every schema.
            if (this.tableFilter != null && this.tableFilter.length() > 0) {
                tableNames.add(this.tableFilter);
            } else {
                tableInfoArray = new TableInfo[]{};
                try {
                    tableInfoArray = namedValue.value.getTables(null, null, null);
                }
                catch (Exception exception) {
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(0, name, StringUtils.getErrorMessage((Exception)exception));
                    }
                }
                for (TableInfo tableInfo : tableInfoArray) {
                    tableNames.add(tableInfo.getTableName());
                }
            }
            for (String table : tableNames) {
                columnInfoArray = new ColumnInfo[]{};
                try {
                    columnInfoArray = namedValue.value.getColumns(null, null, table);
                }
                catch (Exception exception) {
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(0, name, StringUtils.getErrorMessage((Exception)exception));
                    }
                }
                // Ordinal positions restart at 1 for each table.
                int ordinalPosition = 1;
                for (ColumnInfo columnInfo : columnInfoArray) {
                    rows.add(this.buildColumnRow(namedValue, columnInfo, ordinalPosition++));
                }
            }
            tableNames.clear();
        }
        return new ListResultSet(connection, rows, columns);
    }

    private ResultRow buildColumnRow(NamedValue namedValue, ColumnInfo columnInfo, int ordinalPosition) throws CodedException {
        int[] precisionAndScale;
        int columnSize;
        ResultRow resultRow = RowFactory.create();
        // Catalog, character set, collation, extra, privileges and comment are fixed values; only
        // the schema, names, nullability, type, size and key flag vary by column.
        resultRow.put("TABLE_CATALOG", "def");
        resultRow.put("TABLE_SCHEMA", namedValue.name);
        resultRow.put("TABLE_NAME", columnInfo.getTableName());
        resultRow.put("COLUMN_NAME", columnInfo.getColumnName());
        resultRow.put("ORDINAL_POSITION", "" + ordinalPosition);
        if (columnInfo.getIsNullable()) {
            resultRow.put("IS_NULLABLE", "YES");
        } else {
            resultRow.put("IS_NULLABLE", "NO");
        }
        int dataType = columnInfo.getDataType();
        precisionAndScale = new int[2];
        // precisionAndScale is handed to getDataTypeName and its two slots are read back
        // afterwards for the numeric columns and COLUMN_TYPE.
        resultRow.put("DATA_TYPE", TypeMapper.getDataTypeName(dataType, precisionAndScale));
        columnSize = columnInfo.getColumnSize();
        // Both character lengths report the raw column size, whatever the data type.
        resultRow.put("CHARACTER_MAXIMUM_LENGTH", "" + columnSize);
        resultRow.put("CHARACTER_OCTET_LENGTH", "" + columnSize);
        // A value of -1 in either slot leaves that numeric field out of the row.
        if (precisionAndScale[0] != -1) {
            resultRow.put("NUMERIC_PRECISION", "" + precisionAndScale[0]);
        }
        if (precisionAndScale[1] != -1) {
            resultRow.put("NUMERIC_SCALE", "" + precisionAndScale[1]);
        }
        resultRow.put("CHARACTER_SET_NAME", "utf8");
        resultRow.put("COLLATION_NAME", "utf8_general_ci");
        resultRow.put("COLUMN_TYPE", TypeMapper.getColumnType(dataType, columnSize, precisionAndScale[0], precisionAndScale[1], false));
        // Key columns are reported as PRI; all others get an empty key.
        if (columnInfo.getIsKey()) {
            resultRow.put("COLUMN_KEY", "PRI");
        } else {
            resultRow.put("COLUMN_KEY", "");
        }
        resultRow.put("EXTRA", "");
        resultRow.put("PRIVILEGES", "select,insert,update,references");
        resultRow.put("COLUMN_COMMENT", "");
        return resultRow;
    }
}
