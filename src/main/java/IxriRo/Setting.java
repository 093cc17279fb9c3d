package IxriRo;

/** One name=value entry of a settings string (runtime settings file, profile settings). */
public class Setting
{
  public final String name;
  private final String value;

  public Setting(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
