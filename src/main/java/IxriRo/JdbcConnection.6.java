package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataTypeExtension;
import cdata.sql.IFunctionResolver;
import cdata.sql.IProviderOptionsExtension;
import cdata.sql.ISupportConnection;
import cdata.sql.ITableTypeExtension;
import cdata.sql.SchemaInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlMergeStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.TableInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Resolves table and column metadata for SQL statements. Name filters go to the backend where it
 * supports them, and the rest are applied locally to the returned list.
 */
public class JdbcConnection implements ConnectionBase, MetadataProvider {
	public static final Object LOCK = new Object();

	private static AtomicLong nextId = new AtomicLong(1);
	public static final String PRODUCT_NAME = "CData";
	public static final String CONNECTION_OBJECT_KEY = "connectionobject";
	public static final String LOG_FILE_KEY = "CDATA_LOG_FILE";
	public static final String LOG_VERBOSITY_KEY = "CDATA_LOG_VERBOSITY";

	public final static int DEFAULT_FLAGS = 0;
	/**
	 * 16777216 is 2^24, the single bit 0x1000000.
	 */
	public final static int FLAG_BIT_1000000 = 16777216;

	private static HashMap<String, Boolean> booleanFlags;

	protected Hashtable<String, Object> properties = new Hashtable();

	protected SettingsStore settings2 = new SettingsStore();
	protected ConnectionSettings connectionSettings;
	private String queryId = "Q-Id";
	private int connectionId;
	AccessMode accessMode = AccessMode.DEFAULT;

	/**
	 * Passes each callback to every listener in list order. A null list makes every callback a
	 * no-op, and an exception from one listener stops the rest and propagates.
	 */
	class CompositeListener implements MetadataListener {
		private final List<MetadataListener> listeners;

		public CompositeListener(List<MetadataListener> newListeners) {
			listeners = newListeners;
		}

		@Override
		public void onTable(TableInfo tableInfo) throws Exception {
			if (listeners != null) {
				for (MetadataListener l : listeners) {
					l.onTable(tableInfo);
				}
			}
		}

		@Override
		public void onColumns(SqlTable sqlTable, ColumnInfo[] columnInfos) throws Exception {
			if (listeners != null) {
				for (MetadataListener l : listeners) {
					l.onColumns(sqlTable, columnInfos);
				}
			}
		}

		@Override
		public void onStart() throws Exception {
			if (listeners != null) {
				for (MetadataListener l : listeners) {
					l.onStart();
				}
			}
		}

		@Override
		public void onEnd() throws Exception {
			if (listeners != null) {
				for (MetadataListener l : listeners) {
					l.onEnd();
				}
			}
		}

		@Override
		public void onTableRequested(SqlTable requestedTable) throws Exception {
			if (listeners != null) {
				for (MetadataListener l : listeners) {
					l.onTableRequested(requestedTable);
				}
			}
		}
	}

	class Extensions {
		public IProviderOptionsExtension providerOptions;
		public IDataTypeExtension dataTypeExtension;
		public DataTypeMapper backend;
		public IFunctionResolver functionResolver;
		public BulkInfoColumnMap bulkInfoColumns;
		public CustomCapabilities customCapabilities;
		public ITableTypeExtension tableTypeExtension;
		public ConnectionHandlerHolder connectionHandler;
		public DeleteKeyProvider connectionExtension;
	}

