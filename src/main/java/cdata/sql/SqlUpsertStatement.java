/*
 * Represents an UPSERT statement that reuses all parsing and structure of its base class and only
 * sets the keyword to "UPSERT" once the base constructor has run.
 */
package cdata.sql;

public class SqlUpsertStatement extends SqlXsertStatement {
	public SqlUpsertStatement (final Dialect dialect) {
		super(dialect);
		
		this.keyword = "UPSERT";
	}
	/**
     * @throws Exception Thrown when an error occurs during parsing.
	 */
	public SqlUpsertStatement (final SqlTokenizer tokenizer, final Dialect dialect) throws Exception {
		super(tokenizer, dialect);
		
		this.keyword = "UPSERT";
	}
	@Override
	public Object clone() {
		final SqlUpsertStatement stmt = new SqlUpsertStatement(null);
		stmt.copyFrom(this);
		return stmt;
	}
}
