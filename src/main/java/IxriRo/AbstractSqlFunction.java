/*
 * Base for SQL functions: passes name, argument bounds and category up, and keeps the
 * FunctionContext as parent.
 */
package IxriRo;

abstract class AbstractSqlFunction extends BaseFunction {
    protected FunctionContext parent;

    protected AbstractSqlFunction(FunctionContext context, String name, int minArgCount, int maxArgCount, int category) {
        super(name, minArgCount, maxArgCount, category);
        this.parent = context;
    }
}