	/**
	 * Walks a statement and fills tables with the columns of every source it reads, keyed by
	 * lowercased name. nestedName is the CTE whose query is being walked.
	 */
	private void registerStatementTables(SqlStatement sqlStatement, Hashtable<String, ColumnInfoList> tables,
			String nestedName, MetaContext ctx) throws Exception {
		if (sqlStatement instanceof SqlSelectUnionStatement) {
			SqlSelectUnionStatement sqlSelectUnionStatement = (SqlSelectUnionStatement) sqlStatement;
			// Both sides of a union register into the same map before this statement's own WITH
			// clause and tables are processed.
			registerStatementTables(sqlSelectUnionStatement.getLeft(), tables, nestedName, ctx);
			registerStatementTables(sqlSelectUnionStatement.getRight(), tables, nestedName, ctx);
		}

		if (sqlStatement.getWithClause() != null) {
			for (SqlCommonTableExpression cte : sqlStatement.getWithClause()) {
				if (cte.getQuery() != null) {
					// The CTE name is passed as nestedName so that an unqualified self-reference
					// inside its own query is treated as a pseudo table and not fetched from the
					// catalog.
					registerStatementTables(cte.getQuery(), tables, cte.getName(), ctx);
					ColumnInfoList list = buildResultColumns(cte.getQuery(), tables);
					List<String> columnNames = cte.getColumns();
					if (columnNames != null) {
						// Names in the column list rename result columns by position. Result
						// columns past the end of the list keep their own names, and extra names
						// are ignored. For example, WITH t(a, b) over a three-column query yields
						// a, b and the third column's own name.
						for (int i = 0; i < list.count(); i++) {
							ColumnInfo columnInfo = list.getColumnInfo(i);
							if (i >= columnNames.size()) {
								break;
							}
							String columnName = (String) columnNames.get(i);
							list.setColumnInfo(i, ColumnInfo.createFrom(columnInfo, columnInfo.getOrdinal(),
									columnInfo.getCatalogName(), columnInfo.getSchemaName(), columnInfo.getTableName(),
									columnInfo.getTableAlias(), columnName, columnName, columnInfo.getDataType(),
									columnInfo.getBinaryDataType(), columnInfo.getColumnSize(),
									columnInfo.getPrecision(), columnInfo.getScale(), columnInfo.getIsDbGenerated(),
									columnInfo.getIsOwnedByDB(), columnInfo.getIsHidden(), columnInfo.getIsNullable(),
									columnInfo.getIsReadonly(), columnInfo.getIsKey(), columnInfo.getIsAutoIncrement(),
									columnInfo.getDescription(), columnInfo.getReference()));
						}
					}

					// Keys are lowercased here and in registerTable, so lookups must lowercase
					// too. A later CTE with the same name replaces the earlier entry.
					tables.put(cte.getName().toLowerCase(), list);
				}
			}
		}

		SqlCollection<SqlJoin> sqlJoins = null;
		SqlCollection<SqlTable> sqlTables = null;
		if (sqlStatement instanceof SqlQueryStatement) {
			sqlJoins = ((SqlQueryStatement) sqlStatement).getJoins();
			if (sqlStatement instanceof SqlSelectStatement) {
				sqlTables = ((SqlSelectStatement) sqlStatement).getTables();
			}
		}

		// Columns are scoped to their table when the statement reads from more than one source
		boolean autoAlias = sqlTables != null && sqlTables.size() > 1
				|| (sqlJoins != null && sqlJoins.size() > 0 ? true : false);

		SqlTable table;
		if (sqlJoins != null) {
			for (Object oJoin : sqlJoins) {
				SqlJoin join = (SqlJoin) oJoin;
				table = join.getTable();
				if (table != null) {
					registerTable(table, tables, autoAlias, nestedName, ctx);
				}
			}
		}

		if (sqlTables != null) {
			for (Object oTable : sqlTables) {
				table = (SqlTable) oTable;
				registerTable(table, tables, autoAlias, nestedName, ctx);
			}
		}

		if (sqlStatement.getTable() != null) {
			registerTable(sqlStatement.getTable(), tables, autoAlias, nestedName, ctx);
		}

		if (sqlStatement instanceof SqlMergeStatement) {
			SqlMergeStatement merge = (SqlMergeStatement) sqlStatement;
			if (merge.getSourceTable() != null) {
				// The merge source is never scoped to its table, even when the statement has
				// joins.
				registerTable(merge.getSourceTable(), tables, false, nestedName, ctx);
			}
		}

	}

