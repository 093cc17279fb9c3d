package IxriRo;

/** A named, typed value held as text. */
public class BaseValue implements Cloneable
{
  private String valueText;
  private String nameText;
  private String typeText;

  public BaseValue(String value, String name, String type)
  {
    this.valueText = value;
    this.nameText = name;
    this.typeText = type;
  }

  public String getValueText() { return valueText; }
  public void setValueText(String value) { valueText = value; }
  public String getNameText() { return nameText; }
  public void setNameText(String name) { nameText = name; }
  public String getTypeText() { return typeText; }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    return super.clone();
  }
}
