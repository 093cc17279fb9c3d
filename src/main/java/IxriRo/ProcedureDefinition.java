package IxriRo;

/**
 * A view or procedure defined by a script: its name and the script (a ScriptResource as
 * ScriptStore.findScript gives it).
 */
public class ProcedureDefinition {
  private final String name;
  private final ScriptResource script;

  public ProcedureDefinition(String name, ScriptResource script) {
    this.name = name;
    this.script = script;
  }

  public String getName() {
    return name;
  }

  public ScriptResource getScript() {
    return script;
  }
}
