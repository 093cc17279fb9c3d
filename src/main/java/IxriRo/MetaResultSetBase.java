package IxriRo;

/**
 * The base of statements that the driver answers itself from its own metadata and views (meta
 * queries, local views, schema cache resets) instead of handing the SQL to the source.
 */
public abstract class MetaResultSetBase extends BaseStatement {
}
