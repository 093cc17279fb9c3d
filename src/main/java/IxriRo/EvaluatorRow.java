package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the SELECT evaluator: a list of cells (column values, aggregate accumulators), and a
 * count of the source rows it stands for (a partition's or group's row count).
 */
public class EvaluatorRow {
  private final List<EvaluatorValue> cells;
  private int count;

  public EvaluatorRow() {
    this(0);
  }

  public EvaluatorRow(int capacity) {
    cells = new ArrayList<EvaluatorValue>(capacity);
  }

  public int size() {
    return cells.size();
  }

  public EvaluatorValue valueAt(int index) {
    return cells.get(index);
  }

  /** Sets the cell at index; the row grows with NULL cells to reach it. */
  public void set(int index, EvaluatorValue value) {
    while (cells.size() <= index) {
      cells.add(ConstantValues.NULL_VALUE);
    }
    cells.set(index, value);
  }

  public void add(EvaluatorValue value) {
    cells.add(value);
  }


  public void clear() {
    cells.clear();
    count = 0;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  /** A copy whose accumulators are duplicates, so the copy accumulates on its own. */
  public EvaluatorRow copy() {
    EvaluatorRow copy = new EvaluatorRow(cells.size());
    for (EvaluatorValue cell : cells) {
      copy.add(cell instanceof AggregateAccumulator ? ((AggregateAccumulator) cell).duplicate() : cell);
    }
    copy.count = count;
    return copy;
  }
}
