/*
 * SAP HANA dialect of BaseDataAccess: it names itself, returns an empty timestamp function, and
 * replaces the base drop-if-exists and merge steps. The drop probes for the table by reading its
 * columns. The merge drops an existing destination before handing off to the base merge with
 * creation disabled.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlDropStatement;
import cdata.sql.SqlParser;
import cdata.sql.SqlTable;

public class SapHanaDialect extends BaseDataAccess {

    @Override
    public String getDialectName() {
        return "SAPHana";
    }

    /**
     * True for the dialect name or the driver class name, compared case-insensitively; null or
     * empty input gives false.
     */
    public static boolean isSapHanaName(String str) {
        return !StringUtils.isNullOrEmpty(str)
            && (StringUtils.equalsIgnoreCase(str, "SAPHana") 
            || StringUtils.equalsIgnoreCase(str, SapHanaDialect.driverClassName));
    }

    public SapHanaDialect(IDataConnection driver)	{
        super(driver);
    }

    public static final String connectionClassName = "cdata.jdbc.saphana.SAPHANAConnection";
    public static final String driverClassName = "cdata.jdbc.saphana.SAPHANADriver";

    @Override
    public String getDataAccessName()
    {
        return "CDATASAPHanaDataAccess";
    }

    @Override
    public String getTimestampFunction(boolean ignored) throws Exception {
        return "";
    }

    @Override
    public void dropTableIfExists(SqlTable table, boolean useFullyQualifiedName) throws Exception {
        boolean tableExists = false;
        try {
            // A table counts as existing only if it reports at least one column. Any error during
            // the probe counts as absent, and the drop is skipped.
            ColumnInfo[] columns = getColumns(table.getCatalog(), table.getSchema(), table.getName(), null);
            if (columns != null && columns.length > 0) {
                tableExists = true;
            }
        }
        catch (Exception ignored) { }

        if (tableExists) {
            SqlDropStatement dropStatement = new SqlDropStatement(null);
            dropStatement.setTable(table);
            SqlBuilder builder = SqlBuilder.createBuilder();
            builder.setStatement(dropStatement);

            // The DROP text comes from SqlBuilder and is parsed again into a query before running.
            SQLQuery query = new SQLQuery(SqlParser.Parse(builder.build()), 1);
            runQuery(query, null, 0);
        }
    }

    /**
     * Drops the destination table first when it is to be created.
     * @return The target table with applied changes 
     */
    @Override
    public SqlTable mergeIntoTable(SqlTable stagingTable, SqlTable destinationTable, boolean createDestTable, ExecutionOptions options) throws Exception
    {
        // The destination is dropped first only when the caller asked for it to be created.
        if (createDestTable) {
            dropTableIfExists(destinationTable, true);
        }

        SqlTable resultTable = super.mergeIntoTable(stagingTable, destinationTable, false, options); // DO NOT CREATE destTable here

        return resultTable;
    }
}
