package IxriRo;

/**
 * A provider's extension for the extra columns of bulk operations (DbOptions.ExternalBulkInfoColumns);
 * the connection hands it out as getBulkColumnProvider() and getService(BulkColumnProvider.class).
 */
public interface BulkColumnProvider
{
}
