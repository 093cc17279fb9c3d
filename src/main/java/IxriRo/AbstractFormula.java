/*
 * Holds the default behaviour shared by formula expressions. Its one piece of state is a
 * per-instance cache that records whether the connection supports negative precision scale.
 * Subclasses call supportsNegativeScale, which asks the connection once through getDbBoolean and
 * then reuses the answer.
 */
package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;

/**
 * By default evaluate, getResultDataType and getFunction return null and isAggregate returns false.
 * Subclasses override what they need.
 */
public abstract class AbstractFormula implements Expression {
    /**
     * Boxed so that null means not yet looked up. The first supportsNegativeScale call fills it,
     * so a later change to the connection's option is not seen by this instance.
     */
    private Boolean negativeScaleSupport;
    protected AbstractFormula() {}
    @Override
    public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception { return null; }
    @Override
    public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception { return null; }
    @Override
    public IFunction getFunction(FormulaEvaluationContext context) throws Exception { return null; }
    @Override
    public boolean isAggregate() throws Exception { return false; }

    protected boolean supportsNegativeScale(IDataConnection connection) {
        // if the cached result does not have a value:
        if (this.negativeScaleSupport == null) {
            // A missing or non-Boolean option counts as no support.
            this.negativeScaleSupport = getDbBoolean(connection, DbOptions.SupportsNegativePrecisionScale, false);
        }

        return this.negativeScaleSupport;
    }

    /**
     * Returns the option only when the connection reports a Boolean. A null or any other type
     * falls back to defaultVal.
     */
    protected boolean getDbBoolean(IDataConnection connection, DbOptions option, boolean defaultVal) {
        Object val = connection.getDbOption(option);
        if (val instanceof Boolean) {
            return (Boolean)val;
        }

        return defaultVal;
    }
}
