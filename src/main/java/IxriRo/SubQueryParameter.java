package IxriRo;

/**
 * A column of an enclosing statement that a sub-query reads: the sub-query is run with the outer
 * row's value of it.
 */
public class SubQueryParameter {
  private final ColumnReference column;

  public SubQueryParameter(ColumnReference column) {
    this.column = column;
  }

  public ColumnReference getColumn() {
    return column;
  }

  /** Moves the column under another node; null makes it a root resolved against the outer tables. */
  public void setParent(ConditionHolder parent) {
    column.setParent(parent);
  }
}
