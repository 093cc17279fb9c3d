package IxriRo;

import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Resolves one statement into a plan: its FROM tables are listed (buildTables, where subclasses
 * bind the statement's column references), then the plan is handed what was found (prepare).
 * A sub-query's resolver has the enclosing statement's resolver as its parent.
 */
public abstract class StatementResolver<T> {
  private final T options;
  private final SqlStatement statement;
  private final StatementResolver<T> parent;
  private final List<Planner<T>> planners = new ArrayList<Planner<T>>();
  private int groupKey;

  protected StatementResolver(T options, SqlStatement statement, StatementResolver<T> parent) {
    this.options = options;
    this.statement = statement;
    this.parent = parent;
  }

  /** A sub-query's references are kept under its nesting depth. */
  protected void initialize() {
    groupKey = parent == null ? 0 : parent.getGroupKey() + 1;
  }

  public T getOptions() {
    return options;
  }

  public StatementResolver<T> getParent() {
    return parent;
  }

  public int getGroupKey() {
    return groupKey;
  }

  /** The statement being resolved; functions are looked up in its context. */
  public SqlStatement getResolverContext() {
    return statement;
  }

  protected List<Planner<T>> getPlanners() {
    return planners;
  }

  public void resolve(PlanState plan) throws Exception {
    reset(planners);
    buildTables(plan, statement);
    prepare(1, plan);
  }

  protected ArrayList<SqlTable> buildTables(PlanState plan, SqlStatement stmt) throws Exception {
    ArrayList<SqlTable> tables = new ArrayList<SqlTable>();
    SqlTable from = getFromTable(stmt);
    if (from != null) {
      tables.add(from);
    }
    return tables;
  }

  protected SqlTable getFromTable(SqlStatement stmt) {
    return stmt.getTable();
  }

  protected void reset(List<Planner<T>> planners) {
    for (Planner<T> planner : planners) {
      planner.reset();
    }
  }

  protected void prepare(int numThreads, PlanState plan) throws Exception {
  }
}
