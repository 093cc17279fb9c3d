/*
 * Defines the cached table that holds index metadata rows. The constructor declares fifteen
 * columns and prebuilds the select, delete and insert statements. The select and delete methods
 * filter by catalog, schema and table, and the insert parser comes from the inherited helper.
 * readIndexes turns a result set laid out in the select list's order back into IndexInfo objects
 * and stores the first row's create time on the table.
 */
package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

class IndexMetadataTable extends CachedTable {
    
    public static final String TABLE_NAME = "sys_metadata_indexes";
    public static final String INDEX_COLUMN         = "Index";
    public static final String ORDINAL_COLUMN       = "Ordinal";
    public static final String CATALOG_NAME_COLUMN  = "CatalogName";
    public static final String SCHEMA_NAME_COLUMN   = "SchemaName";
    public static final String TABLE_NAME_COLUMN    = "TableName";
    public static final String INDEX_NAME_COLUMN    = "IndexName";
    public static final String COLUMN_NAME_COLUMN   = "ColumnName";
    public static final String SORT_ORDER_COLUMN    = "SortOrder";
    public static final String IS_UNIQUE_COLUMN     = "IsUnique";
    public static final String IS_PRIMARY_COLUMN    = "IsPrimary";
    public static final String TYPE_COLUMN          = "Type";
    public static final String EXTRA_INFO_COLUMN    = "ExtraInfo";
    public static final String CREATE_TIME_COLUMN   = "CreateTime";
    public static final String VERSION_COLUMN       = "Version";
    public static final String EDITION_COLUMN       = "Edition";

    public IndexMetadataTable(SqlTable table) {
        // The count passed here equals the number of column definitions added below.
        this.initialize (table, 15);
        columnDefinitions.add (createColumn (INDEX_COLUMN, "INTEGER", null));

        columnDefinitions.add (createColumn (ORDINAL_COLUMN, "INTEGER", null));
        columnDefinitions.add (createColumn (CATALOG_NAME_COLUMN, "VARCHAR", "512"));
        columnDefinitions.add (createColumn (SCHEMA_NAME_COLUMN, "VARCHAR", "512"));
        columnDefinitions.add (createColumn (TABLE_NAME_COLUMN, "VARCHAR", "512"));
        // ColumnName is defined before IndexName, unlike the order of the constants above; the
        // select and insert lists use this same order, and readIndexes relies on it.
        columnDefinitions.add (createColumn (COLUMN_NAME_COLUMN, "VARCHAR", "512"));
        columnDefinitions.add (createColumn (INDEX_NAME_COLUMN, "VARCHAR", "512"));
        columnDefinitions.add (createColumn (SORT_ORDER_COLUMN, "VARCHAR", "20"));
        columnDefinitions.add (createColumn (IS_UNIQUE_COLUMN, "BIT", null));
        columnDefinitions.add (createColumn (IS_PRIMARY_COLUMN, "BIT", null));

        columnDefinitions.add (createColumn (TYPE_COLUMN, "INTEGER", null));
        columnDefinitions.add (createColumn (EXTRA_INFO_COLUMN, "TEXT", "10000"));
        columnDefinitions.add (createColumn (CREATE_TIME_COLUMN, "TIMESTAMP", null));
        columnDefinitions.add (createColumn (VERSION_COLUMN, "VARCHAR", "50"));
        columnDefinitions.add (createColumn (EDITION_COLUMN, "VARCHAR", "50"));
        
        // The select list leaves out Index, which appears only as the last argument, so result
        // position 0 is Ordinal, 4 is ColumnName, 5 is IndexName and 11 is CreateTime; readIndexes
        // reads by exactly these positions.
        selectStatement = buildSelect(
            new String[] { ORDINAL_COLUMN, CATALOG_NAME_COLUMN, 
                            SCHEMA_NAME_COLUMN, TABLE_NAME_COLUMN, 
                            COLUMN_NAME_COLUMN, INDEX_NAME_COLUMN, 
                            SORT_ORDER_COLUMN, IS_UNIQUE_COLUMN, 
                            IS_PRIMARY_COLUMN, TYPE_COLUMN, 
                            EXTRA_INFO_COLUMN, CREATE_TIME_COLUMN,
                            VERSION_COLUMN, EDITION_COLUMN},
            null,
            null,
            new String[] {INDEX_COLUMN});
        
        deleteStatement = buildDelete((String[])null, (Object[])null);
            
        // Placeholders @p0 to @p12 map in order to Index through CreateTime, while Version and
        // Edition take versionValue and editionValue directly, so an insert binds thirteen
        // parameters for fifteen columns.
        insertStatement = buildInsert(
                new String[] {INDEX_COLUMN, ORDINAL_COLUMN, CATALOG_NAME_COLUMN, 
                        SCHEMA_NAME_COLUMN, TABLE_NAME_COLUMN, COLUMN_NAME_COLUMN, 
                        INDEX_NAME_COLUMN, SORT_ORDER_COLUMN, IS_UNIQUE_COLUMN, 
                        IS_PRIMARY_COLUMN, TYPE_COLUMN, EXTRA_INFO_COLUMN, 
                        CREATE_TIME_COLUMN, VERSION_COLUMN, EDITION_COLUMN},
                
                new Object[] {
                        new SqlValueExpression("@p0"), new SqlValueExpression("@p1"),
                        new SqlValueExpression("@p2"), new SqlValueExpression("@p3"),
                        new SqlValueExpression("@p4"), new SqlValueExpression("@p5"),
                        new SqlValueExpression("@p6"), new SqlValueExpression("@p7"),
                        new SqlValueExpression("@p8"), new SqlValueExpression("@p9"),
                        new SqlValueExpression("@p10"), new SqlValueExpression("@p11"),
                        new SqlValueExpression("@p12"), versionValue, editionValue});

    }

