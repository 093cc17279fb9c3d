package IxriRo;

import cdata.sql.IDataAccess;

/**
 * Base of the data accesses over another vendor's JDBC driver that serve as replication targets
 * (Databricks, BigQuery, Dynamics CRM, Informix): an IDataAccess that takes bulk transfers and
 * names its transform events. The generic JDBC layer the targets share is not part of this build;
 * the CACHE statement recognizes a target by this type.
 */
public abstract class BaseDataAccess implements IDataAccess, BulkTransfer, TransformEventsProvider {
}
