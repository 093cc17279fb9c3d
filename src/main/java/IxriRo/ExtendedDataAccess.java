/*
 * Extends IDataAccess with the operations a query engine needs on top of it. A statement is
 * prepared into a DataStore, and pages of rows are then fetched from that store. Statements can
 * also be executed directly or closed, and joins can be built for a table. The interface also
 * gives access to the session, the connection context and the execution options.
 */
package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IDataStatement;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.IResultSet;
import cdata.sql.JoinType;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

public interface ExtendedDataAccess extends IDataAccess
{
    JoinResult createJoin(SqlStatement statement, EvaluatorContext options, SqlTable joinTable, JoinType joinType) throws Exception;
    IResultSet fetchPage(DataStore id2, int rowCountRequested, boolean paging) throws Exception;
    EngineConnectionContext getConnectionContext();
    IQueryEvaluationResult executeStatement(IDataStatement command) throws Exception;
    SessionAccess getSession();
    void closeStatement(IDataStatement command);
    ExecOptions getExecOptions();
    DataStore prepareStatement(IDataStatement command, SqlParser parser, QueryParameterCollection parms, SubQueryBinding cb);
    IResultSet executeQuery2(IDataStatement command, QueryParameterCollection parms, int x) throws Exception;
}
