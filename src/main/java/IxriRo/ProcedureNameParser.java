package IxriRo;

/**
 * The same parse helpers as SqlParseHelpers, under the name some callers use (parseTable,
 * readColumns, readQualifiedName, toTable, parseValue, parseExpression, isQuoted,
 * skipWhitespace).
 */
public class ProcedureNameParser extends SqlParseHelpers {
    protected ProcedureNameParser() {
    }
}
