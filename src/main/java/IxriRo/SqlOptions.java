package IxriRo;

/**
 * How SqlUtilities.getTables walks a statement (ExpressionRewriter.defaultScope): with its joined
 * tables or not.
 */
public class SqlOptions {
  private final boolean includeJoins;

  public SqlOptions(boolean includeJoins) {
    this.includeJoins = includeJoins;
  }

  public boolean includeJoins() {
    return includeJoins;
  }
}
