/*
 * Maps a parsed SQL table reference to a TempTable; implementations may throw.
 */
package IxriRo;

import cdata.sql.SqlTable;

public abstract interface TableResolver
{
    public abstract TempTable resolveTable(SqlTable table)
            throws Exception;
}
