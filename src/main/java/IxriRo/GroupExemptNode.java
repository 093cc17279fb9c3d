package IxriRo;

/**
 * A node whose direct children need not be GROUP BY keys: a sub-query, whose outer columns are
 * handed to it as parameter values.
 */
public interface GroupExemptNode extends ConditionNode {
}
