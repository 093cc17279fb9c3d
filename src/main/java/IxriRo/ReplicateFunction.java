/*
 * Implements REPLICATE, which returns the string argument repeated count times, with the count
 * capped at the context's default column size.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

public class ReplicateFunction extends BaseFunction {

	public ReplicateFunction() {
		super("REPLICATE", 12, 2, 2);
	}

	@Override
	public Object evaluate(FunctionEvaluationContext functionevaluationcontext, Object[] args) throws Exception {
		checkArguments(args);
		// A NULL string gives the empty string, while a count below 1 gives NULL; the check
		// against the size limit runs before either repetition check.
		if (isNull(args[0]))
			return "";
		int i = 0;
		int j = ValueConverter.getValueAsInt(args[1], 0);
		// The context must supply defaultcolumnsize as an Integer, or this line throws.
		int k = ((Integer) functionevaluationcontext.getProperty("defaultcolumnsize")).intValue();
		if (j > k)
			throw SqlErrors.formatError("Function",
					SqlErrors.format("The count ({0}) is greater than the max column size ({1}).", new Object[] { j + "", k + "" }),
					new Object[0]);
		if (j < 1)
			return null;
		StringBuffer stringbuffer = new StringBuffer();
		String s = ValueConverter.getValueAsString(args[0], null);
		// For example, REPLICATE('ab', 3) appends three times and gives 'ababab'.
		for (; j > 0; j--)
			stringbuffer.append(s);

		return stringbuffer.toString();
	}
}
