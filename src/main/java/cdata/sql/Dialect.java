package cdata.sql;

import IxriRo.SqlParseHelpers;

/**
 * The SQL dialect a statement is parsed and built with. The base class reads the common syntax;
 * subclasses add their own statements (parse), terms (readTerm), LIMIT forms (parseLimit) and
 * text (build). parse and readTerm return null for what they leave to the common parser.
 */
public class Dialect {
    /** Statements this dialect reads itself, or null to use the common parser. */
    public SqlStatement parse(SqlTokenizer tokenizer) throws Exception {
        return null;
    }

    /** A term this dialect reads itself, or null (consuming nothing) to use the common parser. */
    public SqlExpression readTerm(SqlTokenizer tokenizer) throws Exception {
        return null;
    }

    /** SQL text for a statement, in this dialect. */
    public String build(SqlStatement statement) throws Exception {
        return SqlBuilder.createBuilder(this).buildStatement(statement);
    }

    /** Reads LIMIT n [OFFSET m] or LIMIT m, n into the query; consumes nothing when no LIMIT follows. */
    public void parseLimit(SqlTokenizer tokenizer, SqlQueryStatement query) throws Exception {
        if (!tokenizer.LookaheadToken().equals("LIMIT")) return;
        tokenizer.NextToken();
        SqlExpression first = SqlParseHelpers.parseExpression(tokenizer, query);
        if (tokenizer.LookaheadToken().equals(",")) {
            tokenizer.NextToken();
            query.setOffsetExpr(first);
            query.setLimitExpr(SqlParseHelpers.parseExpression(tokenizer, query));
        } else {
            query.setLimitExpr(first);
            if (tokenizer.LookaheadToken().equals("OFFSET")) {
                tokenizer.NextToken();
                query.setOffsetExpr(SqlParseHelpers.parseExpression(tokenizer, query));
            }
        }
    }

    /** The identifier a token names: its text without quotes. */
    public String parseIdentifierName(SqlToken token) {
        return token.Value;
    }

    /** Reads one expression in the context of statement. */
    public static SqlExpression readExpression(SqlTokenizer tokenizer, SqlStatement statement) throws Exception {
        return SqlParseHelpers.parseExpression(tokenizer, statement);
    }

    /** The opening and closing quote of identifiers in built text. */
    public String getIdentifierQuotePattern() {
        return "[%s]";
    }
}
