/*
 * Sits in a chain of IDataAccess layers and forwards almost every call to the next layer,
 * returning fixed defaults when there is none. Only executeQuery does its own work. Passthrough
 * commands go straight down, and UNION selects get their columns rebuilt from the returned
 * metadata. Other selects are rewritten on a clone, validated, and executed below, and the
 * original statement, with any asterisks expanded, is then laid over the returned rows through
 * EmptyResultFactory. The passthrough flag is fixed when the object is built.
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IFunctionResolver;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.NormalizationOptionBuilder;
import cdata.sql.NormalizationOptions;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnMeta;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlParser;
import cdata.sql.SqlPassThroughStatement;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlTable;
import cdata.sql.TableInfo;

public class QueryRewritingAccess implements IDataAccess {
	/**
	 * The next layer in the chain; every delegating method checks it for null before calling it.
	 */
	protected IDataAccess next;
	protected EngineConnectionContext connection;
	/**
	 * When true, command-type 1 queries go unchanged to next, skipping all rewriting, as long as
	 * next exists.
	 */
	private boolean passthroughEnabled;

	public QueryRewritingAccess(IDataConnection connection, IDataAccess next)
	{
		// The cast throws ClassCastException unless the connection is a EngineConnectionContext.
		this.connection = (EngineConnectionContext)connection;
		this.next = next;
		// The setting is read only here, so later changes to it do not affect this instance.
		passthroughEnabled = this.connection.getBooleanSetting("QueryPassthrough", false);
	}

	public boolean getAutoCommit() throws Exception {
	 
        if (next != null) {
            return next.getAutoCommit();
        }

        // With no next layer, autocommit is reported as on.
        return true;
	}

	public void setAutoCommit(boolean autoCommit) throws Exception {
		if (next != null) {
            next.setAutoCommit(autoCommit);
        }
	}

	public void beginTransaction() throws Exception {
		if (next != null) {
            next.beginTransaction();
        }
	}

	public void commitTransaction() throws Exception {
		if (next != null) {
            next.commitTransaction();
        }
	}

	public void rollbackTransaction() throws Exception {
		 if (next != null) {
	            next.rollbackTransaction();
	        }
	}

	public int getIsolationLevel() throws Exception {
		if (next != null) {
	            return next.getIsolationLevel();
	        }

	        // With no next layer, 0 is returned as the isolation level.
	        return 0;
	}

	public void setIsolationLevel(int isolationLevel) throws Exception {
		if (next != null) {
           next.setIsolationLevel(isolationLevel);
	        }
	}

	/**
	 * reset is not forwarded to next and has no effect at this layer.
	 */
	public void reset() throws Exception {
	}

	public CatalogInfo[] getCatalogs() throws Exception {
		if (next != null) {
            return next.getCatalogs();
        }

        return new CatalogInfo[0];
	}

	public SchemaInfo[] getSchemas(String catalog) throws Exception {
		if (next != null) {
            return next.getSchemas(catalog);
        }

        return new SchemaInfo[0];
	}

	public TableInfo[] getTables(String catalog, String schema, String table, String[] types) throws Exception {
		if (next != null) {
            return next.getTables(catalog, schema, table, types);
        }

        return new TableInfo[0];
	}

	public ColumnInfo[] getColumns(String catalog, String schema, String table, String column) throws Exception {
		if (next != null) {
            return next.getColumns(catalog, schema, table, column);
        }

        return new ColumnInfo[0];
	}

	public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
		if (next != null) {
            return next.getPrimaryKeys(catalog, schema, table);
        }

        // Key lookups return null rather than an empty array when there is no next layer, so
        // callers must check for null here and in getForeignKeys.
        return null;
	}

	public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int scope) throws Exception {
		if (next != null) {
            return next.getForeignKeys(catalog, schema, table, scope);
        }

        return null;
	}

	public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
		if (next != null) {
            return next.getIndexes(catalog, schema, table);
        }

        return new IndexInfo[0];
	}

	public SpInfo[] getProcedures(String catalog, String schema, String name) throws Exception {
		if (next != null) {
            return next.getProcedures(catalog, schema, name);
        }

        return new SpInfo[0];
	}

	public SpInfo[] getFunctions(String catalog, String schema, String name) throws Exception {
		if (next != null) {
            return next.getFunctions(catalog, schema, name);
        }

        return new SpInfo[0];
	}

	public SpParameterInfo[] getFunctionParameters(String catalog, String schema, String name) throws Exception {
		 if (next != null) {
	            return next.getFunctionParameters(catalog, schema, name);
	        }

	        return new SpParameterInfo[0];
	}

	public SpParameterInfo[] getProcedureParameters(String catalog, String schema, String name) throws Exception {
		if (next != null) {
            return next.getProcedureParameters(catalog, schema, name);
        }

        return new SpParameterInfo[0];
	}

	public IDataStatement createStatement(SQLQuery query) throws Exception {
		if (next != null) {
            return next.createStatement(query);
        }

        // Without a next layer no statement can be created and null is returned; prepareQuery
        // below does the same.
        return null;
	}

	public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
		if (next != null) {
            return next.prepareQuery(statement);
        }

        return null;
	}
	
	/**
	 * Returns next's result as is for passthrough and for statements with no select part, a
	 * metadata-derived result for UNION selects, and otherwise a result that EmptyResultFactory
	 * shapes from the original statement and next's rows.
	 */
	public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection parameters, int fetchPolicy) throws Exception
	{
		IResultSet set = null;
		SQLQuery query = statement.getQuery();
		
		// Passthrough applies only to command type 1, and only when the connection setting, the
		// statement flag or a parsed passthrough statement asks for it; without a next layer the
		// query takes the normal path.
		if (query.getCommandType() == 1 && (passthroughEnabled || statement.getQueryPassThrough() || 
		    (query.getQuery().getStatement() instanceof SqlPassThroughStatement)) && next != null)
		{
			return next.executeQuery(statement, parameters, fetchPolicy);
		}
		
		SqlParser originalParser = query.getQuery();
		
		// UNION selects are not rewritten; executeFromMetadata rebuilds their columns from the
		// metadata the next layer returns.
		if (originalParser.getSelect() instanceof SqlSelectUnionStatement)
		{
			return executeFromMetadata(statement, parameters, fetchPolicy);
		}
				
		// This stays the same object as originalParser unless rewriteQuery changes something,
		// because rewriteQuery returns its argument untouched when no modifier applies.
		SqlParser rewrittenParser = originalParser;

        if (originalParser.getSelect() != null)
        {
            rewrittenParser = rewriteQuery(originalParser);
            // Validation against the parameters and time formats is skipped for discovery fetches.
            if (!FetchPolicy.isDiscovery(fetchPolicy))
            {
                StatementSupport.validate(rewrittenParser, parameters, connection.getTimeFormats());
            }
            // The statement now carries the rewritten form, so next executes it, while
            // originalParser keeps the caller's shape for building the result.
            statement.getQuery().setQuery(rewrittenParser);
        }

        set = null;

        if (next != null)
        {
            // set stays null when there is no next layer, and that null is what EmptyResultFactory
            // receives.
            set = next.executeQuery(statement, parameters, fetchPolicy);
        }
		try
		{
			SqlStatement stmt = originalParser.getStatement();

            SqlTable table = null;

            if (stmt != null)
            {
                table = stmt.getTable();
            }

            if (table == null)
            {
                table = SqlTable.createBuilder("").build();
            }

            // Statements without a select part return next's result unshaped.
            if (originalParser.getSelect() == null)
            {
                return set;
            }
                        
            // For asterisk queries, expand the columns of the original query from the result.
            SqlParser originalAsteriskHandled = null;

            // Expansion runs when either the rewritten or the original form is an asterisk query,
            // and uses the returned set to learn the columns; the original is replaced only when
            // expansion produced a different parser.
            if ((rewrittenParser.getSelect() != null && rewrittenParser.getSelect().isAsteriskQuery() || (originalParser.getSelect() != null && originalParser.getSelect().isAsteriskQuery())))
                {
                    SqlParser toParse = AsteriskExpander.expand(originalParser, set);
                    
                    if (!toParse.equals(originalParser))
                    {
                        originalParser = toParse;
                    }
                }

            if (originalParser.getStatement() instanceof SqlQueryStatement)
			{
                // Walks the secondary chain through getNext until an ExecModel is found or the
                // chain ends; only the first match acts, then the loop breaks.
                IDataAccess da = connection.getSecondaryDataAccess();
			    
			    // When an ExecModel is in the chain, subquery columns are replaced by plain columns.
			    while (da != null)
			    {
			    	if (da instanceof ExecModel)
		            {
			    		SqlCollection columns = originalParser.getStatement().getColumns();
						
						for (int i = 0; i < columns.size(); i++)
						{
                            SqlColumn column = (SqlColumn) columns.get(i);
							
							if (column instanceof SqlSubQueryColumn)
							{
								// Each subquery column is replaced in place by a general column
								// named by its alias, so column positions are unchanged.
								columns.set(i, new SqlGeneralColumn(column.getAlias()));
							}
						}
						
			    		break;
		    		}
			    	
			        da = da.getNext();
			    }
			}
						
			EmptyResultFactory erf = new EmptyResultFactory(connection, set);
					
			// The result is shaped by the original statement, so the caller sees its own columns
			// and aliases rather than the rewritten ones; SourceResolvesAliases is read with false
			// as its fallback.
			return erf.create(new ExpressionConverter(), originalParser.getStatement(), connection.getBooleanOption(DbOptions.SourceResolvesAliases, false)).getResultSet();
		}
		catch (Exception ex)
		{
			// On any failure the underlying set is closed, with errors from close ignored, and the
			// first exception is rethrown so the open result is not left behind.
			if (set != null)
            {
                try
                {
                	set.close();
                }
                catch (Exception e) {

                }
            }

            throw ex;
		}
	}

	public void testConnection() throws Exception {
		if (next != null) {
            next.testConnection();
        }
	}

	public void connect() throws Exception {
		if (next != null) {
            next.connect();
        }
	}

	public void disconnect() throws Exception {
		if (next != null) {
            next.disconnect();
        }
	}

	public IDataAccess getNext() throws Exception {
		return next;
	}

	public void cancelQuery(IDataStatement statement) throws Exception {
		 if (next != null) {
	            next.cancelQuery(statement);
	     }
	}
	
	/**
	 * Works on a clone, so the caller's parser is never mutated; it returns the normalized clone
	 * only if at least one modifier reports a change, and otherwise returns the original object.
	 */
	public SqlParser rewriteQuery(SqlParser parser) throws Exception
    {
		SqlParser copy = (SqlParser)parser.clone();

        IFunctionResolver resolver = connection.getFunctionResolver(copy.getStatement());

        // All three modifiers are built from the clone before any of them runs; this needs
        // copy.getSelect() to be non-null, which executeQuery checks before calling.
        SubqueryColumnReplacer subqueryModifier = new SubqueryColumnReplacer(copy.getSelect().getColumns());
        AliasRemover aliasRemover = new AliasRemover(copy, connection.getBooleanOption(DbOptions.SourceResolvesAliases, false));
        ColumnsClauseModifier columnsModifier = new ColumnsClauseModifier(resolver, copy);

        try
        {
            // All three modifiers always run, in this order with no short circuit, and each sees
            // the clone as the previous one left it.
            boolean wasSubqueryModified = subqueryModifier.modify(copy);
            boolean wasAliasRemoved = aliasRemover.modify(copy);
            boolean wasColumnsCleared = columnsModifier.modify(copy);

            if (wasSubqueryModified || wasAliasRemoved || wasColumnsCleared)
            {
                NormalizationOptionBuilder builder = new NormalizationOptionBuilder();

                builder.config(NormalizationOptions.FixUniqueAlias, true);

                // Normalization runs only after a change, with FixUniqueAlias enabled.
                copy.normalize(builder.build(), null);

                return copy;
            }

            return parser;
        }
        catch (Exception error)
        {
            // Any failure is rethrown wrapped by ErrorFactory with the CORE error source.
            throw ErrorFactory.wrap(error, ErrorSource.CORE);
        }
    }
	
	/**
	 * Runs the statement unchanged, then builds a new select whose columns mirror the result
	 * metadata one to one, so the UNION result is described as a plain single-table select.
	 */
	private IResultSet executeFromMetadata(IDataStatement statement, QueryParameterCollection parameters,
			int fetchPolicy) throws Exception {
		IResultSet set = null;
		SqlParser parser = (statement.getQuery()).getQuery();
		
		if (next != null)
        {
            set = next.executeQuery(statement, parameters, fetchPolicy);
        }
		
		// With no next layer, or when next returns null, null is returned and nothing is built.
		if (set == null)
		{
			return null;
		}
		
		try
		{
		SqlCollection columnList = new SqlCollection();
		
		for (ColumnInfo info : set.getMetadata())
		{
			    			
			// Columns with a table alias are qualified by catalog, schema and that alias; the rest
			// are bare names carrying their column alias.
			SqlColumn column = StringUtils.isNullOrEmpty(info.getTableAlias())
	                ? new SqlGeneralColumn(info.getColumnName(), info.getColumnAlias())
	                : new SqlGeneralColumn(SqlTable.createBuilder(info.getCatalogName(), info.getSchemaName(), info.getTableAlias()).build(), 
	                		info.getColumnName(), info.getColumnAlias());
			
			// The ColumnInfo is attached to each column as its metadata.
			column.setMetadata(new SqlColumnMeta(info));
			
			columnList.add(column);
		}
		
		SqlStatement selectStatement = new SqlSelectStatement(null);
		
		selectStatement.setColumns(columnList);
		
        SqlTable table = parser.getStatement().getTable();
        
        Object alias = null; 

        // With no table on the parsed statement, a table named DUMMY is used; otherwise a clone is
        // used, so the parser's own table object is not shared with the new statement.
        if (table == null)
        {
        	table = SqlTable.createBuilder("DUMMY").build();
        }
        else
        {
        	table = (SqlTable) table.clone();
        }
        
        selectStatement.setTable(table);
        
        EmptyResultFactory erf = new EmptyResultFactory(connection, set);
		
		// true is passed here for alias resolution, whatever the SourceResolvesAliases option that
		// executeQuery reads.
		return erf.create(new ExpressionConverter(), selectStatement, true).getResultSet();
		}
		catch (Exception ex)
		{
			try
			{
				set.close();
			}
			catch (Exception e) {

			}

			throw ex;
		}
	}
}
