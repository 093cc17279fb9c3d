package IxriRo;

/**
 * A view or procedure defined by a script: its name and the script (a ColumnInfo2 as
 * QueryContext3.findScript gives it).
 */
public class ProcedureDefinition {
  private final String name;
  private final ColumnInfo2 script;

  public ProcedureDefinition(String name, ColumnInfo2 script) {
    this.name = name;
    this.script = script;
  }

  public String getName() {
    return name;
  }

  public ColumnInfo2 getScript() {
    return script;
  }
}
