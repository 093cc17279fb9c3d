package IxriRo;

/**
 * A call of a system function of the connection by name, evaluated by the engine as a
 * BuiltinFunctionNode is: its first argument names the function, the others are its arguments.
 */
public class SystemFunctionNode extends BuiltinFunctionNode {
  public static final String NAME = "_@@@SYSTEM@@@_";

  public SystemFunctionNode(String name, ConditionHolder parent, EvaluatorContext options) {
    super(name, parent, options);
  }
}
