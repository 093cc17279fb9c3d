package IxriRo;

/**
 * Subtype of Operator that declares no members of its own.
 */
public interface DataOperator extends Operator {}
