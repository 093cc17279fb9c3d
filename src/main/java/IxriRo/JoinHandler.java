package IxriRo;

import cdata.sql.JoinType;

/**
 * Interface used to process joined tables.
 */
public interface JoinHandler {
    JoinType getJoinType();
    EvaluatorRow getLeftTable() throws Exception;
    /**
     * The argument order is the next set first, then the current set. Keep that order at every
     * call site.
     */
    EvaluatorRow joinTables(EvaluatorRow nextSet, EvaluatorRow currentSet) throws Exception;
}
