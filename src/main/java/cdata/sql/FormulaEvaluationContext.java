package cdata.sql;

import java.util.Hashtable;

/**
 * What a formula column sees while it is evaluated: the connection, converters and comparer, the
 * metadata of the columns it reads, the functions it calls, and values evaluated beforehand.
 */
public abstract class FormulaEvaluationContext {
	protected boolean acceptSourceDateTimeString;
	protected Hashtable<String, Object> preEvaluateValues = new Hashtable<String, Object>();

	public abstract IDataConnection getConnection();

	public abstract IValueConverter getConverter();

	public abstract IValueConverter getClientConverter();

	public abstract ICoreTypeConverter getInvariantTypeConverter();

	public abstract IValueComparer getComparer();

	public abstract ColumnInfo getMetadata(SqlColumn column) throws Exception;

	public abstract IFunction getFunction(SqlFormulaColumn column) throws Exception;

	public boolean getAcceptSourceDateTimeString() {
		return acceptSourceDateTimeString;
	}

	public Hashtable<String, Object> getPreEvaluateValues() {
		return preEvaluateValues;
	}
}
