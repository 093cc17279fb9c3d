package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.SqlTable;

import java.util.List;

/**
 * The equivalences that the join conditions make: an equality between two columns, usable as an
 * optimized range, puts both columns in one equivalence set.
 */
public class JoinAnalysis {
  private final EquivalenceSetList equivalenceSets = new EquivalenceSetList();

  public JoinAnalysis(List<SqlTable> tables, RangeCombiner ranges, PushdownPlannerContext helper, Object tracer) {
    for (ColumnRange range : ranges.getRanges()) {
      for (RangeExpression expression : range.getExpressions()) {
        for (RangeBound bound : expression.getBounds()) {
          if (bound.getMode() == RangeMode.Optimized && ComparisonType.EQUAL.equals(bound.getComparisonType())
              && !bound.getValue().isConstant() && !expression.getColumn().isConstant()) {
            equivalenceSets.mergeEquivalence(bound.getValue(), expression.getColumn());
          }
        }
      }
    }
  }

  public EquivalenceSetList getEquivalenceSets() {
    return equivalenceSets;
  }
}
