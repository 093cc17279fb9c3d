package IxriRo;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row given as a value vector and the map from column name to position in it.
 */
class RowValues extends Row {
  private final boolean readOnly;
  private final ResultRow defaults;

  /** defaults, when given, answers the names that the map does not hold. */
  public RowValues(boolean readOnly, HashMap<String, Integer> columnIndex, Vector values, ResultRow defaults) {
    this.readOnly = readOnly;
    this.defaults = defaults;
    setMap(columnIndex);
    setVector(values);
  }

  @Override
  public boolean isReadOnly() {
    return readOnly;
  }

  @Override
  public String getValue(String name) throws CodedException {
    if (defaults != null && (getMap() == null || !getMap().containsKey(name))) return defaults.getValue(name);
    return super.getValue(name);
  }
}
