package IxriRo;

/**
 * The same parse helpers as ExpressionTypes, under the name some callers use (parseTable,
 * readColumns, readQualifiedName, toTable, parseValue, parseExpression, isQuoted,
 * skipWhitespace).
 */
public class ProcedureNameParser extends ExpressionTypes {
    protected ProcedureNameParser() {
    }
}
