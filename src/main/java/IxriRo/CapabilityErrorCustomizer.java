package IxriRo;

import cdata.sql.SqlParser;
import cdata.sql.StatementType;

/**
 * Supplied by a provider through DbOptions.TableCapabilityErrorCustomizer: the text added to the
 * error when a table refuses an INSERT, UPDATE, DELETE or UPSERT.
 */
public interface CapabilityErrorCustomizer {
  String customizeMessage(JdbcConnection connection, SqlParser parser, StatementType type) throws Exception;
}
