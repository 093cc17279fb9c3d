package IxriRo;

/**
 * A setting given by name and value.
 */
public class NamedSetting {
  private String name;
  private String value;

  public NamedSetting() {
  }

  public NamedSetting(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
