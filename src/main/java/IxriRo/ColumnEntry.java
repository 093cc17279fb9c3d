package IxriRo;

/** A named value with an optional type, size and detail: an attribute of an element, or a column. */
public class ColumnEntry
{
  private String name = "";
  private String value = "";
  private String type = "";
  private String size = "";
  private String detail = "";

  public ColumnEntry()
  {
  }

  public ColumnEntry(String name, String value)
  {
    this.name = name;
    this.value = value;
  }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getValue() { return value; }
  public void setValue(String value) { this.value = value; }
  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public String getSize() { return size; }
  public void setSize(String size) { this.size = size; }
  public String getDetail() { return detail; }
  public void setDetail(String detail) { this.detail = detail; }
}
