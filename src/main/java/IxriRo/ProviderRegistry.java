package IxriRo;

import cdata.sql.DataAccessOptions;
import cdata.sql.DbOptionBuilder;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

/**
 * Builds the data access of a connection: the ODBC source, with the engine's local evaluation
 * (ExecModel) over it when enhanced SQL is on.
 */
public final class ProviderRegistry {
	public static final DbOptionBuilder config = ConfigHolder.config;

	static {
		// EXEC reaches the ODBC source in ODBC's form of a call.
		config.config(DbOptions.RebuildExecIntoCall, true);
	}

	private ProviderRegistry() {
	}

	public static IDataAccess createDataAccess(IDataConnection connection, DataAccessOptions option) {
		IDataAccess odbc = new OdbcDataAccess(connection);
		return option == DataAccessOptions.EnhancedQuery ? new ExecModel(connection, odbc) : odbc;
	}
}
