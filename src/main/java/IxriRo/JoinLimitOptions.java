package IxriRo;

import cdata.sql.JoinType;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of join row limiting: whether a join's rows are limited (and to how many, for which
 * join types), and whether a LIMIT may be pushed into one side of a join.
 */
public class JoinLimitOptions {
  private final boolean limitEnabled;
  private final boolean optimizationEnabled;
  private final int limit;
  private final List<JoinType> joinTypes = new ArrayList<JoinType>();

  /** No join limiting: the settings are off until a connection setting turns them on. */
  public JoinLimitOptions() {
    this(false, false, 0);
  }

  public JoinLimitOptions(boolean limitEnabled, boolean optimizationEnabled, int limit) {
    this.limitEnabled = limitEnabled;
    this.optimizationEnabled = optimizationEnabled;
    this.limit = limit;
  }

  public boolean isLimitEnabled() {
    return limitEnabled;
  }

  public boolean isOptimizationEnabled() {
    return optimizationEnabled;
  }

  public int getLimit() {
    return limit;
  }

  public List<JoinType> getJoinTypes() {
    return joinTypes;
  }
}
