package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the SELECT evaluator: a list of cells (column values, aggregate accumulators), and a
 * count of the source rows it stands for (a partition's or group's row count).
 */
public class AggregateState {
  private final List<NumericValue> cells;
  private int count;

  public AggregateState() {
    this(0);
  }

  public AggregateState(int capacity) {
    cells = new ArrayList<NumericValue>(capacity);
  }

  public int size() {
    return cells.size();
  }

  public NumericValue valueAt(int index) {
    return cells.get(index);
  }

  public NumericValue getAt(int index) {
    return valueAt(index);
  }

  public NumericValue get(int index) {
    return valueAt(index);
  }

  /** Sets the cell at index; the row grows with NULL cells to reach it. */
  public void set(int index, NumericValue value) {
    while (cells.size() <= index) {
      cells.add(ConstantValues.NULL_VALUE);
    }
    cells.set(index, value);
  }

  public void add(NumericValue value) {
    cells.add(value);
  }

  public void addValue(NumericValue value) {
    add(value);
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
  public AggregateState copy() {
    AggregateState copy = new AggregateState(cells.size());
    for (NumericValue cell : cells) {
      copy.add(cell instanceof AggregateAccumulator ? ((AggregateAccumulator) cell).duplicate() : cell);
    }
    copy.count = count;
    return copy;
  }
}
