/*
 * Narrows the union operator's distinct rows to a two-phase intersection. Rows from the first
 * phase are stored in pending. After switchToSeen, a row is stored in seen only if pending already
 * holds it. Once the source is drained, pending rows are returned one at a time, and only those
 * that seen contains are kept. reset empties both collections and goes back to the first phase.
 */
package IxriRo;

class IntersectOperator extends UnionOperator {


  private RowCollection active;
  private RowCollection pending;
  private RowCollection seen;

  private boolean drained;


  IntersectOperator(ChainAccess start, ExtendedDataAccess access,  cdata.sql.SqlSelectUnionStatement query, cdata.sql.JoinType type, CancellationFlag flag, boolean distinct, EvaluatorContext opts) throws Exception {
    super(start, access, query, type, flag, distinct, opts);
    this.pending=new RowCollection(opts);
    this.seen=new RowCollection(opts);
    this.active = this.pending;
    this.drained=false;
  }

  protected boolean accepts(EvaluatorRow state) {
    return this.seen.contains(state);
  }

  @Override
  protected void switchToSeen() {
    this.active=this.seen;
  }

  @Override
  protected void reset(cdata.sql.IResultSet state) throws Exception {
    super.reset(state);
    this.pending.clear();
    this.seen.clear();
    this.active=this.pending;
    this.drained=false;
  }

  @Override
  protected EvaluatorRow nextDistinct(cdata.sql.IResultSet rs, EvaluatorRow agg) throws Exception {
    while(!this.drained) {
      EvaluatorRow proto=super.nextDistinct(rs,agg);
      if(proto==null) break;
      // In the second phase, a row that pending lacks cannot be in the result, so it is skipped.
      if(this.active== this.seen && !this.pending.containsRow(proto)) continue;
      this.active.addRow(proto);
    }
    // This is set before rows are returned, so later calls skip reading and only keep draining
    // pending.
    this.drained=true;
    while(this.pending.size()>0) {
      EvaluatorRow next=this.pending.takeRow();
      if(this.accepts(next)) return next;
    }
    return null;
  }

  @Override
  protected void resetWith(Object state) throws Exception {
    this.reset((cdata.sql.IResultSet)state);
  }
}
