/*
 * AND/OR node of a condition tree that folds to a constant with three-valued logic when its
 * operands are constant. It may carry a join, whose table alias it reports.
 */
package IxriRo;

import cdata.sql.SqlCondition;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLogicalOperator;

public class LogicalCondition extends JoinConditionNode implements ConditionHolder{

	private boolean negated;
	private SqlJoin join;
			
	public LogicalCondition(SqlCondition condition, ConditionHolder parent, SqlJoin join, boolean negated) {
		super("LOGICAL", parent, condition);
		
		this.join = join;
		// isNegated ORs this flag with the base class's negation.
		this.negated = negated;
	}

	@Override
	public SqlJoin getJoin() {
		return join;
	}

	public SqlLogicalOperator getLogicOperator(){
		return ((SqlCondition)getCondition()).getLogicOp();
	}

	@Override
	public void evaluate(EvaluatorContext cd) throws Exception{
		super.evaluate(cd);
		
		EvaluatorValue n1 = getLeft().getConstantValue();
		EvaluatorValue n2 = getRight().getConstantValue();
		
		// When both operands are constant, combine gives the result; when neither is, no constant
		// is set.
		if(n1 != null || n2 != null){
			if(n1 != null && n2 != null){
				setConstantValue(combine(n1, n2));
			}
			else{
				EvaluatorValue n = n1 != null?n1:n2;

				// a constant FALSE decides an AND, a constant TRUE decides an OR
				if(getLogicOperator() == SqlLogicalOperator.And && n.equals(TriState.FALSE)){
					setConstantValue(n);
				}
				else if(getLogicOperator() == SqlLogicalOperator.Or && n.equals(TriState.TRUE)){
					setConstantValue(n);
				}
			}
		}
	}
	
	@Override
	protected EvaluatorValue combine(EvaluatorValue n1, EvaluatorValue n2){
		if(getLogicOperator() == SqlLogicalOperator.And){
			return TriState.and(n1, n2);
		}
		else if(getLogicOperator() == SqlLogicalOperator.Or){
			return TriState.or(n1, n2);
		}
		else{
			// Any operator other than And or Or fails the assertion, and if that call returns, the
			// result is UNKNOWN.
			Check.assertTrue(false, "Not expected logical operator " + getLogicOperator());
		}

		return TriState.UNKNOWN;
	}

	@Override
	protected EvaluatorValue combineAlternate(EvaluatorValue n1, EvaluatorValue n2){
		return combine(n1, n2);
	}
	
	@Override
	public boolean isNegated(){
		return super.isNegated() || negated;
	}

	@Override
	public boolean isLogical(){
		return true;
	}
	
	@Override
	public boolean hasJoin(){
		// True for this node's own join or for one the base class reports.
		return join != null || super.hasJoin();
	}
	
	@Override
	public String getTableAlias(){
		// Null when there is no join or the join has no table.
		return join == null?null:join.getTable() == null?null:join.getTable().getAlias();
	}
	
}
