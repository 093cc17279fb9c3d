/*
 * Parses a USE statement: the USE keyword, any options, and then a single token taken as the
 * database name, which must end the input.
 */
package cdata.sql;

import IxriRo.ExceptionFactory;
import IxriRo.SqlParseHelpers;

public class SqlUseStatement extends SqlStatement {
    public SqlUseStatement(final SqlTokenizer tokenizer, final Dialect dialect) throws Exception {
        super(dialect);
        
        tokenizer.EnsureNextIdentifier("USE");
        
        SqlParseHelpers.parseOptions(this, tokenizer);
        
        // The name is the value of whatever token comes next, whatever its kind.
        this.databaseName = tokenizer.NextToken().Value;
        
        // Trailing input, as in "USE db extra", is rejected, and so is a token with no value.
        if (!tokenizer.EOF() || this.databaseName == null) {
			throw tokenizer.MalformedSql(ExceptionFactory.format("Syntax error near [{0}]", tokenizer.currentPosition()));
        }
    }
	private SqlUseStatement(final Dialect dialect) {
		super(dialect);
	}
	@Override
	public void accept(final ISqlQueryVisitor visitor) throws Exception {
	}
    private String databaseName;
    public String getDatabaseName() {
        return this.databaseName;
    }
    @Override
    public Object clone() {
        final SqlUseStatement stmt = new SqlUseStatement(null);
        stmt.copyFrom(this);
        return stmt;
    }
	@Override
    protected void copyFrom(final SqlStatement from) {
        super.copyFrom(from);
        
        final SqlUseStatement that = (SqlUseStatement) from;
        // Sharing the reference is enough here because a String cannot change.
        this.databaseName = that.databaseName;
    }
}
