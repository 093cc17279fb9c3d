package IxriRo;

/**
 * A provider's customized capabilities (DbOptions.CustomizedCapabilities): the bulk operations
 * (BULK_INSERT, BULK_UPDATE...) that a table supports.
 */
public interface BulkOperationProvider {
	public String[] getBulkOperations(String catalog, String schema, String table);
}
