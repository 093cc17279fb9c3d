package IxriRo;

import cdata.sql.IResultSet;

/**
 * RESET SCHEMA CACHE: drops the metadata that the connection and its data access chain hold, so
 * the next query reads it from the source again.
 */
class SchemaCacheReset extends MetaResultSetBase {
  @Override
  public IResultSet executeQuery() throws Exception {
    connection.resetMetaCache();
    for (cdata.sql.IDataAccess access = getDataAccess(); access != null; access = access.getNext()) {
      access.reset();
    }
    return new EmptyResultFactory(connection, null).setRowsAffected(0).build();
  }
}
