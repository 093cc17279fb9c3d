package IxriRo;

import cdata.sql.SqlConditionNode;
import cdata.sql.SqlJoin;

/**
 * A condition node of the SELECT evaluator: the SQL condition it stands for, and the join whose
 * ON clause holds it (null for WHERE and HAVING).
 */
public interface JoinCondition extends ConditionNode {
  SqlConditionNode getCondition();

  SqlJoin getJoin();
}
