package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.ProxyIDataAccess;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

/**
 * Wraps each metadata call of the wrapped data access in a telemetry span, records the lookup
 * filters as attributes, then delegates unchanged.
 */
public class MetadataDataAccess extends ProxyIDataAccess {
	private static String catalogsPath;
	private static String schemasPath;
	private static String tablesPath;
	private static String columnsPath;
	private static String proceduresPath;
	private static String procedureParamsPath;
	private static String primaryKeysPath;
	private static String foreignKeysPath;
	private static String functionsPath;
	private static String functionParamsPath;

	public MetadataDataAccess(IDataConnection idataconnection, IDataAccess idataaccess) {
		super(idataconnection, idataaccess);
	}

	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		// Each method opens its own span, named by the matching static path, so every kind of
		// metadata lookup is reported separately.
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(catalogsPath);
		Throwable throwable = null;
		CatalogInfo[] result;
		try {
			// start() sits inside the try so that a failure there still reaches the finally block
			// and the span is closed.
			span.start();
			result = super.getCatalogs();
		} catch (Throwable x) {
			throwable = x;
			// The original throwable is rethrown as is, so callers see the delegate's failure, not
			// a telemetry one.
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						// If closing fails while an exception is already propagating, the close
						// failure is attached as suppressed instead of replacing the original.
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public SchemaInfo[] getSchemas(String s) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(schemasPath);
		Throwable throwable = null;
		SchemaInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			result = super.getSchemas(s);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public TableInfo[] getTables(String s, String s1, String s2, String as[]) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(tablesPath);
		Throwable throwable = null;
		TableInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.table", s2);
			// The table-type filter is passed through but not recorded on the span.
			result = super.getTables(s, s1, s2, as);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public ColumnInfo[] getColumns(String s, String s1, String s2, String s3) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(columnsPath);
		Throwable throwable = null;
		ColumnInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.table", s2);
			// The column-name pattern is passed through but not recorded on the span.
			result = super.getColumns(s, s1, s2, s3);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public SpInfo[] getProcedures(String s, String s1, String s2) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(proceduresPath);
		Throwable throwable = null;
		SpInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			// Only catalog and schema are recorded here; the procedure-name pattern is not.
			result = super.getProcedures(s, s1, s2);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public SpParameterInfo[] getProcedureParameters(String s, String s1, String s2) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(procedureParamsPath);
		Throwable throwable = null;
		SpParameterInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.procedure", s2);
			result = super.getProcedureParameters(s, s1, s2);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String s, String s1, String s2) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(primaryKeysPath);
		Throwable throwable = null;
		PrimaryKeyInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.table", s2);
			result = super.getPrimaryKeys(s, s1, s2);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public ForeignKeyInfo[] getForeignKeys(String s, String s1, String s2, int i)
			throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(foreignKeysPath);
		Throwable throwable = null;
		ForeignKeyInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.table", s2);
			// The trailing int argument is passed through unrecorded.
			result = super.getForeignKeys(s, s1, s2, i);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public SpInfo[] getFunctions(String s, String s1, String s2) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(functionsPath);
		Throwable throwable = null;
		SpInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.function", s2);
			result = super.getFunctions(s, s1, s2);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	@Override
	public SpParameterInfo[] getFunctionParameters(String s, String s1, String s2)
			throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(functionParamsPath);
		Throwable throwable = null;
		SpParameterInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", s);
			span.setAttribute("db.metadata.schema", s1);
			span.setAttribute("db.metadata.function", s2);
			result = super.getFunctionParameters(s, s1, s2);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable x2) {
						throwable.addSuppressed(x2);
					}
				else
					span.close();
			}
		}
		return result;
	}

	static {
		// Span names are built once at class load from TelemetryNames.prefix, e.g.
		// "<prefix>.metadata.tables"; a prefix changed after that is not picked up.
		catalogsPath = TelemetryNames.prefix + ".metadata.catalogs";
		schemasPath = TelemetryNames.prefix + ".metadata.schemas";
		tablesPath = TelemetryNames.prefix + ".metadata.tables";
		columnsPath = TelemetryNames.prefix + ".metadata.columns";
		proceduresPath = TelemetryNames.prefix + ".metadata.procedures";
		procedureParamsPath = TelemetryNames.prefix + ".metadata.procedureparams";
		primaryKeysPath = TelemetryNames.prefix + ".metadata.primarykeys";
		foreignKeysPath = TelemetryNames.prefix + ".metadata.foreignkeys";
		functionsPath = TelemetryNames.prefix + ".metadata.functions";
		functionParamsPath = TelemetryNames.prefix + ".metadata.functionparams";
	}
}
