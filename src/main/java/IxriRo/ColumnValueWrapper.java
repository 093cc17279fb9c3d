package IxriRo;

import cdata.sql.ColumnInfo;

public class ColumnValueWrapper extends VarianceAdapter
{
    public ColumnValueWrapper(final AggregateContext context, final ColumnInfo column, final AggregateOptions options) {
        super(context, column, options);
    }

    @Override
    protected Object getResult(final NumericValue numericValue) {
        return this.squareRoot(numericValue);
    }
}
