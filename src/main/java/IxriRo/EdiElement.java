package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of an EDI segment: its value, split into components when it is a composite, with
 * what the reader knows of it (name, tag, position, type, usage, bounds, note).
 */
public class EdiElement
{
  private final List<String> components = new ArrayList<String>();
  private String raw = "";
  private String name = "";
  private String tag = "";
  private String position = "";
  private String typeName = "";
  private String usage = "";
  private String note = "";
  private String description = "";
  private int type;
  private int min;
  private int max;
  private int flag;

  public EdiElement()
  {
  }

  /** An element read from raw text, with the components as they were split (escapes removed). */
  public EdiElement(String raw, List<String> components)
  {
    this.raw = raw;
    this.components.addAll(components);
  }

  public int size() { return components.size(); }
  public String get(int i) { return components.get(i); }
  public String[] toArray() { return components.toArray(new String[0]); }

  /** The first component: the whole value of a simple element. */
  public String getValue() { return components.isEmpty() ? "" : components.get(0); }
  /** All components joined by ':'. */
  public String getText() { return String.join(":", components); }
  public String getRaw() { return raw; }
  public int getLength() { return getValue().length(); }

  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public String getTag() { return tag; }
  public void setTag(String tag) { this.tag = tag; }
  public String getPosition() { return position; }
  public void setPosition(String position) { this.position = position; }
  public int getType() { return type; }
  public void setType(int type) { this.type = type; }
  public String getTypeName() { return typeName; }
  public void setTypeName(String typeName) { this.typeName = typeName; }
  public String getUsage() { return usage; }
  public void setUsage(String usage) { this.usage = usage; }
  public String getNote() { return note; }
  public void setNote(String note) { this.note = note; }
  public String getDescription() { return description; }
  public void setDescription(String description) { this.description = description; }
  public int getMin() { return min; }
  public void setMin(int min) { this.min = min; }
  public int getMax() { return max; }
  public void setMax(int max) { this.max = max; }
  public int getFlag() { return flag; }
  public void setFlag(int flag) { this.flag = flag; }
}
