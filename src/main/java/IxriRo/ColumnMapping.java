package IxriRo;

import java.util.HashMap;

/**
 * Columns of other tables mapped to equivalent columns of the table a condition is pushed to (by
 * the join's equalities), so the condition can be rewritten for that table.
 */
@SuppressWarnings("serial")
public class ColumnMapping extends HashMap<ColumnReference, ColumnReference> {
}
