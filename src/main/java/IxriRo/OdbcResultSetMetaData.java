package IxriRo;

import cdata.jdbc.jdbcodbc.IntegerRef;
import cdata.jdbc.jdbcodbc.OdbcSql;
import cdata.jdbc.jdbcodbc.StringRef;
import cdata.sql.ColumnInfo;
import cdata.sql.SqlStatement;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 *  An implementation of the ResultSetMetaData interface for the jdbc-odbc bridge.
 */

public class OdbcResultSetMetaData implements ResultSetMetaData {

    /**
     * Holds the result set; when present it supplies the column map, the ODBC version and the
     * connection.
     */
    OdbcResultSet resultSet;
    OdbcStatement statement;
    /**
     * Every ODBC return code goes through checkError on this object.
     */
    protected OdbcStatementBase errorHandler;
    protected long statementHandle;
    /**
     * Driver columns plus extra columns; every array below has this length and stays null until
     * load runs.
     */
    protected int columnCount;
    protected boolean loaded;
    protected int[] columnTypes;
    protected int[] columnOdbcTypes;
    protected String[] columnNames;
    protected String[] tableNames;
    protected boolean[] caseSensitive;
    protected String[] catalogNames;
    protected String[] columnLabels;
    protected int[] displaySizes;
    protected int[] nullable;
    protected int[] precisions;
    protected int[] scales;
    protected String[] schemaNames;
    protected boolean[] searchable;
    protected String[] typeNames;
    protected boolean[] signed;
    protected boolean[] autoIncrement;
    /**
     * Raw driver value: only 0 reads as read-only and only 1 as writable.
     */
    protected int[] writable;


    public OdbcResultSetMetaData(OdbcConnection connection, ColumnInfo[] cols, SqlStatement stmt)
    {
    }

    protected OdbcResultSetMetaData (OdbcResultSet resultSet, OdbcStatement statement, long statementHandle)
    throws SQLException
    {
        this.statement = statement;
        this.resultSet = resultSet;
        this.statementHandle = statementHandle;
        // The result set wins over the statement as error handler; with neither, errors have no
        // route, so construction fails.
        if (resultSet != null)
        {
            this.errorHandler = resultSet;
        }
        else if (statement != null)
        {
            this.errorHandler = statement;
        }
        else
        {
            throw new SQLException("Internal error: Invalid parameters of OdbcResultSetMetaData constructor");
        }

    }

    void load() throws SQLException
    {
        loadWithExtras(null);
    }

    /**
     * Fills every per-column array from the driver, then appends the extra columns after the
     * driver columns.
     */
    void loadWithExtras(ExtraColumn[] extraColumns) throws SQLException
    {
        // Runs once only: a later call, even with different extras, returns without effect.
        if (loaded)
        {
            return;
        }

        /*
         * Retrieve column count
         */
        IntegerRef count = new IntegerRef();
        StringRef identifier = new StringRef();

        // Reset before each call so a call that writes nothing reads as 0.
        count.setValue(0);
        errorHandler.checkError(OdbcSql.SQLNumResultCols(statementHandle, count));
        int resultColumns = count.getValue();
        // With 5 driver columns and 2 extras, columnCount is 7 and the arrays have 7 slots.
        columnCount = resultColumns;
        if (extraColumns != null)
        {
            columnCount += extraColumns.length;
        }

        columnTypes = new int[columnCount];
        columnOdbcTypes = new int[columnCount];
        columnNames = new String[columnCount];
        tableNames = new String[columnCount];
        caseSensitive = new boolean[columnCount];
        catalogNames = new String[columnCount];
        columnLabels = new String[columnCount];
        displaySizes = new int[columnCount];
        nullable = new int[columnCount];
        precisions = new int[columnCount];
        scales = new int[columnCount];
        schemaNames = new String[columnCount];
        searchable = new boolean[columnCount];
        typeNames = new String[columnCount];
        signed = new boolean[columnCount];
        autoIncrement = new boolean[columnCount];
        writable = new int[columnCount];

        // When the result set is null the constructor guarantees the statement is not.
        OdbcConnection conn = (resultSet != null) ? resultSet.connection : statement.connection; //the connection is taken from the result set if there is one, otherwise from the statement
        TypeOptions flags = new TypeOptions();
        flags.parse(conn.settings.getConnectionProperty("ignoretypes"));
        // Only driver columns are queried; ODBC column numbers are 1-based, hence i + 1.
        for (int i = 0; i < resultColumns; i++)
        {

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 2, count));
            columnOdbcTypes[i] = count.getValue();
            columnTypes[i] = OdbcTypes.toJdbcType(count.getValue(), !flags.ignoreTypes);

