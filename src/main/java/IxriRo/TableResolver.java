package IxriRo;

import cdata.sql.SqlTable;

/**
 * Maps a parsed table reference to its result; implementations may throw anything.
 */
public abstract interface TableResolver
{
    public abstract FileCacheTable resolveTable(SqlTable table)
            throws Exception;
}
