package IxriRo;

import cdata.sql.ErrorBehavior;

/**
 * Behavior specifiers for SQL connections.
 */
public class SqlErrorBehavior extends ErrorBehavior {
}
