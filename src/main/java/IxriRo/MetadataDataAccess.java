/*
 * Wraps each metadata lookup of the proxied data access in a telemetry span, covering catalogs,
 * schemas, tables, columns, procedures, functions, their parameters and keys. Every override
 * follows the same steps: open a span named by one of the static paths, start it, record the
 * lookup's name filters as attributes, delegate to the superclass, and close the span in a finally
 * block. The paths are built once in the static initializer from TelemetryNames.prefix, which runs
 * when the class loads and so before any lookup. The arrays from the superclass are returned as
 * they came.
 */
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

public class MetadataDataAccess extends ProxyIDataAccess {
	/**
	 * Span name for getCatalogs; this field and the nine below it are assigned only in the static
	 * initializer and never changed afterwards.
	 */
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

	/**
	 * Takes no filters, so its span carries no attributes and only brackets the delegated call.
	 */
	@Override
	public CatalogInfo[] getCatalogs() throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(catalogsPath);
		// Remembers the exception from the delegated call, if any, so the finally block can tell a
		// failed call from a normal one.
		Throwable throwable = null;
		CatalogInfo[] result;
		try {
			span.start();
			result = super.getCatalogs();
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				// After a failure, an error from closing the span is attached to that failure as a
				// suppressed exception, so the caller still receives the original one; after
				// success, a close error propagates by itself.
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		// The result is assigned here, because the try block can only be left normally by
		// completing the delegated call.
		return result;
	}

	/**
	 * Records the catalog filter as the only attribute before delegating.
	 */
	@Override
	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(schemasPath);
		Throwable throwable = null;
		SchemaInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			result = super.getSchemas(catalog);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Records the catalog, schema and table name filters; the types array is passed on to the
	 * delegate but not recorded.
	 */
	@Override
	public TableInfo[] getTables(String catalog, String schema, String table, String types[]) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(tablesPath);
		Throwable throwable = null;
		TableInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.table", table);
			result = super.getTables(catalog, schema, table, types);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Records catalog, schema and table; the column filter reaches the delegate but is kept off
	 * the span.
	 */
	@Override
	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(columnsPath);
		Throwable throwable = null;
		ColumnInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.table", table);
			result = super.getColumns(catalog, schema, table, column);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Records only catalog and schema; the procedure name filter goes to the delegate without
	 * being recorded.
	 */
	@Override
	public SpInfo[] getProcedures(String catalog, String schema, String procedure) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(proceduresPath);
		Throwable throwable = null;
		SpInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			result = super.getProcedures(catalog, schema, procedure);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Unlike getProcedures, this also records the procedure name, under db.metadata.procedure.
	 */
	@Override
	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedure) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(procedureParamsPath);
		Throwable throwable = null;
		SpParameterInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.procedure", procedure);
			result = super.getProcedureParameters(catalog, schema, procedure);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Uses the same catalog, schema and table attributes as getTables, under the primaryKeysPath
	 * span name.
	 */
	@Override
	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(primaryKeysPath);
		Throwable throwable = null;
		PrimaryKeyInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.table", table);
			result = super.getPrimaryKeys(catalog, schema, table);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * The int scope argument is forwarded to the delegate but not recorded on the span.
	 */
	@Override
	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope)
			throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(foreignKeysPath);
		Throwable throwable = null;
		ForeignKeyInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.table", table);
			result = super.getForeignKeys(catalog, schema, table, scope);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Records the function name under db.metadata.function, together with catalog and schema.
	 */
	@Override
	public SpInfo[] getFunctions(String catalog, String schema, String function) throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(functionsPath);
		Throwable throwable = null;
		SpInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.function", function);
			result = super.getFunctions(catalog, schema, function);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	/**
	 * Shares the attributes of getFunctions but uses the functionParamsPath span name, so
	 * parameter lookups are reported separately.
	 */
	@Override
	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String function)
			throws Exception {
		TelemetrySpan span = TelemetryRegistry.instance.startSpan(functionParamsPath);
		Throwable throwable = null;
		SpParameterInfo[] result;
		try {
			span.start();
			span.setAttribute("db.metadata.catalog", catalog);
			span.setAttribute("db.metadata.schema", schema);
			span.setAttribute("db.metadata.function", function);
			result = super.getFunctionParameters(catalog, schema, function);
		} catch (Throwable x) {
			throwable = x;
			throw x;
		} finally {
			if (span != null) {
				if (throwable != null)
					try {
						span.close();
					} catch (Throwable closeError) {
						throwable.addSuppressed(closeError);
					}
				else
					span.close();
			}
		}
		return result;
	}

	static {
		// Each name is the shared prefix plus a fixed lowercase suffix, so a prefix P gives
		// P.metadata.catalogs; changing a suffix changes the span name the telemetry side
		// receives.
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
