package IxriRo;

import cdata.sql.FunctionEvaluationContext;

/**
 * One of the aggregate and window functions that the engine evaluates itself (FunctionNames),
 * registered by name so the resolvers find it: it is an aggregate and never runs on the source.
 * Its per-row evaluate only stands in for the value (its argument); the value adapters aggregate.
 */
class EngineAggregateFunction extends BaseAggregateFunction {
  EngineAggregateFunction(String name, int dataType) {
    super(name, dataType, false);
  }

  @Override
  public Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception {
    return args != null && args.length > 0 ? args[0] : null;
  }
}
