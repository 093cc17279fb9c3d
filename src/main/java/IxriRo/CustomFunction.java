/*
 * Describes a SQL function by name, argument count range and return type. It always reports itself
 * as server-side, counts as an aggregate only when built with that flag, and its evaluate returns
 * null.
 */
package IxriRo;

import cdata.sql.FunctionEvaluationContext;

public class CustomFunction

        extends BaseFunction {
    private boolean aggregate;

    public CustomFunction(String name, int minArg, int maxArg, int returnType) {
        this(name, minArg, maxArg, returnType, false);
    }

    public CustomFunction(String name, int minArg, int maxArg, int returnType, boolean aggregate) {
        // The base constructor takes the return type before the argument bounds.
        super(name, returnType, minArg, maxArg);

        this.aggregate = aggregate;
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args)
            throws Exception {
        return null;
    }

    @Override
    public boolean isServerSideFunction() {
        return true;
    }

    @Override
    public boolean isAggregateFunction() {
        return this.aggregate;
    }
}
