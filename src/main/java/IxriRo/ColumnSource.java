/*
 * Exposes a list of column names and whether any columns exist.
 */
package IxriRo;

public interface ColumnSource
{
    String[] getColumnNames();
    boolean hasColumns();
}
