package IxriRo;

import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionArg;

/**
 * A SQL function the engine evaluates itself: its name, return type (a java.sql.Types code, -99
 * when it follows the arguments) and the range of its argument count. FunctionRegistry finds it by
 * name.
 */
public abstract class BaseFunction implements IFunction {
  private final String name;
  private final int dataType;
  private final int minArgs;
  private final int maxArgs;

  protected BaseFunction(String name, int dataType, int minArgs, int maxArgs) {
    this.name = name;
    this.dataType = dataType;
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
  }

  @Override
  public abstract Object evaluate(FunctionEvaluationContext context, Object[] args) throws Exception;

  @Override
  public String getName() {
    return name;
  }

  @Override
  public int getMinArgs() {
    return minArgs;
  }

  @Override
  public int getMaxArgs() {
    return maxArgs;
  }

  @Override
  public int getReturnDataType(Object[] args) {
    return dataType;
  }

  /** The java.sql.Types code expected at each argument position; null: none is declared. */
  public int[] getArgumentTypes() {
    return null;
  }

  @Override
  public boolean isServerSideFunction() {
    return false;
  }

  @Override
  public boolean isAggregateFunction() {
    return false;
  }

  @Override
  public boolean isPreEvaluatable() {
    return true;
  }

  public boolean isPushdownSafe() {
    return false;
  }

  /** Result metadata from the arguments known before evaluation; null when there is none. */
  public IFunctionArg prepare(IFunctionArg[] args) throws Exception {
    return null;
  }

  /** Raises the function's error when the argument count is outside [minArgs, maxArgs]. */
  protected void checkArguments(Object[] args) throws Exception {
    int n = args == null ? 0 : args.length;
    if (n >= minArgs && n <= maxArgs) return;
    String message;
    if (minArgs != maxArgs) message = "You must set {0} to {1} parameters.";
    else if (minArgs == 0) message = "No parameters are accepted.";
    else if (minArgs == 1) message = "You must set one parameter.";
    else if (minArgs == 2) message = "Two parameters are required.";
    else if (minArgs == 3) message = "You must set three parameters.";
    else message = "You must set {0} to {1} parameters.";
    throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, getName() + ": " + message, minArgs, maxArgs);
  }

  /** The double with the noise of binary arithmetic rounded off (15 significant digits). */
  protected static double normalizeResult(double value) {
    if (Double.isNaN(value) || Double.isInfinite(value) || value == 0) return value;
    return new java.math.BigDecimal(value).round(new java.math.MathContext(15)).doubleValue();
  }

  /** The argument as a date-time, converted by the context's converter; def when it is no date. */
  protected static DateTimeValue toDateTime(FunctionEvaluationContext context, Object value, DateTimeValue def) throws Exception {
    if (value instanceof DateTimeValue) return (DateTimeValue) value;
    return (context == null ? new NumberValueConverter() : context.getConverter()).getValueAsRSBDateTime(value, def);
  }

  /** A boolean option of the connection; def without a connection. */
  protected static boolean getBooleanOption(IDataConnection connection, DbOptions option, boolean def) {
    return connection == null ? def : connection.getBooleanOption(option, def);
  }

  /** A SQL NULL argument. */
  protected static boolean isNull(Object value) {
    return value == null;
  }
}
