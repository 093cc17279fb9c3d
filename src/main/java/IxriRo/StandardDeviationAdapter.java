/*
 * Reuses the variance aggregate and returns the square root of its result, giving the standard
 * deviation.
 */
package IxriRo;

import cdata.sql.ColumnInfo;

public class StandardDeviationAdapter extends VarianceAdapter
{
    public StandardDeviationAdapter(final AggregateContext context, final ColumnInfo column, final EvaluatorContext options) {
        super(context, column, options);
    }

    @Override
    protected Object getResult(final EvaluatorValue numericValue) {
        return this.squareRoot(numericValue);
    }
}