	/**
	 * Registers one source and whatever it joins or wraps, fetching catalog columns only for names
	 * not yet in the map.
	 */
	private void registerTable(SqlTable table, Hashtable<String, ColumnInfoList> tables, boolean autoAlias,
			String nestedName, MetaContext ctx) throws Exception {
		if (table.getQuery() != null) {
			registerStatementTables(table.getQuery(), tables, nestedName, ctx);
			// A derived table is registered under its lowercased valid name after its inner
			// tables, so buildResultColumns can resolve them from the map.
			tables.put(table.getValidName().toLowerCase(), buildResultColumns(table.getQuery(), tables));
		}

		// With a nested join, only the nested table is registered. The join chain and this table's
		// own name are handled only when there is no nested join.
		if (table.getNestedJoin() != null) {
			SqlTable nested = table.getNestedJoin();
			if (nested != null) {
				registerTable(nested, tables, autoAlias, nestedName, ctx);
			}
		} else {
			if (table.getJoin() != null) {
				SqlTable joined = table.getJoin().getTable();
				if (joined != null) {
					registerTable(joined, tables, autoAlias, nestedName, ctx);
				}
			}

			if (table.getTableValueFunction() == null && !StringUtils.isEmpty(table.getName())) {
				// An unqualified reference to the expression being defined points back to itself
				boolean isPseudo = false;
				if (StringUtils.isEmpty(table.getCatalog()) && StringUtils.isEmpty(table.getSchema())) {
					isPseudo = StringUtils.sameName(nestedName, table.getName());
				}

				String tableName = table.getValidName().toLowerCase();
				// This key check is why CTEs and derived tables must be registered before the
				// tables that reference them. A name already in the map is never looked up in the
				// catalog, so a CTE hides a real table of the same name.
				if (!isPseudo && !tables.containsKey(tableName)) {
					ColumnListOptions options = new ColumnListOptions();
					options.expandTables = true;
					options.includeHiddenTables = false;
					options.includeHiddenColumns = true;
					options.matchCatalog = true;
					if (getBooleanSetting("ShowAPICallColumn", false)) {
						options.showApiCallColumn = true;
					}

					ColumnInfoList tableColumns = new ColumnInfoList(
							getColumnInfos(table.getCatalog(), table.getSchema(), table.getName(), options))
									.filterColumns(table.getName(), false, ctx);
					// Scoping applies only to columns fetched from the catalog. Derived tables and
					// CTEs keep their columns as built.
					if (autoAlias) {
						tableColumns = scopeColumns(tableColumns);
					}

					tables.put(tableName, tableColumns);
				}
			}

		}
	}

	/**
	 * Objects that do not implement ISupportConnection are left untouched.
	 */
	private void attachConnection(Object o) {
		if (o instanceof ISupportConnection) {
			((ISupportConnection) o).setConnection(this);
		}

	}

	/**
	 * Lists only table types; getViewInfos does the same for view types.
	 */
	public TableInfo[] getTableInfos(String catalogName, String schemaName, String tableName, TableListOptions options)
			throws Exception {
		ITableTypeExtension ext = getTableTypeExtension();
		String[] types = ext.getTableTypes();
		return queryTables(catalogName, schemaName, tableName, types, options);
	}