            // Cleared before each lookup so a value from the previous attribute is not carried
            // over.
            identifier.clear();
            short result = OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 1, identifier, errorHandler.getCharset(), conn.getStringMode());
            // On ODBC 3 a negative return retries with the next attribute; before ODBC 3 there is
            // no retry.
            if (getOdbcVersion() >= 3) //fall back to SQL_DESC_NAME, then to SQL_DESC_BASE_COLUMN_NAME
            {
                if (result < 0) //check for error SQL_ERROR SQL_INVALID_HANDLE
                {
                    errorHandler.checkError((short) 1);
                    identifier.clear();
                    result = OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 1011, identifier, errorHandler.getCharset(), conn.getStringMode());
                }
                if (result < 0) //check for error SQL_ERROR SQL_INVALID_HANDLE
                {
                    errorHandler.checkError((short) 1);
                    identifier.clear();
                    result = OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 22, identifier, errorHandler.getCharset(), conn.getStringMode());
                }
            }
            // Only the last attempt's return code is checked here.
            errorHandler.checkError(result);
            columnNames[i] = identifier.getValue();


            identifier.clear();
            errorHandler.checkError(OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 15, identifier, errorHandler.getCharset(), conn.getStringMode()));
            tableNames[i] = identifier.getValue();

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 12, count));
            caseSensitive[i] = (count.getValue() != 0);

            identifier.clear();
            errorHandler.checkError(OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 17, identifier, errorHandler.getCharset(), conn.getStringMode()));
            catalogNames[i] = identifier.getValue();

            identifier.clear();
            errorHandler.checkError(OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 18, identifier, errorHandler.getCharset(), conn.getStringMode()));
            columnLabels[i] = identifier.getValue();

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 6, count));
            displaySizes[i] = count.getValue();

            count.setValue(0);
            // ODBC 3 and older drivers take different attribute numbers for nullability and scale.
            // Precision is SQL_COLUMN_PRECISION on both, the column size that JDBC's precision is:
            // ODBC 3's SQL_DESC_PRECISION gives none for a character column (0 on PostgreSQL).
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, (getOdbcVersion() >= 3)? 1008: 7, count));
            nullable[i] = OdbcTypes.toJdbcNullability(count.getValue());

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 4, count));
            precisions[i] = count.getValue();

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, (getOdbcVersion() >= 3)? 1006: 5, count));
            scales[i] = count.getValue();

            identifier.clear();
            errorHandler.checkError(OdbcSql.SQLColAttributeAsString(statementHandle, i + 1, 16, identifier, errorHandler.getCharset(), conn.getStringMode()));
            schemaNames[i] = identifier.getValue();

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 13, count));
            // Any other value gives false.
            searchable[i] = (count.getValue() == 3); //SQL_PRED_SEARCHABLE

            identifier.clear();
            errorHandler.checkError(OdbcSql.SQLColAttributeAsString2(statementHandle, i + 1, 14, identifier, errorHandler.getCharset(), conn.getStringMode()));
            typeNames[i] = identifier.getValue();

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 8, count));
            // The attribute reports unsignedness, so 0 means signed.
            signed[i] = (count.getValue() == 0); //SQL_UNSIGNED

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 11, count));
            autoIncrement[i] = (count.getValue() != 0);

            count.setValue(0);
            errorHandler.checkError(OdbcSql.SQLColAttributeAsInt(statementHandle, i + 1, 10, count));
            writable[i] = count.getValue();

        }


        if (extraColumns != null)
        {
            for (int i = 0; i < extraColumns.length; i++)
            {
                // Extras follow the driver columns: with 5 driver columns, extra 0 lands at index
                // 5, column 6.
                int offset = i + resultColumns;
                ExtraColumn c = extraColumns[i];
                short odbcType = OdbcTypes.toOdbcType(c.type, 0, getOdbcVersion());

                // Apart from type, name, label and display size, extras get fixed placeholder
                // metadata.
                columnTypes[offset] = c.type;
                columnOdbcTypes[offset] = odbcType;
                columnNames[offset] = c.name;
                tableNames[offset] = "";
                caseSensitive[offset] = false;
                catalogNames[offset] = "";
                columnLabels[offset] = c.label;
                displaySizes[offset] = c.displaySize;
                nullable[offset] = 0;
                precisions[offset] = 0;
                scales[offset] = 0;
                schemaNames[offset] = "";
                searchable[offset] = false;
                typeNames[offset] = "";
                signed[offset] = false;
                autoIncrement[offset] = false;
                writable[offset] = 0;
            }
        }

        // Set last, so an exception above leaves loaded false and the next call rebuilds every
        // array.
        loaded = true;

    }

    /**
     * The 1-based index is checked against the visible count, the column map's when active, before
     * it is mapped.
     */
    private void checkColumnIndex(int column)
    throws  SQLException
    {
        if (column < 1 || column > getColumnCount())
        {
            throw new SQLException("Column index out of range");
        }
    }

    /**
     * Returns a 1-based source index, hence the -1 in callers; without a result set it is the column.
     */
    private int mapIndex(int column)
    {
        return (resultSet != null) ? resultSet.columnMap.toSourceIndex(column) : column;
    }

    public int getColumnOdbcType(int column) throws SQLException
    {
        checkColumnIndex(column);
        return this.columnOdbcTypes[mapIndex(column)-1];
    }

    /**
    * Returns the number of columns contained in the object this ResultSetMetaData describes.
    * @return the number of columns
    */
    @Override
    public int getColumnCount() throws SQLException
    {
        // While the column map is active its count is reported instead of the loaded count.
        return (resultSet != null && resultSet.columnMap.isActive()) ? resultSet.columnMap.getColumnCount() : columnCount;
    }

    /**
    * Indicates whether the designated column is automatically numbered.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if the column is automatically numbered, false otherwise
    */
    @Override
    public boolean isAutoIncrement(int column) throws SQLException
    {
        // Accessors read the arrays directly and never call load themselves.
        checkColumnIndex(column);
        return autoIncrement[mapIndex(column)-1];
    }

    /**
    * Indicates whether a column's case matters.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if the column is case-sensitive, false otherwise
    */
    @Override
    public boolean isCaseSensitive(int column) throws SQLException
    {
        checkColumnIndex(column);
        return caseSensitive[mapIndex(column)-1];
    }

    /**
    * Indicates whether the designated column can be used in a where clause.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if the column is used in a where clause, false otherwise
    */
    @Override
    public boolean isSearchable(int column) throws SQLException
    {
        checkColumnIndex(column);
        return searchable[mapIndex(column)-1];
    }

    /**
    * Indicates whether a column is a cash value. Always false.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return false
    */
    @Override
    public boolean isCurrency(int column) throws SQLException
    {
        // No index check, so an out-of-range column returns false instead of throwing.
        return false;
    }

    /**
    * Indicates the nullability of values in the designated column.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return one of the following three constants indicating the nullability
    * of the column:
    *   <UL>
    *   <LI> ResultSetMetaData.columnNoNulls
    *   <LI> ResultSetMetaData.columnNullable
    *   <LI> ResultSetMetaData.columnNullableUnknown
    *   </UL>
    */
    @Override
    public int isNullable(int column) throws SQLException
    {
        checkColumnIndex(column);
        return nullable[mapIndex(column)-1];
    }

    /**
    * Indicates whether values in the designated column are signed numbers.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if values are signed, false otherwise
    */
    @Override
    public boolean isSigned(int column) throws SQLException
    {
        checkColumnIndex(column);
        return signed[mapIndex(column)-1];
    }

    /**
    * Indicates the designated column's normal maximum width in characters.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return the number of characters
    */
    @Override
    public int getColumnDisplaySize(int column) throws SQLException
    {
        checkColumnIndex(column);
        return displaySizes[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's suggested title for use in printouts and displays.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return the suggested column title
    */
    @Override
    public String getColumnLabel(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columnLabels[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's name.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return the column name
    */
    @Override
    public String getColumnName(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columnNames[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's table's schema.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return the name of the column's schema
    */
    @Override
    public String getSchemaName(int column) throws SQLException
    {
        checkColumnIndex(column);
        return schemaNames[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's precision.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return precision
    */
    @Override
    public int getPrecision(int column) throws SQLException
    {
        checkColumnIndex(column);
        return precisions[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's number of digits after the decimal point.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return scale
    */
    @Override
    public int getScale(int column) throws SQLException
    {
        checkColumnIndex(column);
        return scales[mapIndex(column)-1];
    }

    /**
    * Get the designated column's table name.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return table name or "" if not applicable
    */
    @Override
    public String getTableName(int column) throws SQLException
    {
        checkColumnIndex(column);
        return tableNames[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's table's catalog name.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return the name of the column's catalog or "" if not applicable
    */
    @Override
    public String getCatalogName(int column) throws SQLException
    {
        checkColumnIndex(column);
        return catalogNames[mapIndex(column)-1];
    }

    /**
    * Gets the designated column's SQL type.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return SQL type from java.sql.Types
    */
    @Override
    public int getColumnType(int column) throws SQLException
    {
        checkColumnIndex(column);
        return columnTypes[mapIndex(column)-1];
    }

    /**
    * Retrieves the designated column's database-specific type name.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return type name used by the database
    */
    @Override
    public String getColumnTypeName(int column) throws SQLException
    {
        checkColumnIndex(column);
        return typeNames[mapIndex(column)-1];
    }

    /**
    * Indicates whether the designated column is definitely not writable.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if the column is read-only, false otherwise
    */
    @Override
    public boolean isReadOnly(int column) throws SQLException
    {
        checkColumnIndex(column);
        // Values other than 0 and 1 make both isReadOnly and isWritable false.
        return writable[mapIndex(column)-1] == 0;
    }

    /**
    * Indicates whether it's possible for a write on the designated column to succeed.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if the column is possibly writable, false otherwise
    */
    @Override
    public boolean isWritable(int column) throws SQLException
    {
        checkColumnIndex(column);
        return writable[mapIndex(column)-1] == 1;
    }

    /**
    * Indicates whether a write on the designated column will definitely succeed.
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return true if the column is definitely writable, false otherwise
    */
    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException
    {
        checkColumnIndex(column);
        // Same test as isWritable.
        return writable[mapIndex(column)-1] == 1;
    }

    /**
    * Gets the name of the class corresponding to the column
    *
    * @param column the index of the column. The first column is 1, the second is 2, ...
    * @return class name
    */
    @Override
    public String getColumnClassName(int column) throws SQLException
    {
        checkColumnIndex(column);
        return OdbcTypes.getClassName(columnTypes[mapIndex(column)-1]);
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        // Never unwraps: null for any interface.
        return null;
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        return false;
    }

    /** Replaces the name and the label of the designated column. */
    protected void setNameAndLabel(int column, String name, String label)
    throws SQLException
    {
        checkColumnIndex(column);
        // The index is in the visible numbering; the change lands in the source slot.
        int idx = mapIndex(column)-1;
        this.columnNames[idx] = name;
        this.columnLabels[idx] = label;
    }

    protected long getOdbcVersion()
    {
        // Result set first, then statement; 3 when neither is set.
        if (resultSet != null)
            return resultSet.getODBCVersion();
        else if (statement != null)
            return statement.getODBCVersion();
        else
            return 3;
    }

}
