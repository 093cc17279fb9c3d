/*
 * Wraps a JDBC CallableStatement for one stored procedure call. bindParameters pairs the call's
 * argument expressions with the procedure's parameter metadata and builds parameter objects.
 * Callers fill the placeholder entries returned by getInputParameters, then pass a collection to
 * execute, which binds it by position and runs the statement. getResultSet wraps any returned rows
 * together with the statement and connection, and close releases both.
 */
package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SpParameterInfo;
import cdata.sql.SqlCollection;
import cdata.sql.SqlValueExpression;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

public class StoredProcedureCall {

	private CallableStatement statement;
	
	private Connection connection;
	
	private ResultSet resultSet;
	
	/**
	 * Holds only the placeholder arguments, each with a null value, for callers to fill in.
	 */
	private QueryParameter[] inputParameters;
	
	/**
	 * One entry per argument in call order; placeholder entries are the same objects that
	 * inputParameters holds.
	 */
	private QueryParameter[] allParameters;
	
	/**
	 * For each argument, its index in inputParameters, or -1 for a literal argument.
	 */
	private int[] parameterIndexes;
	
	public StoredProcedureCall(CallableStatement statement, Connection connection) throws Exception {
		if (statement == null) {
			throw new Exception("[DaemonCallStatement] CallableStatement cannot be null.");
		}
		this.statement = statement;
		this.connection = connection;
	}
	
	public void bindParameters(SqlCollection<SqlValueExpression> parameters, SpParameterInfo[] callParams) throws Exception {
		// Return-value entries are dropped before the count check, so metadata [return, in, out]
		// matches a two-argument call; any other count mismatch fails.
		callParams = withoutReturnValues(callParams);
		if (callParams.length != parameters.size()) {
			throw new Exception("[DaemonCallStatement] No procedure matches the given name and parameter types.");
		}

		ArrayList inputParameters = new ArrayList();
		ArrayList allParameters = new ArrayList();
		int[] parameterIndexes = new int[parameters.size()];

		for (int i = 0; i < parameters.size(); i++) {
			SqlValueExpression parameter = parameters.get(i);
			SpParameterInfo callParam = callParams[i];
			int paramType;
			// map the procedure column type (in, out, in/out) to the query parameter direction
			if (callParam.getParamType() == 1) {
				// Parameter type 1 becomes direction 0, type 4 becomes 1 and type 2 becomes 2; any
				// other type fails the whole bind.
				paramType = 0;
			} else if (callParam.getParamType() == 4) {
				paramType = 1;
			} else if (callParam.getParamType() == 2) {
				paramType = 2;
			} else {
				throw new Exception("[DaemonCallStatement] Unknown parameter direction.");
			}
			// For example, arguments (?, 5) give inputParameters [p1], allParameters [p1, p2
			// holding 5] and indexes [0, -1].
			if (parameter.isParameter()) {
				QueryParameter callParameter = new QueryParameter(callParam.getParameterName(), callParam.getDataType(), paramType, null);
				inputParameters.add(callParameter);
				allParameters.add(callParameter);
				parameterIndexes[i] = inputParameters.size() - 1;
			} else {
				allParameters.add(new QueryParameter(callParam.getParameterName(), callParam.getDataType(), paramType, parameter.getParameterValue()));
				parameterIndexes[i] = -1;
			}
		}

		// The fields are replaced only after every argument has mapped, so a failed bind leaves
		// the previous binding in place.
		this.inputParameters = (QueryParameter[]) inputParameters.toArray(new QueryParameter[] {});
		this.allParameters = (QueryParameter[]) allParameters.toArray(new QueryParameter[] {});
		this.parameterIndexes = parameterIndexes;
	}
	
	public QueryParameter[] getInputParameters() {
		return inputParameters;
	}

	public boolean execute(QueryParameterCollection parameters) throws SQLException {
		CallableStatement callableStatement = statement;
		// Element i of the collection binds to statement position i+1, after its value has passed
		// through unwrapValue.
		for (int i = 0; i < parameters.size(); i++) {
			QueryParameter parameter = parameters.get(i);
			Object value = unwrapValue(parameter.getOriginalValue());
			// directions: 0 in, 1 out, 2 in/out
			if (parameter.getDirection() == 0) {
				if(value != null) {
					callableStatement.setObject(i + 1, value);
				} else{
					callableStatement.setNull(i + 1, parameter.getDataType());
				}
			} else if (parameter.getDirection() == 1) {
				// Out parameters get no value, only a registered type; in/out parameters below get
				// both.
				callableStatement.registerOutParameter(i + 1, parameter.getDataType());
			} else if (parameter.getDirection() == 2) {
				if(value != null){
					callableStatement.setObject(i + 1, value);
				}else{
					callableStatement.setNull(i + 1, parameter.getDataType());
				}
				callableStatement.registerOutParameter(i + 1, parameter.getDataType());
			} else {
				throw new SQLException("[DaemonCallStatement] Unknown parameter direction.");
			}
		}
		boolean hasResultSet = callableStatement.execute();
		// The statement's current result is kept even when execute returns false; getResultSet
		// decides later whether it has any columns.
		resultSet = callableStatement.getResultSet();
		return hasResultSet;
	}

	private Object unwrapValue(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof DateTimeValue) {
			return ((DateTimeValue) value).toJdbcValue();
		}
		return value;
	}

	public Object getObject(int index) throws SQLException {
		return statement.getObject(index);
	}

	public IResultSet getResultSet() throws Exception {
		ResultSet resultSet = this.resultSet;
		// A result with no metadata or with zero columns counts as no result and yields null.
		boolean hasResultSet = resultSet != null && resultSet.getMetaData() != null && resultSet.getMetaData().getColumnCount() > 0;
		if (hasResultSet) {
			ResultSetWrapper iResultSet = new ResultSetWrapper(resultSet);
			// pass the CallableStatement and connection on to the wrapper
			iResultSet.attach(statement, connection);
			return iResultSet;
		} else {
			return null;
		}
	}

	public void close() {
		try {
			// Close errors are ignored so the connection is still closed when closing the
			// statement fails; the connection is closed only when one was given.
			statement.close();
		} catch (Exception e) {
			// NOP
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				// NOP
			}
		}
	}
	
	private SpParameterInfo[] withoutReturnValues(SpParameterInfo[] parameters) {
		ArrayList kept = new ArrayList();
		for (SpParameterInfo parameter : parameters) {
			if (parameter.getParamType() != 5) {
				kept.add(parameter);
			}
		}
		return (SpParameterInfo[]) kept.toArray(new SpParameterInfo[0]);
	}
}
