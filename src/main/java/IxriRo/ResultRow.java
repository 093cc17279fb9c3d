package IxriRo;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row (item) of the script engine: named attributes, each holding one or more values (name#i
 * selects the i-th, counted from 1), plus the ordered name list they came in.
 */
public interface ResultRow {
  String getDefault(String name);

  void setProperty(String name, String value) throws CodedException;

  /** The first value of the attribute, or null. */
  String getValue(String name) throws CodedException;

  /** The index-th value (from 1) of the attribute. */
  String getValueAt(String name, int index) throws CodedException;

  int getValueCount(String name) throws CodedException;

  String[] getNames();

  /** The names starting with the prefix. */
  String[] listNames(String prefix);

  void setValue(String name, String value) throws CodedException;

  void appendValue(String name, String value) throws CodedException;

  void setValueAt(String name, String value, int index) throws CodedException;

  void setNameAt(int index, String name) throws CodedException;

  void setValueAtIndex(int index, String value, int position) throws CodedException;

  void clear(String name) throws CodedException;

  void copyFrom(ResultRow source) throws CodedException;

  void setFlag(boolean flag);

  boolean isReadOnly();

  @SuppressWarnings("rawtypes")
  HashMap getMap() throws CodedException;

  @SuppressWarnings("rawtypes")
  void setMap(HashMap map) throws CodedException;

  @SuppressWarnings("rawtypes")
  Vector getVector() throws CodedException;

  @SuppressWarnings("rawtypes")
  void setVector(Vector vector) throws CodedException;

  @SuppressWarnings("rawtypes")
  void setVectorFor(String name, Vector vector) throws CodedException;

  int countValuesOf(String name) throws CodedException;

  String getNameAt(int index) throws CodedException;

  String getValueAtRow(int row, int index) throws CodedException;

  int getCountAt(int index) throws CodedException;

  // The same reads and writes under the names other callers use.

  default String getString(String name) throws CodedException {
    return getValue(name);
  }

  default String getAttribute(String name) throws CodedException {
    return getValue(name);
  }

  default String getValue(String name, int index) throws CodedException {
    return getValueAt(name, index);
  }

  default int getCount(String name) throws CodedException {
    return getValueCount(name);
  }

  default void put(String name, String value) throws CodedException {
    setValue(name, value);
  }

  /** The names matching a pattern whose * stands for any text ("set:*"). */
  default String[] getKeys(String pattern) {
    java.util.regex.Pattern p = java.util.regex.Pattern.compile(
        java.util.regex.Pattern.quote(pattern.toLowerCase()).replace("*", "\\E.*\\Q"));
    java.util.List<String> keys = new java.util.ArrayList<String>();
    for (String n : getNames()) {
      if (p.matcher(n.toLowerCase()).matches()) {
        keys.add(n);
      }
    }
    return keys.toArray(new String[0]);
  }
}
