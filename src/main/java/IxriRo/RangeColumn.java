package IxriRo;

/**
 * A column or constant of the pushdown planner's range analysis. Two range columns are the same
 * when they name the same column of the same table alias (constants: the same node).
 */
public class RangeColumn {
  private final ColumnReference reference;
  private final RangeOptions source;

  public RangeColumn(ColumnReference reference, RangeOptions source) {
    this.reference = reference;
    this.source = source;
  }

  public ColumnReference getReference() {
    return reference;
  }

  public RangeOptions getSource() {
    return source;
  }

  public boolean isConstant() {
    return reference.isConstant();
  }

  private String key() {
    if (reference.isConstant()) return null;
    String alias = reference.getTable() == null ? "" : reference.getTable().getAlias();
    return (alias == null ? "" : alias.toUpperCase()) + "." + (reference.getColumnName() == null ? "" : reference.getColumnName().toUpperCase());
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof RangeColumn)) return false;
    String k = key();
    return k == null ? reference == ((RangeColumn) o).reference : k.equals(((RangeColumn) o).key());
  }

  @Override
  public int hashCode() {
    String k = key();
    return k == null ? System.identityHashCode(reference) : k.hashCode();
  }

  @Override
  public String toString() {
    return reference.isConstant() ? String.valueOf(reference.getText()) : key();
  }

  /** The query options the range analysis compares values under. */
  public static class RangeOptions {
    private final EvaluatorContext options;

    public RangeOptions(EvaluatorContext options) {
      this.options = options;
    }

    public EvaluatorContext getOptions() {
      return options;
    }
  }
}
