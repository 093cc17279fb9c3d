package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.IDataConnection;
import cdata.sql.IFunction;
import cdata.sql.IFunctionResolver;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.Locale;

/**
 * The functions of a connection, by upper-case name: the SQL functions the engine evaluates
 * itself (initialize), those registered later (register), and, for a statement, the connection's
 * registry behind it. With allowCustomFunctions an unknown name resolves to a CustomFunction that
 * the source evaluates.
 */
public class FunctionRegistry implements IFunctionResolver {
  private final IDataConnection connection;
  private final FunctionRegistry parent;
  private final Hashtable<String, IFunction> functions = new Hashtable<String, IFunction>();
  private boolean allowCustomFunctions;
  private SqlStatement statement;

  public FunctionRegistry(IDataConnection connection) {
    this(connection, null);
  }

  public FunctionRegistry(IDataConnection connection, FunctionRegistry parent) {
    this.connection = connection;
    this.parent = parent;
    if (parent != null) this.allowCustomFunctions = parent.allowCustomFunctions;
  }

  /** Registers the built-in functions (aggregates: not distinct) and, on a connection, the relative date ranges. */
  public void initialize() {
    IFunction[] builtIns = {new Atan2Function(), new CastFunction(), new CeilingFunction(), new ContainsFunction(),
        new DateDiffFunction(), new DayOfMonthFunction(), new DayOfYearFunction(), new ExpFunction(), new FileModifiedTimeFunction(),
        new GetUtcDateFunction(), new JsonMaxFunction(), new LastYearFunction(), new LeftFunction(), new LocateFunction(),
        new MonthNameFunction(), new RadiansFunction(), new ReplicateFunction(), new RightFunction(), new RoundFunction(),
        new TangentFunction(), new TextDecodeFunction(), new PowerEvaluator(), new NegateEvaluator(), new CoalesceFunction(),
        new IsNullFunction(), new IfNullFunction(), new NvlFunction(), new NullIfFunction(), new IifFunction(), new DecodeFunction(),
        new AvgAggregateFunction(false), new CountBigFunction(false), new MinFunction(false), new ExprEvaluator(), new CaseColumn.Function(),
        new GreatestFormula.Values("GREATEST", ComparisonType.BIGGER), new GreatestFormula.Values("LEAST", ComparisonType.SMALLER)};
    for (IFunction f : builtIns) {
      register(f);
    }
    if (connection instanceof ConnectionBase) {
      // The relative date ranges write their bounds with the connection's type converter.
      ConnectionBase c = (ConnectionBase) connection;
      register(new ThisYearRange(c));
      register(new NextNinetyDaysFunction(c));
      register(new NextQuartersFunction(c));
    }
  }

  public void register(IFunction function) {
    functions.put(function.getName().toUpperCase(Locale.ROOT), function);
  }

  public void setAllowCustomFunctions(boolean allow) {
    this.allowCustomFunctions = allow;
  }

  public IDataConnection getConnection() {
    return connection;
  }

  /** A registry for one statement, backed by this one. */
  public FunctionRegistry forStatement(SqlStatement stmt) {
    FunctionRegistry r = new FunctionRegistry(connection, this);
    r.statement = stmt;
    return r;
  }

  public SqlStatement getStatement() {
    return statement;
  }

  /** The function of this name, here or in the registry behind this one; unknown names give null, or a CustomFunction when allowed. */
  @Override
  public IFunction lookup(String name, int kind, Object[] args) throws Exception {
    if (name == null) return null;
    IFunction f = functions.get(name.toUpperCase(Locale.ROOT));
    if (f == null && parent != null) f = parent.lookup(name, kind, args);
    if (f == null && allowCustomFunctions) {
      f = new CustomFunction(name, 0, 255, -99);
    }
    return f;
  }

  /** The function a formula column calls, as lookup gives it. */
  @Override
  public IFunction resolveFunction(SqlFormulaColumn column, boolean strict) throws Exception {
    return lookup(column.getColumnName(), 1, null);
  }

  /** Whether the source evaluates the formula column's function (for the given table). */
  @Override
  public boolean isServerSideFunction(SqlTable table, SqlFormulaColumn column, boolean strict) {
    try {
      IFunction f = resolveFunction(column, false);
      return f != null && f.isServerSideFunction();
    } catch (Exception e) {
      return false;
    }
  }
}
