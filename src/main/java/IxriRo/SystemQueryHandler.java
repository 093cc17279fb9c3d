package IxriRo;

/** Rewrites the fixed system-table queries found in a statement's text. */
public interface SystemQueryHandler {
    String rewriteSystemQueries(String query);
}
