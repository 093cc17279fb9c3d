/*
 * Qualifies column references in a query statement: each unqualified column in the select list,
 * join conditions, WHERE, GROUP BY, HAVING and ORDER BY gets the name of the one FROM table that
 * has it. For unions, rewrite handles each side separately. For a plain select it expands
 * unqualified wildcards into one wildcard per table, then passes each clause through a single
 * ClauseColumnResolver whose clause setting changes as it goes. Nested joins are handled by
 * wrapping them in a select and calling rewrite on it. The resolver keeps the first ambiguous or
 * unknown column error, and rewrite throws it only when the select is a join query.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlJoin;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUtilities;
import cdata.sql.SqlWildcardColumn;

import java.util.List;

final class ColumnQualifier extends BaseStatementRewriter {

  /**
   * The parent and the error list go to the base class, and the list is later handed to the
   * ScopeTracker as this.errors.
   */
  public ColumnQualifier(final BaseStatementRewriter parent, final List<Exception> list) {
    super(parent, list);
  }
  
  /**
   * Returns t as is unless it is a nested join. The nested join is wrapped in a select with an
   * empty column list, so rewrite qualifies only its join conditions. When that yields a
   * new table, t is rebuilt keeping its name, alias and join, with query, table-valued function,
   * cross apply and pivot cleared.
   */
  private SqlTable resolveNestedJoin(SqlTable t, final IDataMetadata mdp) throws Exception {
    if( !t.isNestedJoinTable() ) { return t; }
    
    final SqlSelectStatement stmt = new SqlSelectStatement(null);
    stmt.setColumns(new SqlCollection<>());
    stmt.setTable(t.getNestedJoin());
        
    // The synthetic statement has no columns and no later clauses, so only the join conditions
    // inside the nested join are qualified, and only against the nested join's own tables.
    rewrite(stmt, mdp, CteScope.of(stmt));
    
    final SqlTable c = stmt.getTable();
    // This is an identity check: t is rebuilt only when rewrite put a different table on the
    // synthetic statement, and otherwise the original object is returned.
    if( c != t.getNestedJoin() ) {
      t = SqlTable.createBuilder(null, null, t.getName())
              .setAlias(t.getAlias())
              .setJoin(t.getJoin())
              .setNestedJoin(c)
              .setQuery(null)
              .setTableValueFunction(null)
              .setCrossApply(null)
              .setPivot(null)
              .build()
      ;
    }
    
    return t;
  }

  @Override
  public void rewrite(SqlStatement stmt, final IDataMetadata mdp, final CteScope cteScope) throws Exception {
    if( !(stmt instanceof SqlQueryStatement) ) {  return;  }
    // each side of a union is qualified on its own
    if( stmt instanceof SqlSelectUnionStatement ) {
      rewrite(((SqlSelectUnionStatement)stmt).getLeft(), mdp, cteScope);
      rewrite(((SqlSelectUnionStatement)stmt).getRight(), mdp, cteScope);
      return;
    }
    
    // statements that refer to the CTE scope are left as they are
    if( ExpressionRewriter.referencesCte(stmt, cteScope) ) {  return;  }
    
    // The ScopeTracker processes the statement before any table list is read or any column is
    // resolved.
    final ScopeTracker resolver = new ScopeTracker(ColumnQualifier.this, this.errors, mdp, cteScope);
    resolver.process(stmt);

    SqlCollection tbls = SqlUtilities.getTables(stmt, ExpressionRewriter.defaultScope);
    // With no tables there is nothing to qualify against, so the statement is returned before the
    // cast to SqlSelectStatement.
    if( 0 == tbls.size() ) {  return;  }

    final SqlSelectStatement select = (SqlSelectStatement)stmt;
    SqlCollection<SqlColumn> cols = select.getColumns();
    // Aliased columns are collected before the qualified-column check, so qualified columns with
    // an alias are also recorded.
    final SqlCollection<SqlColumn> aliased = new SqlCollection<>();

    final ClauseColumnResolver columnResolver = new ClauseColumnResolver();
    columnResolver.setClause(CLAUSE_TYPE.COLUMNS);
    columnResolver.setMetadata(mdp);
    columnResolver.setTables(tbls);

    int i = 0;
    // cnt is the current list size, and it is adjusted as each wildcard is replaced by several
    // entries.
    int cnt = select.getColumns().size();
    while( i < cnt ) {
      SqlColumn col = cols.get(i);
      if( col.hasAlias() ) { 
        aliased.add(col); 
      }

      if( null != col.getTable() ) { 
        i++; 
        continue; 
      }

      // Example with tables A and B, cols [x, *, y], i=1 and cnt=3: the inserts give [x, A.*, B.*,
      // *, y], and removing index 3 gives [x, A.*, B.*, y]. cnt becomes 3-1+2=4 and i becomes 3,
      // which points at y.
      if( col instanceof SqlWildcardColumn ) {
        // replace the unqualified wildcard with one wildcard per table
        for( int j=0; j<tbls.size(); j++ ) {
          final SqlTable tbl = (SqlTable)tbls.get(j);
          // The qualifier table is built from the valid name alone, so the new wildcard carries no
          // catalog, schema or join.
          final SqlTable unqualifiedTable = SqlTable.createBuilder(tbl.getValidName()).build();
          col = new SqlWildcardColumn(unqualifiedTable);
          cols.add(i+j, col);
        }
        cols.remove(i+tbls.size());
        cnt--;
        i += tbls.size();
        cnt += tbls.size();
      } else {
        col = (SqlColumn)ExpressionRewriter.rewriteExpression(col, null, columnResolver);
        // A list slot is replaced only when the resolver returned a new object, which happens only
        // when the column was qualified.
        if( col != cols.get(i) ) {
          cols.set(i, col);
        }
        
        i++;
      }      
    }

    // aliases from the columns list can be referenced by later clauses
    columnResolver.setColumns(aliased);    
    
    // update the statement's columns list
    select.setColumns(cols);
           
    SqlTable source = select.getTable();
    if( source.isNestedJoinTable() ) {
      source = resolveNestedJoin(source, mdp);
    }
    // The loop walks the join chain and moves on through c.getJoin(). resolveNestedJoin keeps the
    // join on a rebuilt table, so the chain continues through it.
    for( SqlJoin j = source.getJoin(); null != j;  ) {           
      SqlTable c = j.getTable();
      if( c.isNestedJoinTable() ) {
        c = resolveNestedJoin(c, mdp);
      }
      
      // update the join's condition(s)
      final SqlConditionNode node = (SqlConditionNode)ExpressionRewriter.rewriteExpression(j.getCondition(), null, columnResolver);
      // replaceJoin returns a new source only when the condition or the joined table changed, and
      // later steps go on from that new source.
      if( node != j.getCondition() || c != j.getTable() ) {
        source = ExpressionRewriter.replaceJoin(source, j, new SqlJoin(j.getJoinType(), c, node, j.isEach(), j.hasOuter()));
      }
      
      j = c.getJoin();
    }
    
    // update source
    if( source != select.getTable() ) {
      select.setTable(source);
    }
  
    if( null != select.getCriteria() ) {
      columnResolver.setClause(CLAUSE_TYPE.CRITERIA);
      select.setCriteria((SqlConditionNode)ExpressionRewriter.rewriteExpression(select.getCriteria(), null, columnResolver));
    }
    
    // qualify the group by expressions
    SqlCollection<SqlExpression> groupBy = select.getGroupBy();
    // Entries are replaced in place, and then the list is set back with the statement's existing
    // each flag.
    if( null != groupBy && groupBy.size() > 0 ) {
      columnResolver.setClause(CLAUSE_TYPE.GROUPBY);
      for( int j = 0; j < groupBy.size(); j++ ) {
        final SqlExpression expr = groupBy.get(j);
        final SqlExpression e = ExpressionRewriter.rewriteExpression(expr, null, columnResolver);
        if( expr != e ) {
          groupBy.set(j, e);
        }
      }
      
      // update statement
      select.setGroupByClause(groupBy, select.getEachGroupBy());
    }
    
    if( null != select.getHavingClause() ) {
      columnResolver.setClause(CLAUSE_TYPE.HAVING);
      select.setHavingClause((SqlConditionNode)ExpressionRewriter.rewriteExpression(select.getHavingClause(), null, columnResolver));
    }

    // qualify the order by expressions
    SqlCollection orders = select.getOrderBy();
    if( null != orders && orders.size() > 0 ) {
      columnResolver.setClause(CLAUSE_TYPE.ORDERBY);
      
      for( int j = 0; j < orders.size(); j++ ) {
        final SqlOrderSpec order = (SqlOrderSpec)orders.get(j);
        final SqlExpression old = order.getExpr();
        final SqlExpression expr = ExpressionRewriter.rewriteExpression(old, null, columnResolver);
        if( old != expr ) {
          // SqlOrderSpec is rebuilt because only its expression changes, so the sort order and the
          // nulls options are copied across.
          orders.set(j, new SqlOrderSpec(expr, order.getOrder(), order.isNullsFirst(), order.hasNulls()));
        }
      }
      
      select.setOrderBy(orders);
    }
    
    // unresolved or ambiguous columns only fail join queries
    if( !select.isJoinQuery() ) { return; }    
    // Only the first error is thrown, because the resolver never overwrites one once it is set.
    if( null != columnResolver.getError() ) { throw columnResolver.getError(); }    
  }

  /**
   * Decides which expression nodes to qualify (canRewrite) and qualifies them (rewrite). Its
   * tables, metadata, aliases and clause are set by the outer rewrite before each clause is
   * processed.
   */
  class ClauseColumnResolver implements ExpressionNodeRewriter {

    /**
     * These are the FROM tables. Every one is checked for each column, so more than one match
     * means the column is ambiguous.
     */
    private SqlCollection<SqlTable> tables;
    /**
     * This is null until the select list has been processed, so during COLUMNS no alias check
     * takes place.
     */
    private SqlCollection<SqlColumn> columns;
    private IDataMetadata metadata;
    private CLAUSE_TYPE clause = CLAUSE_TYPE.COLUMNS;
    /**
     * Holds the first failure only. Once it is set, rewrite returns every later column unchanged.
     */
    private Exception error = null;

    public void setClause(final CLAUSE_TYPE type) {
      this.clause = type;
    }

    public void setMetadata(final IDataMetadata mdp) {
      this.metadata = mdp;
    }

    public void setTables(final SqlCollection<SqlTable> tbl) {
      this.tables = tbl;
    }

    public void setColumns(final SqlCollection<SqlColumn> cols) {
      this.columns = cols;
    }

    @Override
    public boolean canRewrite(final SqlExpression expr, final SqlExpression parent) {
      // A wildcard that sits inside another expression is left alone, and only a top-level
      // wildcard is accepted.
      if( expr instanceof SqlWildcardColumn && parent != null ) {
        return false;
      }
     
      if( !(expr instanceof SqlGeneralColumn) ) {
        return false;
      }

      SqlGeneralColumn col = (SqlGeneralColumn)expr;
      if( null != col.getTable() ) {
        return false;
      }
      
      // in the columns list and the criteria every unqualified column is qualified
      if( this.clause == CLAUSE_TYPE.COLUMNS || this.clause == CLAUSE_TYPE.CRITERIA ) {
        return true;
      }

      // if in groupby, etc try to verify this is not a reference to an aliased column before adding in the table name
      if( null != columns && columns.size() != 0 ) {
        for( SqlColumn c : columns ) {
          if( StringUtils.namesMatch(c.getAlias(), col.getColumnName()) ) {
            return false;
          }
        }
      }

      return true;
    }

    @Override
    public SqlExpression rewrite(final SqlExpression expr, final SqlExpression parent) {
      // This cast is valid because canRewrite accepts only SqlGeneralColumn nodes.
      final SqlGeneralColumn col = (SqlGeneralColumn)expr;
      final SqlCollection match = new SqlCollection();
      
      for( int i = 0; null != this.tables && i<this.tables.size(); i++ ) {
        SqlTable tbl = this.tables.get(i);
        tbl = tableHasColumn(tbl, col, this.metadata);
        if( null != tbl ) {
          match.add(tbl);
        }
      }

      // More than one table having the column makes it ambiguous, and no table having it makes it
      // unknown. Either way the first error wins.
      if( match.size() > 1 ) {
        if( null == error ) {
          final ErrorRecord record = new ErrorRecord.Builder()
                  .withCode(0)
                  .withSource(ErrorSource.SQL)
                  .withMessage("Column '{0}' is ambiguous.", col.getColumnName() )
                  .withProperty("exception.code", "Column Ambiguous Exception")
                  .build()
          ;

          error = ErrorFactory.toDriverException(record);
        }
      } else if( match.size() == 0 && null == error ) {
        final ErrorRecord record = new ErrorRecord.Builder()
              .withCode(0)
              .withSource(ErrorSource.SQL)
              .withMessage("Unknown column '{0}'.", col.getColumnName() )
              .withProperty("exception.code", "Column Ambiguous Exception")
              .build()
          ;

        error = ErrorFactory.toDriverException(record);
      }
      
      // Returning expr unchanged once any error exists means that after the first failure no
      // further column in this statement is qualified.
      if( null != error ) {
        return expr;
      }
      
      // it is qualified, so return the new expression
      final SqlTable tbl = (SqlTable) match.get(0);
      // Exactly one table matched at this point, so its name becomes the qualifier.
      return qualifyColumn(col, tbl);
    }
    
    /**
     * Returns src when it exposes the column and null when it does not. Any table kind not handled
     * below never matches.
     */
    private SqlTable tableHasColumn(SqlTable src, final SqlGeneralColumn col, final IDataMetadata mdp) {
      SqlTable tbl = null;

      if( src.isNestedQueryTable() ) {
        // In a derived query a wildcard matches every name. Otherwise only the aliases of the
        // query's columns are compared, so in a join such a table can make a column ambiguous.
        for( final Object o : src.getQuery().getColumns() ) {
          final SqlColumn c = (SqlColumn)o;
          if( c instanceof SqlWildcardColumn ) {
            return src;
          } else if( StringUtils.namesMatch(c.getAlias(), col.getColumnName()) ) {
            return src;
          }
        }
      } else if( src.isNestedJoinTable() ) {
        // A synthetic select is used only to list the nested join's tables, and each of those is
        // checked recursively.
        final SqlSelectStatement stmt = new SqlSelectStatement(null);
        stmt.setColumns(new SqlCollection<>());
        stmt.setTable(src.getNestedJoin());
        
        SqlCollection tbls = null;
        try {
          tbls = SqlUtilities.getTables(stmt, ExpressionRewriter.defaultScope);
        } catch( final Exception e ) {
          // Checked exceptions are rethrown unchecked, so they propagate out of rewrite.
          throw new RuntimeException(e);
        }
        
        for( final Object o : tbls ) {
          final SqlTable c = (SqlTable) o;
          
          if( null != tableHasColumn(c, col, mdp) ) {
            return src;
          }
        
        }
      } else if( src.isFunctionValueTable() && SqlUtilities.isValuesDerivedTable(src) ) {
        SqlCollection cols = null;
        try {
          cols = src.getTableValueFunction().getColumns();
        } catch( final Exception e ) {
          throw new RuntimeException(e);
        }
        
        for( Object o : cols ) {
          SqlExpression e = (SqlExpression)o;
          if( e instanceof SqlGeneralColumn ) {
            if( StringUtils.namesMatch(((SqlGeneralColumn)e).getColumnName(), col.getColumnName()) ) {
              return src;
            }
          }
        }
      } else if( src.isSourceTable() && null != mdp ) {
        ColumnInfo[] cols = null;
        try {
          cols = mdp.getColumnMetadata(src.getCatalog(), src.getSchema(), src.getName());
        } catch( final Exception e ) {
          throw new RuntimeException(e);
        }
        
        for( ColumnInfo inf : cols ) {
          if( StringUtils.namesMatch(inf.getColumnName(), col.getColumnName()) ) {
            return src;
          }
        }
      } else {
        return tbl;
      }
      
      // the column was not found in this table
      return tbl;
    }
    
    private SqlGeneralColumn qualifyColumn(SqlGeneralColumn col, final SqlTable src) {
      // The qualifier keeps only the table's valid name, and the column's name and any alias are
      // carried into the new column.
      final SqlTable unqualifiedTable = SqlTable.createBuilder(src.getValidName()).build();
      if( col.hasAlias() ) {
        col = new SqlGeneralColumn(unqualifiedTable, col.getColumnName(), col.getAlias());
      } else {
        col = new SqlGeneralColumn(unqualifiedTable, col.getColumnName());
      }
      return col;
    }
    
    public Exception getError() {
      return this.error;
    }
    
  }

}
