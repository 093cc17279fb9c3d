/*
 * Rewrites queries against fixed system tables into the form a subclass supplies.
 * rewriteSystemQueries scans a query for each of sixteen fixed SELECT texts, asks resolveQuery for
 * the replacement, and substitutes it. quoteList helps subclasses build IN-style value lists. The
 * connection is kept for subclasses to use while they resolve queries.
 */
package IxriRo;

abstract class SystemQueryRewriter implements SystemQueryHandler {

  protected JdbcConnection connection;

  protected static final String tablesQuery = "SELECT * FROM ASYS_TABLES";
  protected static final String viewsQuery = "SELECT * FROM ASYS_VIEWS";

  protected static final String tableColumnsQuery = "SELECT * FROM ASYS_TABLECOLUMNS";
  protected static final String viewColumnsQuery = "SELECT * FROM ASYS_VIEWCOLUMNS";

  protected static final String proceduresQuery = "SELECT * FROM ASYS_PROCEDURES";
  protected static final String functionsQuery = "SELECT * FROM ASYS_FUNCTIONS";
  protected static final String procedureParametersQuery = "SELECT * FROM ASYS_PROCEDUREPARAMETERS";
  protected static final String functionParametersQuery = "SELECT * FROM ASYS_FUNCTIONPARAMETERS";

  protected static final String constraintsQuery = "SELECT * FROM ASYS_CONSTRAINTS";
  protected static final String checkConstraintsQuery = "SELECT * FROM ASYS_CHECKCONSTRAINTS";
  protected static final String constraintColumnsQuery = "SELECT * FROM ASYS_CONSTRAINTCOLUMNS";
  protected static final String foreignKeyConstraintsQuery = "SELECT * FROM ASYS_FOREIGNKEYCONSTRAINTS";
  protected static final String foreignKeysQuery = "SELECT * FROM ASYS_FOREIGNKEYS";

  protected static final String viewConstraintsQuery = "SELECT * FROM ASYS_VIEWCONSTRAINTS";
  protected static final String viewConstraintColumnsQuery = "SELECT * FROM ASYS_VIEWCONSTRAINTCOLUMNS";
  protected static final String viewForeignKeysQuery = "SELECT * FROM ASYS_VIEWFOREIGNKEYS";

  /**
   * The scan order in rewriteSystemQueries follows this array.
   */
  private static final String[] allQueries = new String[] {
    tablesQuery, viewsQuery,
    tableColumnsQuery, viewColumnsQuery,
    proceduresQuery, functionsQuery,
    procedureParametersQuery, functionParametersQuery,
    constraintsQuery, checkConstraintsQuery, constraintColumnsQuery, foreignKeyConstraintsQuery, foreignKeysQuery,
    viewConstraintsQuery, viewConstraintColumnsQuery, viewForeignKeysQuery
  };

  public SystemQueryRewriter(JdbcConnection connection) {
    this.connection = connection;
  }

  @Override
  public String rewriteSystemQueries(String query) {
    String transformedQuery = query;
    for (int i=0; i<allQueries.length; i++) {
      if (StringUtils.contains(transformedQuery, allQueries[i], true)) {
        String rewrittenQuery = resolveQuery(allQueries[i]);
        transformedQuery = StringUtils.replace(transformedQuery, allQueries[i], rewrittenQuery);
      }
    }
    return transformedQuery;
  }

  protected abstract String resolveQuery(String query);

  /**
   * Returns null, not an empty string, for a null or empty array. Otherwise it wraps each element
   * in single quotes, as is, and joins them with ", ", so {"a", "b"} gives 'a', 'b'.
   */
  protected static String quoteList(String[] list) {
    if (list == null || list.length == 0) {
      return null;
    }

    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < list.length; i++) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append("'").append(list[i]).append("'");
    }
    return sb.toString();
  }

}