	public TableInfo[] queryTables(String catalogName, String schemaName, String tableName, String[] typeFilters,
			TableListOptions options) throws Exception {
		// Temp tables are included unless matchCatalog is set and the catalog and schema fail
		// isViewCatalogMatch.
		boolean includeTempTables = true;
		if (options.matchCatalog) {
			includeTempTables = isViewCatalogMatch(catalogName, schemaName);
		}

		IDataAccess meta = getDataAccessMode(includeTempTables);
		TableInfoList list = new TableInfoList();
		List<NameFilter> filters = new ArrayList();
		NameFilter catalogFilter = NameFilter.create(catalogName, "CatalogName", options.exactMatch);
		NameFilter schemaFilter = NameFilter.create(schemaName, "SchemaName", options.exactMatch);
		NameFilter tableNameFilter = NameFilter.create(tableName, "TableName", options.exactMatch);
		// When the backend filters metadata itself, names are passed through unchanged and only
		// the hidden-table filter below is applied locally.
		if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
			// Per-catalog enumeration runs only when the connection has a catalog configured.
			// Otherwise it falls through to per-schema or a single query.
			if (options.perCatalog && !StringUtils.isEmpty(this.connectionSettings.catalogName)) {
				for (CatalogInfo catalog : loadCatalogs(catalogName, options.strict)) {
					try {
						for (SchemaInfo schema : loadSchemasFiltered(catalog.getCatalogName(), schemaName,
								includeTempTables, options.strict)) {
							list.addTables(meta.getTables(schema.getCatalogName(), schema.getSchemaName(), tableName,
									typeFilters));
						}
					} catch (Exception var41) {
						// A failing catalog is skipped. The error is rethrown only when it is
						// fatal for metadata in strict mode, or when isFatalException says so.
						boolean bMissingCatalog = ErrorFactory.isFatalForMetadata2(var41);
						if (bMissingCatalog && options.strict || this.isFatalException(this, var41)) {
							throw var41;
						}
					}
				}
			} else if (options.perSchema && !StringUtils.isEmpty(this.connectionSettings.schemaName)) {
				for (SchemaInfo schemaName1 : loadSchemasFiltered(catalogName, schemaName, includeTempTables,
						options.strict)) {
					try {
						list.addTables(meta.getTables(schemaName1.getCatalogName(), schemaName1.getSchemaName(),
								tableName, typeFilters));
					} catch (Exception var40) {
						boolean bMissingSchema = ErrorFactory.isFatalForMetadata2(var40);
						if (bMissingSchema && options.strict || this.isFatalException(this, var40)) {
							throw var40;
						}
					}
				}
			} else {
				list.addTables(meta.getTables(catalogName, schemaName, tableName, typeFilters));
			}
		} else {
			// Types selected through QueryFullMetadata go to tableList and are fetched in one
			// call. The others go to viewList and may be enumerated per catalog or schema. A type
			// that getTableTypeIndex reports as neither 0 nor 1 is dropped.
			String[] subObjects = (String[]) ((String[]) this.getDbOption(DbOptions.QueryFullMetadata));
			boolean isTables = indexOfValue(subObjects, "Tables") > -1;
			boolean isViews = indexOfValue(subObjects, "Views") > -1;
			List<String> tableList = new ArrayList();
			List<String> viewList = new ArrayList();
			if (typeFilters == null) {
				ITableTypeExtension typeExt = getTableTypeExtension();
				if (isTables) {
					StringUtils.addAll(tableList, typeExt.getTableTypes());
				} else {
					StringUtils.addAll(viewList, typeExt.getTableTypes());
				}

				if (isViews) {
					StringUtils.addAll(tableList, typeExt.getViewTypes());
				} else {
					StringUtils.addAll(viewList, typeExt.getViewTypes());
				}
			} else {
				for (int i = 0; i < typeFilters.length; i++) {
					String typeName = typeFilters[i];
					int kind = getTableTypeIndex(typeName);
					if (kind == 0) {
						if (isTables) {
							tableList.add(typeName);
						} else {
							viewList.add(typeName);
						}
					} else if (kind == 1) {
						if (isViews) {
							tableList.add(typeName);
						} else {
							viewList.add(typeName);
						}
					}
				}
			}

			// Only filters in state 1 are pushed to the backend. Every filter with a nonzero state
			// is applied again locally afterwards.
			String _catalogName = catalogFilter.state == 1 ? catalogFilter.value : null;
			String _schemaName = schemaFilter.state == 1 ? schemaFilter.value : null;
			tableName = tableNameFilter.state == 1 ? tableNameFilter.value : null;
			String[] _typeFilters;
			if (tableList.size() > 0) {
				_typeFilters = (String[]) tableList.toArray(new String[tableList.size()]);
				list.addTables(meta.getTables(_catalogName, _schemaName, tableName, _typeFilters));
				if (catalogFilter.state != 0) {
					filters.add(catalogFilter);
				}

				if (schemaFilter.state != 0) {
					filters.add(schemaFilter);
				}

				if (tableNameFilter.state != 0) {
					filters.add(tableNameFilter);
				}

				if (filters.size() > 0) {
					list.applyFilters(filters);
				}
			}

			if (viewList.size() > 0) {
				_typeFilters = (String[]) viewList.toArray(new String[viewList.size()]);
				// Filters are rebuilt for the second group, and applyFilters then runs over the
				// whole list, including entries from the first group.
				filters.clear();
				FeatureFlags flags = FeatureRegistry.flagsFor(this);
				boolean bUseCache = this.settings2.isCacheEnabled()
						&& !this.getBooleanSetting("ForceMetadataCache", false);
				// The table name is dropped from the backend call when the cache is in use or
				// neither metadata flag is set. It is restored below when the backend supports
				// exact table filtering or a pseudo table provider is configured.
				if (bUseCache || !flags.cachedMetadata && !flags.liveMetadata) {
					tableName = null;
				}

				boolean sqlFilterSupport = ConfigHolder.current
						.getConfigAsBoolean(DbOptions.SupportsMetadataTableExactFilter, false);
				boolean isMetadataExtension = ConfigHolder.current.getConfigAsObject(
						DbOptions.PseudoTableProvider) != null;
				if (sqlFilterSupport || isMetadataExtension) {
					tableName = tableNameFilter.state == 1 ? tableNameFilter.value : null;
				}

				if (options.perCatalog && !StringUtils.isEmpty(this.connectionSettings.catalogName)) {
					for (CatalogInfo catalog : loadCatalogs(catalogName, options.strict)) {
						try {
							for (SchemaInfo schema : loadSchemasFiltered(catalog.getCatalogName(), schemaName,
									includeTempTables, options.strict)) {
								list.addTables(meta.getTables(schema.getCatalogName(), schema.getSchemaName(),
										tableName, _typeFilters));
							}
						} catch (Exception var43) {
							boolean bMissingCatalog = ErrorFactory.isFatalForMetadata2(var43);
							if (bMissingCatalog && options.strict || this.isFatalException(this, var43)) {
								throw var43;
							}
						}
					}
				} else if (options.perSchema && !StringUtils.isEmpty(this.connectionSettings.schemaName)) {
					for (SchemaInfo schema : loadSchemasFiltered(catalogName, schemaName, includeTempTables,
							options.strict)) {
						try {
							list.addTables(meta.getTables(schema.getCatalogName(), schema.getSchemaName(), tableName,
									_typeFilters));
						} catch (Exception var42) {
							boolean bMissingSchema = ErrorFactory.isFatalForMetadata2(var42);
							if (bMissingSchema && options.strict || this.isFatalException(this, var42)) {
								throw var42;
							}
						}
					}
				} else if (options.allSchemas) {
					for (SchemaInfo schemaName2 : loadSchemasFiltered(catalogName, schemaName, includeTempTables,
							options.strict)) {
						try {
							list.addTables(meta.getTables(schemaName2.getCatalogName(), schemaName2.getSchemaName(),
									tableName, _typeFilters));
						} catch (Exception var39) {
							boolean bMissingSchema = ErrorFactory.isFatalForMetadata2(var39);
							if (bMissingSchema && options.strict || this.isFatalException(this, var39)) {
								throw var39;
							}
						}
					}
				} else {
					list.addTables(meta.getTables(_catalogName, _schemaName, tableName, _typeFilters));
				}

				if (this.isSpecialStatus(catalogFilter)) {
					filters.add(catalogFilter);
				}

				if (this.isSpecialStatus(schemaFilter)) {
					filters.add(schemaFilter);
				}

				// The table-name filter is applied locally unless the backend handled it. With no
				// name pushed down, the list may hold every table.
				if (!sqlFilterSupport || tableName == null) {
					filters.add(tableNameFilter);
				}

				if (filters.size() > 0) {
					list.applyFilters(filters);
				}
			}
		}

