/*
 * Base for a join-condition node in the expression tree: it keeps the parsed SqlConditionNode and
 * describes itself as a single BOOLEAN result column, leaving getJoin to subclasses.
 */
package IxriRo;

import cdata.sql.MetaInfo;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlJoin;

public abstract class JoinConditionNode extends BaseNode implements ExpressionNode, JoinCondition
{
  SqlConditionNode condition;

  public JoinConditionNode(String text, ExpressionNode parent, SqlConditionNode condition)
  {
    super(text, parent);
    addCondition(condition);
    this.condition = condition;
  }
  
  @Override
  public MetaInfo getMetaInfo(int offset, int maxrows)
  {
    // The node's text becomes both the label and the column name; null text is replaced with an
    // empty string.
    String text = getText();
    if(text == null)
      text = "";
    return new MetaInfo(offset, "", "", text, text, getTableName(), getSchemaName(), 
      java.sql.Types.BOOLEAN, 0, 1, 0, 0, 
      false, false, false,
      true, true,
      false, false,
      null, null, null);
  }
  
  @Override
  public SqlConditionNode getCondition()
  {
    return condition;
  }

  @Override
  public abstract SqlJoin getJoin();
}
