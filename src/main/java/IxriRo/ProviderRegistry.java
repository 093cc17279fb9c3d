package IxriRo;

import cdata.sql.DataAccessOptions;
import cdata.sql.DbOptionBuilder;
import cdata.sql.DbOptions;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IProviderOptionsExtension;

/**
 * Builds the data access of a connection: the ODBC source, with the engine's local evaluation
 * (ExecModel) over it when enhanced SQL is on.
 */
public final class ProviderRegistry {
	public static final DbOptionBuilder config = ConfigHolder.config;

	static {
		// EXEC reaches the ODBC source in ODBC's form of a call.
		config.config(DbOptions.RebuildExecIntoCall, true);
		// Whether the source has catalogs and schemas is its own answer, a connection at a time.
		config.config(DbOptions.ProviderOptionsExtensionClass, SourceOptions.class);
	}

	/**
	 * The driver's options, with SupportsMultipleCatalogs and SupportsMultipleSchemas as the
	 * connection's ODBC source tells them (OdbcDataAccess sets them when it opens).
	 */
	public static final class SourceOptions implements IProviderOptionsExtension {
		Boolean catalogs;
		Boolean schemas;

		public void initialize() {
		}

		public Object getConfig(DbOptions option) {
			Object source = option == DbOptions.SupportsMultipleCatalogs ? catalogs : option == DbOptions.SupportsMultipleSchemas ? schemas : null;
			return source != null ? source : config.getConfigAsObject(option);
		}
	}

	private ProviderRegistry() {
	}

	public static IDataAccess createDataAccess(IDataConnection connection, DataAccessOptions option) {
		IDataAccess odbc = new OdbcDataAccess(connection);
		return option == DataAccessOptions.EnhancedQuery ? new ExecModel(connection, odbc) : odbc;
	}
}
