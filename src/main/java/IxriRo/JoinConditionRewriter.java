/*
 * Rewrites query statements in place, recursing into both sides of a UNION. For each plain SELECT
 * it first runs a ScopeTracker over the statement. It then passes the WHERE criteria, the HAVING
 * clause and every join condition through a ConditionRewriter. Statements that are not queries are
 * left unchanged.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlJoin;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.List;

class JoinConditionRewriter extends BaseStatementRewriter {

  public JoinConditionRewriter(BaseStatementRewriter parent, List<Exception> usedColumns) {
    super(parent, usedColumns);
  }

  @Override
  public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope qctx) throws Exception {
    if (!(statement instanceof SqlQueryStatement)) {
      return;
    } else if (statement instanceof SqlSelectUnionStatement) {
      SqlSelectUnionStatement unionStatement = (SqlSelectUnionStatement)statement;
      rewrite(unionStatement.getLeft(), metadata, qctx);
      rewrite(unionStatement.getRight(), metadata, qctx);
      return;
    }  
    
    SqlSelectStatement select = (SqlSelectStatement)statement;
    ScopeTracker scopeTracker = new ScopeTracker(this, errors, metadata, qctx);
    scopeTracker.process(select);
    
    // Rewrite the criteria and the having clause
    ConditionRewriter predicate = new ConditionRewriter();  
    if (select.getCriteria() != null) {
      predicate.rewrite(select.getCriteria());
      // The criteria are replaced whatever rewrite returned; only the join path checks the
      // returned flag.
      select.setCriteria((SqlConditionNode)predicate.getResult());
    }  
    if (select.getHavingClause() != null) {
      predicate.rewrite(select.getHavingClause());
      select.setHavingClause((SqlConditionNode)predicate.getResult());
    }
    
    // Rewrite the join conditions
    SqlTable table = select.getTable();
    if (table != null && table.getJoin() != null) {
      // A null result means nothing in the join chain changed, so the table is rebuilt only when
      // needed.
      SqlJoin newJoin = rewriteJoin(table.getJoin());
      if (newJoin != null) {
        select.setTable(SqlTable.createBuilder(table).setJoin(newJoin).build());
      }
    }
  }
  
  // Rewrites the join condition and nested joins; returns null when nothing changed
  private SqlJoin rewriteJoin(SqlJoin join) throws Exception {
    if (join == null)  {
      return null;
    }
    SqlTable joinedTable = join.getTable();
    boolean changed = false;
    // Nested joins are handled depth first. If an inner join changes, the joined table is rebuilt,
    // which forces a new outer join even when its own condition is unchanged.
    if (joinedTable != null && joinedTable.getJoin() != null) {
      SqlJoin newJoin = rewriteJoin(joinedTable.getJoin());
      if (newJoin != null) {
        joinedTable = SqlTable.createBuilder(joinedTable).setJoin(newJoin).build();
        changed = true;
      }
    }
    boolean conditionChanged = false;
    ConditionRewriter predicate = null;
    if (join.getCondition() != null) {
      predicate = new ConditionRewriter();
      conditionChanged = predicate.rewrite(join.getCondition());
    }
    
    // A changed condition takes priority, and the new join also carries the joined table, which
    // may have been rebuilt.
    if (conditionChanged) {
      return new SqlJoin(join.getJoinType(), joinedTable, (SqlConditionNode)predicate.getResult(), join.isEach(), join.hasOuter());
    } else if (changed) {
     return new SqlJoin(join.getJoinType(), joinedTable, join.getCondition(), join.isEach(), join.hasOuter());
    } else {
      return null;
    }
  }
  
 
}
