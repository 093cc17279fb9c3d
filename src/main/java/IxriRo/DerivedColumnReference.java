package IxriRo;

/**
 * A column reference whose value comes from the enclosing query's nested-query results, not from
 * the source, so it never gets the query context attached.
 */
public interface DerivedColumnReference {
}
