package cdata.sql;

/**
 * Tells how much of a query the data source can run itself.
 */
public interface IQueryEvaluation {
	void setConnection(IDataConnection connection);

	IDataConnection getConnection();

	IQueryEvaluationResult canExecute(SQLQuery query) throws Exception;

	IQueryEvaluationResult canExecute(IDataStatement statement) throws Exception;

	IQueryEvaluationResult canExecuteCUD(SQLQuery query) throws Exception;
}
