package IxriRo;

/**
 * Subtype of TransferProgressListener that declares no members of its own.
 */
public interface DataOperator extends TransferProgressListener {}
