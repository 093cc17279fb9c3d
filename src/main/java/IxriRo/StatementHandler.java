/*
 * Adapts the generic dispatcher callbacks to a single PlanBuilder. configure creates a
 * QueryPlanBuilder as the delegate, each later query or entry is applied to that same delegate,
 * and the delegate is also what these callbacks and newResult return. Until configure runs, the
 * delegate is null.
 */
package IxriRo;

public class StatementHandler extends AbstractDispatcher {

  private PlanBuilder delegate;

  /**
   * Create a new {@code StatementHandler} with the given options.
   */
  StatementHandler(EvaluatorContext logContext) {
    super(logContext);
  }

  /**
   * Sets the delegate to a new {@code QueryPlanBuilder}.
   */
  protected void initDelegate(EvaluatorContext logContext) {
    delegate = new QueryPlanBuilder(logContext);
    // Each new delegate starts with the fixed flag off, and calling configure again replaces the
    // builder.
    applyFlag(false);
  }

  /**
   * Gets the delegate; a {@code QueryPlanBuilder} by default.
   */
  public PlanBuilder getDelegate() {
    return delegate;
  }

  private void applyFlag(boolean isBuilderSinkFixed) {
    getDelegate().setFixed(isBuilderSinkFixed);
  }

  protected PlanBuilder attachTo(PlanEntry<EvaluatorContext> entry, EvaluatorContext logContext)
      throws Exception {
    // Entries that are not PlanQuery instances are not attached, but the delegate is still
    // returned for them.
    if (entry instanceof PlanQuery)
      ((PlanQuery) entry).attach(getDelegate());
    return getDelegate();
  }

  protected PlanBuilder executeWith(PlanQuery<EvaluatorContext> query, EvaluatorContext logContext)
      throws Exception {
    query.applyTo(getDelegate());
    return getDelegate();
  }

  @Override
  protected void configure(Object logContext) {
    initDelegate((EvaluatorContext) logContext);
  }

  @Override
  protected Object executeQuery(PlanQuery query, Object logContext) throws Exception {
    return executeWith(query, (EvaluatorContext) logContext);
  }

  @Override
  protected Object execute(PlanEntry entry, Object logContext) throws Exception {
    return attachTo(entry, (EvaluatorContext) logContext);
  }

  @Override
  public Object newResult() {
    return getDelegate();
  }

}
