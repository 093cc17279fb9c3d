package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.JoinType;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * The plan of one SELECT as the resolver fills it and the engine runs it: the column references
 * grouped by table, the evaluator's root items, the tables' pushed SQL, limit and offset.
 */
public interface PlanState {
  void setEnabled(boolean b);

  boolean getEnabled();

  /** The resolver's references, grouped by table name, and whether the SELECT aggregates. */
  void setTables(TreeMap<String, ColumnRefList> tableGroups, boolean useOuterJoins);

  void resetItems() throws Exception;

  void prepareTable(SqlTable table, List<SqlTable> tables, Hashtable<String, List<ColumnInfo>> aliasMap, ColumnInfo[] schema, int baseNumber) throws Exception;

  EvaluatorContext getContext();

  void loadOptions();

  void prepareTable(SqlTable table) throws Exception;

  List<ExpressionNode> computeItems() throws Exception;

  List<ExpressionNode> getOutputItems();

  int getLeadingCount();

  int getRowLimit();

  void setRowLimit(int rowLimit);

  int getOffset();

  void setOffset(int offset);

  List<ExpressionNode> getJoinItems();

  List<ExpressionNode> getOuterJoinItems();

  List<List<ExpressionNode>> getGroupedItems();

  List<SqlTable> getTablesByIndex(int i);

  void putTablesByIndex(int i, List<SqlTable> value);

  void initPlanner(int limit, int offset) throws Exception;

  boolean canMerge(SqlTable table);

  void registerTableAlias(SqlTable table, String alias);

  boolean isPlannedTable(SqlTable table);

  ColumnRange planTable(SqlTable table, int depth) throws Exception;

  ParserPlanSource buildTableParsers(boolean distinct, boolean masterFlag, SqlTable masterTable) throws Exception;

  List<ColumnReference> getColumnsForAlias(String alias) throws Exception;

  SqlQueryStatement pivotStatement(SqlQueryStatement statement, SqlTable table, String[] columnValues) throws Exception;

  void setSelectedColumns(SqlCollection<SqlColumn> columns);

  /** The conditions of the nested joins. */
  void setExtraItems(List<JoinCondition> items);

  /** A derived table's query and the callback that gives its outer parameters. */
  void putStatementInfo(SqlQueryStatement statement, SubQueryBinding callback);

  SubQueryBinding getStatementInfo(SqlQueryStatement statement);

  int getJoinOrder(JoinType joinType);

  RowJoiner createJoiner(SqlTable table, JoinHandler handler) throws Exception;
}
