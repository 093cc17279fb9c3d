/*
 * Gives every unaliased computed column in a select a name. Union statements are split and each
 * branch is rewritten in turn. For a plain select, a ScopeTracker is first run over the statement.
 * The column list is then rebuilt: constant, operation, distinct-from and subquery columns without
 * an alias are replaced by copies that carry a new name, and all other columns pass through
 * unchanged. Generated names come from a counter held by this instance across all rewrite calls,
 * so names stay distinct across union branches.
 */
package IxriRo;

import cdata.sql.IDataMetadata;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlValueExpression;

import java.util.List;

public class AliasAssigningVisitor extends BaseStatementRewriter {
    /**
     * The counter is never reset, so a second statement rewritten by the same instance continues
     * the sequence; for example, it starts at Column3 if three names were already issued.
     */
    private int aliasCounter = 0;
    
    public AliasAssigningVisitor(BaseStatementRewriter previousVisitor, List<Exception> errors){
    	super(previousVisitor, errors);
    }

    @Override
    public void rewrite(SqlStatement statement, IDataMetadata metadata, CteScope queryContext) throws Exception {
        // Statements that are not query statements are left untouched.
        if(statement instanceof SqlQueryStatement){
            if(statement instanceof SqlSelectUnionStatement){
                SqlSelectUnionStatement union = (SqlSelectUnionStatement)statement;
                // The left branch is rewritten before the right one, so its columns get the lower
                // numbers; for example, SELECT 1 UNION SELECT 2 names the first column Column0 and
                // the second Column1.
                rewrite(union.getLeft(), metadata, queryContext);
                rewrite(union.getRight(), metadata, queryContext);
                return;
            }
            
            // Any query statement that is not a union is treated as a select from here on.
            SqlSelectStatement select = (SqlSelectStatement) statement;
            ScopeTracker       tracker     = new ScopeTracker(this, errors, metadata, queryContext);
            
            tracker.process(statement);
    
            SqlCollection<SqlColumn> columns = select.getColumns();
            // An empty column list is left as it is.
            if(columns.size() > 0){
                SqlCollection<SqlColumn> newColumns = new SqlCollection<SqlColumn>();
                for(int i=0;i<columns.size();i++){
                    SqlColumn column = columns.get(i);
                    if(column instanceof SqlConstantColumn){
                        String name = null; 
                        
                        if(null == column.getAlias()){
                            //A parameterized constant takes the parameter name as the column name,
                            //otherwise it is aliased as "ColumnN"
                            if(new ParameterNameChecker().hasParameterName(column)){
                                // substring(2) drops the first two characters of the parameter
                                // name, and the rest becomes the column name.
                                name = ((SqlValueExpression)column.getExpr()).getParameterName().substring(2);
                            } else {
                                name = nextAlias();        
                            }
                            
                            // The column is rebuilt rather than modified: a new constant column
                            // holding the same expression, with the chosen name, takes the
                            // original's place.
                            column = new SqlConstantColumn(name, (SqlValueExpression)((SqlConstantColumn)column).getExpr());
                        }
                    } else if(column instanceof SqlOperationColumn) {
                        if(null == column.getAlias()){
                            String name = nextAlias();
                            column = new SqlOperationColumn(name, (SqlOperationExpression)((SqlOperationColumn)column).getExpr());
                        }
                    } else if(column instanceof SqlDistinctFromColumn) {
                        if(null == column.getAlias()){
                            String name = nextAlias();
                            SqlDistinctFromColumn c = (SqlDistinctFromColumn)column;
                            column = new SqlDistinctFromColumn(c.getColumnName(), name, c.getLeft(), c.getRight(), c.isNotDistinct());
                        }
                        
                    } else if(column instanceof SqlSubQueryColumn) {
                        if(null == column.getAlias()){
                            String name = nextAlias();
                            column = new SqlSubQueryColumn(name, (SqlSubQueryExpression)((SqlSubQueryColumn)column).getExpr());
                        }                    
                    }
                    
                    // Every column goes into the new list at its original position, changed or
                    // not, so the select keeps its column order.
                    newColumns.add(column);
                }
                
                select.setColumns(newColumns);
            } 
        }
    }
    
    private String nextAlias(){
        // Post-increment means the first call returns "Column0", the next "Column1", and so on.
        return "Column" + aliasCounter++;
    }

}
