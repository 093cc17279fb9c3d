package IxriRo;

public interface StatefulTarget extends ConditionNode {

    /**
     * Attaches this target to the given aggregate state, or detaches it.
     */
    void setAttached(EvaluatorRow state, boolean on);

    boolean isOpen();

    boolean isDirty();
}
