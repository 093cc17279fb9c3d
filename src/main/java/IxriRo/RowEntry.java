package IxriRo;

/** One row of attributes that a script operation emits. */
public class RowEntry {
  private String name;
  private Row values;

  public RowEntry() {
  }

  /** A named row of the given values. */
  public RowEntry(String name, Row values) {
    this.name = name;
    this.values = values;
  }

  public String getName() {
    return name;
  }

  public Row getValues() {
    return values;
  }
}
