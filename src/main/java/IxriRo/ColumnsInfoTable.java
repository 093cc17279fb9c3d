package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Produces one row per column for every table in every schema of the catalog, using the column set
 * of the COLUMNS metadata table.
 */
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
        ArrayList<ResultRow> arrayList = new ArrayList<ResultRow>();
        ArrayList<String> arrayList2 = new ArrayList<String>();
        // The table-name list is cleared after each schema, so names found in one schema are never
        // looked up in the next.
        for (NamedValue namedValue : this.getCatalog().schemas) {
            // A non-empty table filter is looked up as-is in every schema, with no check that the
            // table exists there.
            if (this.tableFilter != null && this.tableFilter.length() > 0) {
                arrayList2.add(this.tableFilter);
            } else {
                tableInfoArray = new TableInfo[]{};
                // If listing tables fails, the error goes to the error handler, if one is set, and
                // this schema adds no rows.
                try {
                    tableInfoArray = namedValue.value.getTables(null, null, null);
                }
                catch (Exception exception) {
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(0, name, StringUtils.getErrorMessage((Exception)exception));
                    }
                }
                for (TableInfo tableInfo : tableInfoArray) {
                    arrayList2.add(tableInfo.getTableName());
                }
            }
            for (String string : arrayList2) {
                columnInfoArray = new ColumnInfo[]{};
                // A failed column lookup yields no rows for that table and does not stop the
                // remaining tables.
                try {
                    columnInfoArray = namedValue.value.getColumns(null, null, string);
                }
                catch (Exception exception) {
                    if (this.errorHandler != null) {
                        this.errorHandler.onError(0, name, StringUtils.getErrorMessage((Exception)exception));
                    }
                }
                // Ordinal positions restart at 1 for each table.
                int n = 1;
                for (ColumnInfo columnInfo : columnInfoArray) {
                    arrayList.add(this.buildColumnRow(namedValue, columnInfo, n++));
                }
            }
            arrayList2.clear();
        }
        return new ListResultSet(connection, arrayList, columns);
    }

    private ResultRow buildColumnRow(NamedValue namedValue, ColumnInfo columnInfo, int n) throws CodedException {
        int[] nArray;
        int n2;
        ResultRow resultRow = RowFactory.create();
        resultRow.put("TABLE_CATALOG", "def");
        resultRow.put("TABLE_SCHEMA", namedValue.name);
        resultRow.put("TABLE_NAME", columnInfo.getTableName());
        resultRow.put("COLUMN_NAME", columnInfo.getColumnName());
        resultRow.put("ORDINAL_POSITION", "" + n);
        if (columnInfo.getIsNullable()) {
            resultRow.put("IS_NULLABLE", "YES");
        } else {
            resultRow.put("IS_NULLABLE", "NO");
        }
        int n3 = columnInfo.getDataType();
        // Receives precision and scale; -1 means not applicable, and the matching column is then
        // left unset in the row.
        nArray = new int[2];
        resultRow.put("DATA_TYPE", TypeMapper.getDataTypeName(n3, nArray));
        n2 = columnInfo.getColumnSize();
        resultRow.put("CHARACTER_MAXIMUM_LENGTH", "" + n2);
        resultRow.put("CHARACTER_OCTET_LENGTH", "" + n2);
        if (nArray[0] != -1) {
            resultRow.put("NUMERIC_PRECISION", "" + nArray[0]);
        }
        if (nArray[1] != -1) {
            resultRow.put("NUMERIC_SCALE", "" + nArray[1]);
        }
        resultRow.put("CHARACTER_SET_NAME", "utf8");
        resultRow.put("COLLATION_NAME", "utf8_general_ci");
        resultRow.put("COLUMN_TYPE", TypeMapper.getColumnType(n3, n2, nArray[0], nArray[1], false));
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
