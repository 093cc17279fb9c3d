/*
 * Combines RowSource and IResultSet, adding row lookup by name, replacement of the current row, a
 * look-ahead check and a value converter.
 */
package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;

interface ExtendedResultSet extends RowSource, IResultSet {
   ResultSetWriter getRowByName(String name) throws Exception;

   void setCurrentRow(ResultSetWriter row);

   boolean hasNextRow() throws Exception;

   IValueConverter getValueConverter();
}
