/*
 * Evaluates SQL formula columns row by row. create picks a node class from the expression and
 * function name, and plain formulas become this class, whose children are the argument columns.
 * resolveMetaInfo initializes the children, asks the converted Expression for the result type
 * through a context that can read argument column metadata, and stores that type in the function
 * context. evaluate and evaluateRaw then compute each child, pass the values to the resolved
 * IFunction and wrap the result with the column's data type. Two nested context classes forward
 * the connection, converters and comparer to the engine's FormulaEvaluationContext.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.ICoreTypeConverter;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IValueComparer;
import cdata.sql.IValueConverter;
import cdata.sql.MetaInfo;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.UnsignedDataTypes;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class FormulaColumnEvaluator extends ExpressionColumn {
	/**
	 * The converted expression that supplies both the IFunction and its result type; it stays null
	 * when the plain-column constructor is used.
	 */
	private final Expression functionSource;
	/**
	 * Stays Integer.MAX_VALUE until setPosition runs on a node that has no parent.
	 */
	private int position = Integer.MAX_VALUE;
	protected String alias;
	private final FormulaEvaluationContext context;
	private final FunctionEvaluationContext functionContext;
	
	/**
	 * Checks run in order: "_ROW_NUMBER_" and "CASE" match ignoring case, and names in
	 * CurrentTimeColumn.FUNCTION_NAMES get CurrentTimeColumn; any other formula name builds this
	 * class. A formula named "case", for example, becomes a CaseColumn. Expressions that are
	 * neither formula nor distinct-from columns return null, which callers must handle.
	 */
	public static ConditionNode create(SqlExpression expression, EngineConnectionContext connection, ConditionHolder holder) throws Exception {
    	if (expression instanceof SqlFormulaColumn) {
    		SqlFormulaColumn column = (SqlFormulaColumn)expression;
    		String functionName = column.getColumnName();
    		// The expression is converted once and handed to whichever node is built, so each
    		// variant shares the same function source.
    		Expression source = ExpressionConverter.instance.convert((SqlExpression) column);
    		FormulaEvaluationContext context = connection.getEvaluationContext();
    		if (StringUtil.equalsIgnoreCase(functionName, "_ROW_NUMBER_")) {
    			return new RowNumberColumn(column, source, holder, context);
    		}else if (StringUtil.contains(CurrentTimeColumn.FUNCTION_NAMES, functionName)) {
    			return new CurrentTimeColumn(column, functionName, source, holder, context);
    		}else if (StringUtil.equalsIgnoreCase(functionName, "CASE")) {
    			return new CaseColumn(column, source, holder, context);
    		}else {
    			return new FormulaColumnEvaluator(column, source, functionName, holder, context);
    		}
    	}else if (expression instanceof SqlDistinctFromColumn) {
    		SqlDistinctFromColumn distinctFromColumn = (SqlDistinctFromColumn)expression;
    		return new BooleanDistinctFromColumn(distinctFromColumn, holder);
    	}
    	
    	return null;
    }
	
	/**
	 * The alias falls back to columnName when the column has a null or empty alias, so an
	 * unaliased formula is labelled with that name in its MetaInfo.
	 */
	public FormulaColumnEvaluator(SqlFormulaColumn column, Expression functionSource, String columnName, ConditionHolder childHolder, FormulaEvaluationContext context) {
		super(column, columnName, childHolder);
		this.alias = column.getAlias();
		if (StringUtil.isNullOrEmpty(this.alias)) {
			this.alias = columnName;
		}
		this.context = context;
		this.functionContext = new WrappedEvaluationContext(context);
		this.functionSource = functionSource;
		// A formula without parameters gets a placeholder argument that is skipped on evaluation.
		if(column.getParameters().size() == 0) {
			addArgument(null, new NullValueColumn(this));
		}
	}
	
	/**
	 * Builds a node for a plain column with no function source or contexts. Through
	 * isLocalFunction, for example, the null functionSource makes getFunction throw, the catch
	 * returns true, and the node counts as local.
	 */
	public FormulaColumnEvaluator(SqlColumn column, ConditionHolder childHolder) {
		super(column, column.getColumnName(), childHolder);
		this.alias = column.getAlias();
		if (StringUtil.isNullOrEmpty(this.alias)) {
			this.alias = column.getColumnName();
		}
		this.functionSource = null;
		this.context = null;
		this.functionContext = null;
	}
	
	@Override
	protected MetaInfo resolveMetaInfo(EvaluatorContext options) throws Exception {
		// Children are initialized first so that their metadata exists when findMetaInfo calls
		// getMetaInfo on them during getResultDataType.
		for (ConditionNode argumentColumn : getChildren()) {
			argumentColumn.initialize(options);
		}
		
		MetadataEvaluationContext metaContext = new MetadataEvaluationContext(context, getChildren());
		ResultDataType resultDataType = functionSource.getResultDataType(metaContext);
		// The resolved type is stored on the function context, which evaluateFunction later passes
		// to every function call.
		functionContext.setFunctionResultDataType(resultDataType);
		// Unsigned types are mapped to signed ones, and size, precision and scale come from the
		// resolved result type; the remaining arguments are fixed.
		return new MetaInfo(-1, "", "", null, null, getColumnName(), alias, UnsignedDataTypes.convertToSignedDataType(resultDataType.DataType), 0, resultDataType.ColumnSize, resultDataType.Precision, resultDataType.Scale, false, false, false, true, true, false, false, null, null, null);
	}
	
	@Override
	public void setPosition( int position ) {
		// Nested formula nodes forward the position upward, so only the topmost node records it
		// and a nested node's own position stays Integer.MAX_VALUE.
		if (getParent() != null ) {
			getParent().setPosition(position);
		}else {
			this.position = position;
		}
	}
	
	@Override
	public int getPosition() {
		return this.position;
	}
	
	@Override
	protected EvaluatorValue evaluate( EvaluatorRow set, MetaInfo meta) throws Exception {
		// Evaluates children through getValue rather than getRawValue.
		return evaluateFunction(set, meta, false);
	}
	
	@Override
	protected EvaluatorValue evaluateRaw(EvaluatorRow set, MetaInfo meta) throws Exception {
		return evaluateFunction(set, meta, true);
	}
	
	/**
	 * raw selects raw child values instead of normal ones. Placeholder children are skipped, so a
	 * formula with no parameters gets an empty argument array, while the index i still counts
	 * them.
	 */
	protected EvaluatorValue evaluateFunction(EvaluatorRow set, MetaInfo meta, boolean raw) throws Exception {
		// Each argument value is added in child order, with NullValueColumn placeholders skipped.
		List arguments = new ArrayList();
		List argumentColumns = getChildren();
		for ( int i = 0; i < argumentColumns.size(); i++ ) {
			ConditionNode argumentColumn = (ConditionNode)argumentColumns.get(i);
			if (argumentColumn instanceof NullValueColumn ) {
				continue;
			}
			arguments.add(evaluateArgument(i, set, argumentColumn, raw));
		}
	
		// The function is resolved from the context again for each row evaluated.
		IFunction function = this.functionSource.getFunction(this.context);
		Object result = function.evaluate(functionContext, arguments.toArray());
	
		// Results of these functions are converted to the column's data type.
		if ( function instanceof CoalesceFunction || function instanceof IfNullFunction || function instanceof IsNullFunction || function instanceof NullIfFunction || function instanceof NvlFunction || function instanceof IifFunction || function instanceof DecodeFunction) {
			result = this.context.getConverter().getValueAsObject(result, meta.getDataType(), meta.getScale(), null);
		}
		
	    // The result is labelled with the column's data type whether or not it was converted
	    // above.
	    return new PlainEvaluatorValue(result, meta.getDataType(), getEvaluatorContext());
	}
	
	/**
	 * A null EvaluatorValue from the child becomes a null argument; index is not used here.
	 */
	protected Object evaluateArgument(int index, EvaluatorRow set, ConditionNode argumentColumn, boolean raw) throws Exception {
		EvaluatorValue cv = evaluateChild(argumentColumn, set, raw);
		if (cv != null) {
			return cv.getValue();
		}else {
			return null;
		}
	}
	
	protected EvaluatorValue evaluateChild(ConditionNode node, EvaluatorRow set, boolean raw) throws Exception {
		if (raw) {
			return node.getRawValue(set);
		}else {
			return node.getValue(set);
		}
	}
	
	protected FormulaEvaluationContext getContext() {
		return context;
	}

	/** The engine evaluates the function itself, so the source can't be handed a condition that calls it. */
	boolean isLocalFunction() {
		// Any exception while resolving the function makes the function count as local, as does a
		// null function.
		try {
			IFunction function = functionSource.getFunction(context);
			return function == null || !function.isServerSideFunction();
		} catch (Exception e) {
			return true;
		}
	}
	
	/**
	 * Gives functions a DefaultEvaluationContext built on the engine connection, while connection,
	 * comparer and the three converters come from the wrapped formula context.
	 */
	static class WrappedEvaluationContext extends DefaultEvaluationContext{
		private final FormulaEvaluationContext context;
		public WrappedEvaluationContext(FormulaEvaluationContext context) {
			// The super constructor needs a EngineConnectionContext, so the wrapped context's
			// connection must be of that type, or the cast throws.
			super((EngineConnectionContext)context.getConnection());
			this.context = context;
		}
		
		@Override
		public IDataConnection getConnection() {
			return this.context.getConnection();
		}
		
		@Override
		public IValueComparer getComparer() {
			return this.context.getComparer();
		}
		
		@Override
		public IValueConverter getConverter() {
			return this.context.getConverter();
		}
		
		@Override
		public IValueConverter getClientConverter() {
			return this.context.getClientConverter();
		}
		
		@Override
		public ICoreTypeConverter getInvariantTypeConverter() {
			return this.context.getInvariantTypeConverter();
		}
	}
	
	/**
	 * Placeholder child added only when a formula has no parameters. Its initialize does nothing,
	 * both value getters return the constant NULL value, and copy builds a fresh placeholder under
	 * the same parent.
	 */
	class NullValueColumn extends ValueColumnReference {
		public NullValueColumn(ConditionHolder parent) {
			super (new SqlValueExpression(SqlValueType.NULL, null), parent, null);
		}
		
		@Override
		public void initialize( EvaluatorContext options ) throws Exception {
			
		}
		
		@Override
		public EvaluatorValue getValue(EvaluatorRow set) throws Exception {
			return ConstantValues.NULL_VALUE;
		}
		
		@Override
		public EvaluatorValue getRawValue(EvaluatorRow set) throws Exception {
			return ConstantValues.NULL_VALUE;
		}
		
		@Override
		protected TableColumnReference copy() throws Exception {
			return new NullValueColumn(getParent());
		}
	}
	
	/**
	 * Context used only while resolving metadata: getMetadata looks first among the argument
	 * columns and falls back to the delegate, while the other lookups go straight to the delegate.
	 */
	class MetadataEvaluationContext extends FormulaEvaluationContext{
		private final FormulaEvaluationContext delegate;
		private final List<ConditionNode> columns;
		
		public MetadataEvaluationContext(FormulaEvaluationContext delegate, List<ConditionNode> columns) {
			this.delegate = delegate;
			this.columns = columns;
		}
		
		@Override
		public IDataConnection getConnection() {
			return this.delegate.getConnection();
		}
		
		@Override
		public IValueConverter getConverter() {
			return this.delegate.getConverter();
		}
		
		@Override
		public IValueConverter getClientConverter() {
			return this.delegate.getClientConverter();
		}
		
		@Override
		public ICoreTypeConverter getInvariantTypeConverter() {
			return this.delegate.getInvariantTypeConverter();
		}
		
		@Override
		public IValueComparer getComparer() {
			return this.delegate.getComparer();
		}
		
		@Override
		public ColumnInfo getMetadata(SqlColumn column) throws Exception {
			// The table alias is passed as null when the column has no table, which lets
			// findMetaInfo match any table.
			MetaInfo info = findMetaInfo(this.columns, column.getAlias(), column.getTable() == null ? null : column.getTable().getAlias());
			return info == null ? this.delegate.getMetadata(column) : info;
		}
		
		@Override
		public IFunction getFunction(SqlFormulaColumn column) throws Exception {
			return this.delegate.getFunction(column);
		}
		
		@Override
	    public boolean getAcceptSourceDateTimeString() {
	        return acceptSourceDateTimeString;
	    }
		
		@Override
		public Hashtable<String, Object> getPreEvaluateValues(){
			return this.delegate.getPreEvaluateValues();
		}
		
		// Searches the argument columns recursively for a column with the given alias and table alias.
		private MetaInfo findMetaInfo(List<ConditionNode> list, String alias, String table) throws Exception {
			for (ConditionNode node : list) {
				// Holders with children are searched depth-first and the first match wins. A leaf
				// matches only if it is a visible ColumnReference whose alias equals the wanted
				// one ignoring case, and whose table alias matches unless no table was given. With
				// alias "Name" and no table, any visible reference aliased "name" matches.
				for (ConditionHolder childNode : node.getSources()) {
					List childList = childNode.getChildren();
					if (childList != null) {
						MetaInfo columnInfo = findMetaInfo(childList, alias, table);
						if ( columnInfo != null) {
							return columnInfo;
						}else {
							continue;
						}
					}else {
						if (!(childNode instanceof ColumnReference)) {
							continue;
						}else if (childNode.isHidden()) {
							continue;
						}else if (!StringUtil.equalsIgnoreCase(childNode.getAlias(), alias)) {
							continue;
						}else if (!(StringUtil.isNullOrEmpty(table) || StringUtil.equalsIgnoreCase(childNode.getTableAlias(), table))) {
							continue;
						}else {
							MetaInfo info = childNode.getMetaInfo(-1, 0);
							return info;
						}
					}
				}
			}
			return null;
		}
	}
}
