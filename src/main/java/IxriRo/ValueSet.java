package IxriRo;

import java.util.HashSet;

/**
 * A set of ConditionHolder objects.
 */
class ValueSet extends HashSet<ConditionHolder> {
}
