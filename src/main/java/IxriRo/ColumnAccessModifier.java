/*
 * Rewrites a SQL tree so that, in the criteria clause, columns of the given table that are neither
 * keys nor flagged IsValidInWhere in its schema can be removed when omitUnknownColumns is set.
 * modifyColumn returns null for such a column. modifyCondition then prunes comparisons that lose
 * an operand and collapses logical nodes that lose a branch, so a removal works its way up the
 * condition tree.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;

import java.util.Hashtable;

public class ColumnAccessModifier extends SqlModifier {
  /**
   * Column lists keyed by normalized table name.
   */
  private final Hashtable<String, ColumnInfoList> tablesByName;
  private final boolean omitUnknownColumns;
  private final SqlTable table;

  public ColumnAccessModifier(Hashtable<String, ColumnInfoList> tablesByName,
                              SqlTable table, boolean omitUnknownColumns) {
    this.tablesByName = tablesByName;
    this.omitUnknownColumns = omitUnknownColumns;
    this.table = table;
  }

  @Override
  protected SqlColumn modifyColumn(SqlColumn sqlColumn) throws Exception {
    if (CLAUSE_TYPE.CRITERIA == this.clause &&
        sqlColumn instanceof SqlGeneralColumn) {
      // A table whose normalized name has no entry keeps all its columns unchanged.
      String tableKey = StringUtils.normalizeName(this.table.getName());
      if (this.tablesByName.containsKey(tableKey)) {
        ColumnInfoList schema = this.tablesByName.get(tableKey);
        ColumnInfo column = schema.findColumn(null, sqlColumn.getColumnName(), null);
        boolean usable = false;
        // A column is usable in criteria if it is a key or its IsValidInWhere extra info parses as
        // true. Missing info counts as false, and a column not found in the schema is never
        // usable.
        if (column != null &&
            (column.getIsKey() ||
                StringUtils.parseBoolean(column.getExtraInfo("IsValidInWhere"), false))) {
          usable = true;
        }

        // Returning null marks the column as removed; with omitUnknownColumns false an unusable
        // column is kept.
        if (!usable && this.omitUnknownColumns) {
          return null;
        }
      }
    }

    return super.modifyColumn(sqlColumn);
  }

  @Override
  protected SqlConditionNode modifyCondition(SqlConditionNode sqlConditionNode) throws Exception {
    if (sqlConditionNode instanceof SqlCondition) {
      SqlCondition c = (SqlCondition)sqlConditionNode;
      SqlExpression left = this.modifyExpression(c.getLeft());
      SqlExpression right = this.modifyExpression(c.getRight());
      // Operands are compared by identity, so a new node is built only when a rewrite produced a
      // different object; otherwise the original is returned.
      if (left != c.getLeft() ||
          right != c.getRight()) {
        SqlConditionNode result;
        // If one side was removed, the surviving side replaces the whole logical node, e.g. (a = 1
        // AND b = 2) with b dropped becomes a = 1. If both sides are gone, the node itself is
        // removed.
        if (left != null && right != null) {
          result = new SqlCondition(left, c.getLogicOp(), right);
        } else if (left != null) {
          result = (SqlConditionNode)left;
        } else {
          if (right == null) {
            return null;
          }

          result = (SqlConditionNode)right;
        }

        return result;
      }
      return c;
    } else if (sqlConditionNode instanceof SqlCriteria) {
      SqlCriteria c = (SqlCriteria)sqlConditionNode;
      SqlExpression left = this.modifyExpression(c.getLeft());
      SqlExpression right = this.modifyExpression(c.getRight());
      if (left == c.getLeft() && right == c.getRight()) {
        return sqlConditionNode;
      }

      // A comparison cannot stand with a missing operand, so it is dropped and its parent
      // collapses as above.
      if (left == null || right == null) {
        return null;
      }

      return new SqlCriteria(left, c.getOperator(), right);
    }

    return super.modifyCondition(sqlConditionNode);
  }
}