    /** A null argument does not filter. */
    public StatementExecutor selectIndexes(String catalog, String schema, String table) {
        // Each column name is paired with the value at the same position, so the argument order
        // catalog, schema, table must match the name array.
        return select(new String[] {CATALOG_NAME_COLUMN, SCHEMA_NAME_COLUMN, TABLE_NAME_COLUMN}, new Object[] {catalog, schema, table}, false);
    }

    public StatementExecutor deleteIndexes(String catalog, String schema, String table) {
        // Uses the same three column names and value order as selectIndexes.
        return delete(new String[] {CATALOG_NAME_COLUMN, SCHEMA_NAME_COLUMN, TABLE_NAME_COLUMN}, new Object[] {catalog, schema, table}, false);
    }

    public SqlParser indexInsertParser() {
        return insertParser();
    }

    /**
     * Each row becomes one IndexInfo in row order; a result set with no rows leaves the list
     * without items.
     */
    public IndexInfo[] readIndexes(IResultSet rows) throws Exception {
        IndexInfoList columns = new IndexInfoList();
        InfoSerializer ser = new InfoSerializer();
        // Only the first row's CreateTime, at position 11, is stored; later rows' create times are
        // never read.
        boolean isFirst = true;
        while (rows.next()) {
            if (isFirst) {
                isFirst = false;
                setCreateTime (rows.getValue (11, java.sql.Types.TIMESTAMP));
            }
            
            // Unboxing a null Ordinal, IsUnique, IsPrimary or Type value throws a
            // NullPointerException, so these columns need a value in every row.
            int ord = (Integer)rows.getValue(0, java.sql.Types.INTEGER);
            String cat = (String)rows.getValue(1, java.sql.Types.VARCHAR);
            String sch = (String)rows.getValue(2, java.sql.Types.VARCHAR);
            String tab = (String)rows.getValue(3, java.sql.Types.VARCHAR);
            String col = (String)rows.getValue(4, java.sql.Types.VARCHAR);
            String name = (String)rows.getValue(5, java.sql.Types.VARCHAR);
            String order = (String)rows.getValue(6, java.sql.Types.VARCHAR);
            boolean isUnique = (Boolean)rows.getValue(7, java.sql.Types.BOOLEAN);
            boolean isPrimary = (Boolean)rows.getValue(8, java.sql.Types.BOOLEAN);
            int type = (Integer)rows.getValue(9, java.sql.Types.INTEGER);
            String extraInfo = (String)rows.getValue(10, java.sql.Types.VARCHAR);
            
            // The constructor takes the index name before the column name, the reverse of their
            // result positions, and the sort order after the type; the ExtraInfo text is parsed by
            // InfoSerializer before it is passed in.
            IndexInfo columnInfo = new IndexInfo (cat, sch, tab, name, col, 
                                        isUnique, isPrimary, type, order, ord, 
                                        ser.parse (extraInfo));
            columns.addItem(columnInfo);
        }
        return columns.getIndexInfos();
    }   

}
