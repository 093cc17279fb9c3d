package cdata.sql;

/**
 * The dialect the connection option Dialect=MySQL selects: MySQL quotes identifiers with back
 * quotes (the tokenizer reads `name` as well as [name] and "name"), and LIMIT m, n is read by the
 * base dialect. MySQL's own statements (SHOW, SET, @@variables ...) are read by
 * IxriRo.MySqlDialect.
 */
public class MySQLDialect extends Dialect {
    @Override
    public String getIdentifierQuotePattern() {
        return "`%s`";
    }
}
