package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * One EDI segment: its tag (ISA, GS, ST, UNB, UNH ...) and its elements, counted from 0 after the
 * tag. (In this package the name stands for this class, not java.lang.Record.)
 */
public class Record
{
  private final String tag;
  private final List<EdiElement> elements;

  public Record(String tag, List<EdiElement> elements)
  {
    this.tag = tag;
    this.elements = elements;
  }

  /**
   * Splits one segment's text (without its terminator) at the element and component separators;
   * a separator after the release character is data.
   */
  public static Record parse(String text, EdiDelimiters delimiters)
  {
    List<EdiElement> elements = new ArrayList<EdiElement>();
    List<String> components = new ArrayList<String>();
    StringBuilder value = new StringBuilder();
    int start = 0;
    String tag = null;
    for(int i = 0; i <= text.length(); i++)
    {
      char c = i < text.length() ? text.charAt(i) : delimiters.getFieldSeparator();
      if(delimiters.getReleaseCharacter() != 0 && c == delimiters.getReleaseCharacter() && i + 1 < text.length())
      {
        value.append(text.charAt(++i));
        continue;
      }
      // ISA16 is the component separator itself, so ISA elements are not split into components
      if(c == delimiters.getComponentSeparator() && !"ISA".equals(tag))
      {
        components.add(value.toString());
        value.setLength(0);
      }
      else if(c == delimiters.getFieldSeparator())
      {
        components.add(value.toString());
        value.setLength(0);
        if(tag == null)
          tag = components.get(0);
        else
          elements.add(new EdiElement(text.substring(start, i), components));
        components.clear();
        start = i + 1;
      }
      else
        value.append(c);
    }
    return new Record(tag, elements);
  }

  public String getTag()
  {
    return tag;
  }

  public int size()
  {
    return elements.size();
  }

  /** The value of element i (its first component), or "" past the end. */
  public String getString(int i)
  {
    return i < elements.size() ? elements.get(i).getValue() : "";
  }

  /** Element i with its components, or an empty one past the end. */
  public EdiElement getList(int i)
  {
    return i < elements.size() ? elements.get(i) : new EdiElement();
  }

  public List<EdiElement> getElements()
  {
    return elements;
  }
}
