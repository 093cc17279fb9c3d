/*
 * Column evaluator for a SqlDistinctFromColumn that reports a BOOLEAN column and takes each row's
 * value straight from its first argument.
 */
package IxriRo;

import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlDistinctFromColumn;

class BooleanDistinctFromColumn extends FormulaColumnEvaluator {
	
	public BooleanDistinctFromColumn(SqlDistinctFromColumn column, ConditionHolder parent){
		super(column, parent);
	}

	@Override
	protected MetaInfo resolveMetaInfo(EvaluatorContext options) throws Exception{
		ResultDataType dt = ResultDataType.BOOLEAN;
		
		return new MetaInfo(
				-1,
				"", 
				"", 
				null, 
				null, 
				getName(), 
				alias, 
				dt.DataType, 
				0, 
				dt.ColumnSize, 
				dt.Precision, 
				dt.Scale, 
				false,
				false,
				false, 
				true,
				true,
				false, 
				false,
				null, 
				null,
				null);
	}
	
	@Override
	public void evaluate(EvaluatorContext options) throws Exception{
		// The base evaluation runs before the first argument's, which evaluateFunction later
		// reads.
		super.evaluate(options);

		getArguments().get(0).evaluate(options);
	}
	
	@Override
	protected EvaluatorValue evaluateFunction(EvaluatorRow state, MetaInfo meta, boolean raw) throws Exception{
		// meta and raw are not used, and the argument's value is returned as it is.
		return getArguments().get(0).evaluateValue(state);
	}
	
}
