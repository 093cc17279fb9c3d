/*
 * Builds column metadata by loading rows for the inherited connection, table and schema, and
 * pairing them with the layout from getColumns(false).
 */
package IxriRo;

import java.util.Vector;

final class ColumnMetadataFetcher extends MetadataFetcher {

	@Override
	public MetadataResultBase createColumnMetadata() throws Exception {
        // load the result columns.
        ColumnInfo[] statColumns = MetadataColumns.getColumns(false);
        Vector columns = MetadataRows.load(connection, table, schema);
		return new MetadataResult(connection, statColumns, columns);
	}
}
