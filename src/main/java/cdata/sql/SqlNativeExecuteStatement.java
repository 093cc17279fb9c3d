/*
 * Represents a NativeExecute command: the parsing constructor requires the NativeExecute
 * identifier, stores the single token after it as the raw statement text, and rejects any further
 * token.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;

public class SqlNativeExecuteStatement extends SqlStatement
{
	private String nativeStatement;
	public static final String NATIVE_EXECUTE = "NativeExecute";

	public SqlNativeExecuteStatement(Dialect dialect)
	{
		super(dialect);
	}

	public SqlNativeExecuteStatement(SqlTokenizer tokens, Dialect dialect) throws Exception
	{
		super(dialect);
		
		tokens.EnsureNextIdentifier(SqlNativeExecuteStatement.NATIVE_EXECUTE);
		
		SqlToken text = tokens.NextToken();
		if (text.IsEmpty())
			throw ExceptionFactory.createException("Expected a native statement after 'NativeExecute', but statement ended prematurely.");

		nativeStatement = text.Value;

		// After the text, only end of input or SqlToken.None may follow; anything else throws with
		// the offending token's value.
		SqlToken shouldBeEOF = tokens.LookaheadToken();
		if (!tokens.EOF() && !shouldBeEOF.equals(SqlToken.None))
			throw ExceptionFactory.createException("Unexpected token encountered: [{0}].", shouldBeEOF.Value);
	}

	public String getNativeStatement()
	{
		return nativeStatement;
	}

	/**
	 * Visitors are not called for this statement; accept does nothing.
	 */
	@Override
	public void accept(ISqlQueryVisitor visitor) throws Exception
	{
	
	}

	@Override
	public Object clone()
	{
		// Built with a null dialect, then copyFrom copies the base state and the native text from
		// the original.
		SqlNativeExecuteStatement clone = new SqlNativeExecuteStatement(null);
		clone.copyFrom(this);
		return clone;
	}

	@Override
	protected void copyFrom(SqlStatement other)
	{
		super.copyFrom(other);
		this.nativeStatement = ((SqlNativeExecuteStatement) other).getNativeStatement();
	}
}
