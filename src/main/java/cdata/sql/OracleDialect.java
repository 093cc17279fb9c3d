package cdata.sql;

import IxriRo.SqlParseHelpers;

/** Oracle: identifiers are quoted with double quotes; FETCH FIRST n ROWS ONLY limits rows. */
public class OracleDialect extends Dialect {
    @Override
    public String getIdentifierQuotePattern() {
        return "\"%s\"";
    }

    @Override
    public void parseLimit(SqlTokenizer tokenizer, SqlQueryStatement query) throws Exception {
        if (tokenizer.LookaheadToken().equals("FETCH")) {
            int save = tokenizer.currentPosition();
            tokenizer.NextToken();
            SqlToken t = tokenizer.NextToken();
            if (t.equals("FIRST") || t.equals("NEXT")) {
                query.setLimitExpr(SqlParseHelpers.parseExpression(tokenizer, query));
                SqlToken rows = tokenizer.NextToken();
                if (rows.equals("ROW") || rows.equals("ROWS")) {
                    tokenizer.EnsureNextToken("ONLY");
                    return;
                }
            }
            tokenizer.Backtrack(save);
            query.setLimitExpr(null);
            return;
        }
        super.parseLimit(tokenizer, query);
    }
}
