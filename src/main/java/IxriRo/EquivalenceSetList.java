/*
 * Keeps groups of range columns that have been merged as equivalent. mergeEquivalence builds
 * groups and joins them. removeSingletons drops groups with fewer than two members. The find
 * methods look up column references by table alias across whatever groups exist at the time of the
 * call.
 */
package IxriRo;

import cdata.sql.SqlTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class EquivalenceSetList extends ArrayList<HashSet<RangeColumn>> {

  /**
   * If left and right are in different sets, left's set is folded into right's and then removed.
   * If they share a set, or left is in none, left is added to right's set; if right is in none, both start a new set.
   */
  public void mergeEquivalence(final RangeColumn left, final RangeColumn right) {
    HashSet<RangeColumn> rightSet = null;

    for (HashSet<RangeColumn> set : this) {
      if (set.contains(right)) {
        rightSet = set;
        break;
      }
    }
    if (rightSet != null) {
      HashSet<RangeColumn> leftSet = null;
      for (HashSet<RangeColumn> set : this) {
        if (set.contains(left)) {
          leftSet = set;
          break;
        }
      }
      // Folding left's whole set into right's joins two existing groups into one.
      if (leftSet != null && leftSet != rightSet) {
        for (RangeColumn col : leftSet) {
          rightSet.add(col);
        }
        this.remove(leftSet);
      }
      else {
        rightSet.add(left);
      }
    }
    else {
      rightSet = new HashSet<RangeColumn>();
      rightSet.add(left);
      rightSet.add(right);
      this.add(rightSet);
    }
  }

  /**
   * Gathers the references of every given table into one list, and returns null rather than an
   * empty list when no table has any.
   */
  public List<ColumnReference> findReferences(final List<SqlTable> tables) {
    List<ColumnReference> ret = null;

    for (SqlTable table : tables) {

      List<ColumnReference> tableRefs = findTableReferences(table);

      if (tableRefs != null) {
        if (ret == null) {
          ret = new ArrayList<ColumnReference>();
        }

        for (ColumnReference col : tableRefs) {
          ret.add(col);
        }
      }
    }

    return ret;
  }

  public List<ColumnReference> findTableReferences(final SqlTable table) {
    List<ColumnReference> ret = null;

    for (Iterator<HashSet<RangeColumn>> i = this.iterator(); i.hasNext(); ) {
      HashSet<RangeColumn> map = i.next();
      for (RangeColumn col : map) {
        ColumnReference ref = col.getReference();
        // Tables are matched by alias, not by name; the result is null when nothing matches.
        if (StringUtil.isEqual(ref.getTable().getAlias(), table.getAlias())) {
          if (ret == null) {
            ret = new ArrayList<ColumnReference>();
          }

          ret.add(ref);
        }
      }
    }

    return ret;
  }

  public ColumnReference findMatchingReference(final ColumnReference col, final SqlTable table) {
    HashSet<RangeColumn> set = null;
    ColumnReference root = null;

    for (HashSet<RangeColumn> map : this) {
      for (RangeColumn range : map) {

        final ColumnReference ref = range.getReference();

        // The break ends only the inner loop, so when several sets hold the column, the last one
        // scanned is used.
        if (StringUtil.isEqual(ref.getColumnName(), col.getColumnName()) && StringUtil.isEqual(ref.getTable().getAlias(), col.getTable().getAlias())) {
          set = map;
          root = ref;
          break;
        }
      }
    }
    if (set == null) {
      return null;
    }
    // Returns another member of that set from the given table, skipping the matched reference
    // itself by identity. With a set {A.id, B.aid}, col A.id and table B give B.aid; when no such
    // member exists the result is null.
    for (RangeColumn range : set) {
      ColumnReference ref = range.getReference();
      if (root != ref && StringUtil.isEqual(ref.getTable().getAlias(), table.getAlias())) {
        return ref;
      }
    }
    return null;
  }

  /**
   * Sets are collected first and removed afterwards, since removing from the list while iterating
   * over it would fail; sets with zero or one member are dropped.
   */
  public void removeSingletons() {
    List<HashSet<RangeColumn>> toRemove = null;
    for (HashSet<RangeColumn> set : this) {
      if (set.size() < 2) {
        if (toRemove == null) {
          toRemove = new ArrayList<HashSet<RangeColumn>>();
        }
        toRemove.add(set);
      }
    }

    if (toRemove != null) {
      for (HashSet<RangeColumn> s : toRemove) {
        this.remove(s);
      }
    }
  }
}
