package IxriRo;

import cdata.sql.SqlTable;

/**
 * A join whose LIMIT is pushed to one side: the table whose rows drive the join (master) and the
 * table the limit goes to.
 */
public class LimitPlan {
  private final SqlTable masterTable;
  private final SqlTable limitTable;

  public LimitPlan(SqlTable masterTable, SqlTable limitTable) {
    this.masterTable = masterTable;
    this.limitTable = limitTable;
  }

  public SqlTable getMasterTable() {
    return masterTable;
  }

  public SqlTable getLimitTable() {
    return limitTable;
  }
}
