package cdata.sql;

/** MySQL: identifiers are quoted with back quotes. */
public class MySQLDialect extends Dialect {
    @Override
    public String getIdentifierQuotePattern() {
        return "`%s`";
    }
}
