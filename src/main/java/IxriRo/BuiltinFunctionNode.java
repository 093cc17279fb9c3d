package IxriRo;

import cdata.sql.IFunction;

import java.util.ArrayList;
import java.util.List;

/**
 * A call of one of the engine's own functions by name, marked so the source never sees it. Its first argument names the function, found through the connection's function resolver;
 * the others are the function's arguments.
 */
public class BuiltinFunctionNode extends BaseNode {
  public static final String NAME = "_@@@BUILTIN@@@_";
  private final EvaluatorContext options;

  public BuiltinFunctionNode(String name, ConditionHolder parent, EvaluatorContext options) {
    super(name, parent);
    this.options = options;
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    List<ConditionNode> args = getChildren();
    if (args == null || args.isEmpty()) return ConstantValues.NULL_VALUE;
    String function = String.valueOf(args.get(0).getValue(row).getValue());
    List<Object> values = new ArrayList<Object>();
    for (int i = 1; i < args.size(); i++) values.add(args.get(i).getValue(row).getValue());
    ConnectionBase connection = options.getConnection();
    IFunction f = connection.getFunctionResolver(null).lookup(function, values.size(), values.toArray());
    if (f == null) return ConstantValues.NULL_VALUE;
    return new PlainEvaluatorValue(f.evaluate(new DefaultEvaluationContext(connection), values.toArray()));
  }
}