		if (!options.includeHiddenTables) {
			// Clearing first keeps earlier name filters from being applied twice. This step runs
			// after every path, so hidden tables are removed from all groups.
			filters.clear();
			filters.add(new NameFilter(1001, null, null, "TableName"));
			list.applyFilters(filters);
		}

		if (options.sort) {
			list.sortTables();
		}

		return list.getTables();
	}

	public TableInfo[] getViewInfos(String catalogName, String schemaName, String viewName, TableListOptions options)
			throws Exception {
		ITableTypeExtension ext = getTableTypeExtension();
		String[] types = ext.getViewTypes();
		return queryTables(catalogName, schemaName, viewName, types, options);
	}

	public ColumnInfo[] getColumnInfos(String catalogName, String schemaName, String tableName,
			ColumnListOptions options) throws Exception {
		return getFilteredColumnInfos(catalogName, schemaName, tableName, (String) null, options);
	}

	public ColumnInfo[] getFilteredColumnInfos(String catalogName, String schemaName, String tableName,
			String columnName, ColumnListOptions options) throws Exception {
		Object meta;
		// Order matters here. A special table takes precedence over a temp table name, and only
		// other tables use the normal data access.
		if (JdbcTypes.isSpecialTable(catalogName, schemaName, tableName)) {
			meta = new ConnectionAccess(this);
		} else if (!StringUtils.isEmpty(tableName) && SqlUtilities.isTempTable(tableName)) {
			meta = this.getSchema().forTempTable(tableName);
		} else {
			boolean includeTempTables = true;
			if (options.matchCatalog) {
				includeTempTables = isViewCatalogMatch(catalogName, schemaName);
			}

			meta = getDataAccessMode(includeTempTables);
		}

		ColumnInfoList list = new ColumnInfoList();
		NameFilter catalogFilter = NameFilter.create(catalogName, "CatalogName", options.exactMatch);
		NameFilter schemaFilter = NameFilter.create(schemaName, "SchemaName", options.exactMatch);
		NameFilter tableNameFilter = NameFilter.create(tableName, "TableName", options.exactMatch);
		NameFilter columnNameFilter = NameFilter.create(columnName, "ColumnName", options.exactMatch);
		List<NameFilter> filters = new ArrayList();
		String[] _typeFilters;
		if (getBooleanOption(DbOptions.SupportMetaQueryFilter, false)) {
			list.addColumns(((IDataAccess) meta).getColumns(catalogName, schemaName, tableName, columnName));
		} else if (meta instanceof ConnectionAccess) {
			list.addColumns(((IDataAccess) meta).getColumns(catalogFilter.value,
					schemaFilter.value, tableNameFilter.value, columnNameFilter.value));
		} else {
			String tempTableName;
			// The file cache is queried with a normalized table name, and no local name filters
			// are added.
			if (meta instanceof FileCache) {
				list.addColumns(((IDataAccess) meta).getColumns(catalogFilter.value,
						schemaFilter.value, JdbcTypes.normalizeTableName(tableNameFilter.value),
						columnNameFilter.value));
			} else {
				_typeFilters = (String[]) ((String[]) this.getDbOption(DbOptions.QueryFullMetadata));
				tempTableName = "Columns";
				boolean bFullMetadata = indexOfValue(_typeFilters, tempTableName) > -1;
				Object pdef = null;
				IDataAccess activeMetadata;
				if (bFullMetadata) {
					// A view definition named "<table>.rsd" makes the default data access answer
					// for this table with the unfiltered arguments, and no local name filters are
					// added.
					if (!StringUtils.isEmpty(tableName)) {
						tempTableName = tableName + "." + "rsd";
						pdef = this.getViewStore().findDefinition(tempTableName);
						if (pdef != null) {
							activeMetadata = this.getDefaultDataAccess();
							list.addColumns(activeMetadata.getColumns(catalogName, schemaName, tableName, columnName));
						}
					}

					if (pdef == null) {
						list.addColumns(((IDataAccess) meta).getColumns(catalogFilter.state == 1 ? catalogFilter.value
								: null, schemaFilter.state == 1 ? schemaFilter.value : null,
								tableNameFilter.state == 1 ? tableNameFilter.value : null,
								columnNameFilter.state == 1 ? columnNameFilter.value : null));
						if (catalogFilter.state != 0) {
							filters.add(catalogFilter);
						}

						if (schemaFilter.state != 0) {
							filters.add(schemaFilter);
						}

						if (tableNameFilter.state != 0) {
							filters.add(tableNameFilter);
						}

						if (columnNameFilter.state != 0) {
							filters.add(columnNameFilter);
						}
					}
				} else {
					String filterCatalog = catalogFilter.state == 1 ? catalogFilter.value : null;
					String filterSchema = schemaFilter.state == 1 ? schemaFilter.value : null;
					String filterTable = tableNameFilter.state == 1 ? tableNameFilter.value : null;
					String filterColumn = columnNameFilter.state == 1 ? columnNameFilter.value : null;
					activeMetadata = (IDataAccess) meta;
					boolean bUseCache = this.settings2.isCacheEnabled();
					boolean bSupportsMultipleCatalogs = this.getBooleanOption(DbOptions.SupportsMultipleCatalogs, false);
					// With no catalog given, the connection's own catalog is used when several
					// catalogs are supported and the cache is off. The schema below follows the
					// same rule.
					if (filterCatalog == null && bSupportsMultipleCatalogs && !bUseCache) {
						tempTableName = this.getCatalogName();
						if (!StringUtils.isEmpty(tempTableName)) {
							filterCatalog = tempTableName;
						}
					}

					boolean bSupportsMultipleSchemas = this.getBooleanOption(DbOptions.SupportsMultipleSchemas, false);
					if (filterSchema == null && bSupportsMultipleSchemas && !bUseCache) {
						tempTableName = this.getSchemaName();
						if (!StringUtils.isEmpty(tempTableName)) {
							filterSchema = tempTableName;
						}
					}

					boolean bExpandCatalogSchemas = this.getBooleanOption(DbOptions.ExpandCatalogSchemas, true);
					boolean bExpandCatalog = filterCatalog == null && bExpandCatalogSchemas && bSupportsMultipleCatalogs;
					boolean bExpandSchema = filterSchema == null && bExpandCatalogSchemas && bSupportsMultipleSchemas;
					boolean bExpandTable = filterTable == null && bExpandCatalogSchemas;
					TableInfo[] tables;
					// Expansion first lists matching tables and views, then queries columns one
					// table at a time. It is skipped when the cache is on, and a matching rsd
					// definition makes it a single query instead.
					if (options.expandTables && (bExpandTable || bExpandCatalog || bExpandSchema) && !bUseCache) {
						pdef = this.findView(filterCatalog, filterSchema, filterTable, "rsd");
						if (pdef == null) {
							TableListOptions tableOptions = new TableListOptions();
							tableOptions.allSchemas = true;
							tableOptions.includeHiddenTables = options.includeHiddenTables;
							tableOptions.sort = false;
							// Table lookup here always uses exact matching, whatever
							// options.exactMatch says.
							tableOptions.exactMatch = true;
							tableOptions.strict = options.strict;
							tables = null;

							try {
								tables = this.getTableInfos(catalogName, schemaName, tableName, tableOptions);
							} catch (Exception var38) {
								boolean e = ErrorFactory.isFatalForMetadata2(var38);
								if (e && options.strict || this.isFatalException(this, var38)) {
									throw var38;
								}
							}

							TableInfo[] views = null;

							try {
								views = this.getViewInfos(catalogName, schemaName, tableName, tableOptions);
							} catch (Exception var37) {
								boolean e = ErrorFactory.isFatalForMetadata2(var37);
								if (e && options.strict || this.isFatalException(this, var37)) {
									throw var37;
								}
							}

							int cTables = tables == null ? 0 : tables.length;
							int cViews = views == null ? 0 : views.length;

							for (int i = 0; i < cTables + cViews; ++i) {
								try {
									// Tables come first, then views. With 3 tables and 2 views, i
									// = 4 reads views[1].
									TableInfo table = i < cTables ? tables[i] : views[i - cTables];
									list.addColumns(activeMetadata.getColumns(table.getCatalogName(),
											table.getSchemaName(), table.getTableName(), filterColumn));
								} catch (Exception var36) {
									boolean e = ErrorFactory.isFatalForMetadata2(var36);
									if (e && options.strict || this.isFatalException(this, var36)) {
										throw var36;
									}
								}
							}

							// If no tables or views were found, this falls back to a single query
							// with locally applied name filters.
							if (cTables + cViews == 0) {
								list.addColumns(activeMetadata.getColumns(filterCatalog, filterSchema, filterTable,
										filterColumn));
								if (this.isSpecialStatus(catalogFilter)) {
									filters.add(catalogFilter);
								}

								if (this.isSpecialStatus(schemaFilter)) {
									filters.add(schemaFilter);
								}

								if (this.isSpecialStatus(tableNameFilter)) {
									filters.add(tableNameFilter);
								}
							}

							if (columnNameFilter.state != 0) {
								filters.add(columnNameFilter);
							}
						} else {
							list.addColumns(activeMetadata.getColumns(filterCatalog, filterSchema, filterTable,
									filterColumn));
							if (this.isSpecialStatus(catalogFilter)) {
								filters.add(catalogFilter);
							}

							if (this.isSpecialStatus(schemaFilter)) {
								filters.add(schemaFilter);
							}

							if (this.isSpecialStatus(tableNameFilter)) {
								filters.add(tableNameFilter);
							}

							if (columnNameFilter.state != 0) {
								filters.add(columnNameFilter);
							}
						}
					} else {
						list.addColumns(activeMetadata.getColumns(filterCatalog, filterSchema, filterTable,
								filterColumn));
						if (this.isSpecialStatus(catalogFilter)) {
							filters.add(catalogFilter);
						}

						if (this.isSpecialStatus(schemaFilter)) {
							filters.add(schemaFilter);
						}

						if (this.isSpecialStatus(tableNameFilter)) {
							filters.add(tableNameFilter);
						}

						if (columnNameFilter.state != 0) {
							filters.add(columnNameFilter);
						}
					}
				}
			}
		}

		if (!options.includeHiddenTables) {
			filters.add(new NameFilter(1001, null, null, "TableName"));
		}

		if (!options.includeHiddenColumns) {
			filters.add(new NameFilter(1002, null, null, "TableName"));
		}

		list.applyFilters(filters);
		// API call columns copy catalog, schema, table and alias from the last column. They are
		// therefore appended only to a non-empty list, and never for special tables.
		if (!(meta instanceof ConnectionAccess) && options.showApiCallColumn && list.count() > 0) {
			ColumnInfoList apiColumnList = getApiCallColumn();
			if (apiColumnList != null) {
				ColumnInfo lastInfo = list.getColumnInfo(list.count() - 1);
				int nextOrdinal = lastInfo.getOrdinal();

				for (int i = 0; i < apiColumnList.count(); ++i) {
					ColumnInfo c = apiColumnList.getColumnInfo(i);
					// Entries with no table name are appended for every table.
					if (StringUtils.isEmpty(c.getTableName())
							|| !StringUtils.isEmpty(tableName) && StringUtils.sameName(tableName, c.getColumnName())) {
						list.addColumn(ColumnInfo.createFrom(c, nextOrdinal++, lastInfo.getCatalogName(),
								lastInfo.getSchemaName(), lastInfo.getTableName(), lastInfo.getTableAlias(),
								c.getColumnName(), c.getColumnAlias(), c.getDataType(), c.getBinaryDataType(),
								c.getColumnSize(), c.getPrecision(), c.getScale(), c.getIsDbGenerated(),
								c.getIsOwnedByDB(), c.getIsHidden(), c.getIsNullable(), c.getIsReadonly(),
								c.getIsKey(), c.getIsAutoIncrement(), c.getDescription(), c.getReference()));
					}
				}
			}
		}

		// An empty result for a named table is an error flagged as not fatal for metadata. With no
		// table name, an empty array is returned instead.
		if (tableName != null && list.count() <= 0) {
			throw SqlErrors2.createErrorWithSource(ErrorSource.METADATA, "Unable to retrieve columns for table [{0}].",
					new Object[]{tableName == null ? "<NULL>" : tableName}).setFatalForMetadata(false);
		} else {
			return list.getColumnInfos();
		}
	}

}
