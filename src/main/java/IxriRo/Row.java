package IxriRo;

import java.util.HashMap;
import java.util.Vector;

/**
 * A row of the engine: named values as in MultiValueStore, and, once given, a value vector read
 * through an ordinal map (column name to index).
 */
public class Row extends MultiValueStore {
  private HashMap<String, Integer> ordinals;
  private Vector<String> vector;
  @Override
  public HashMap getMap() {
    return ordinals;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setMap(HashMap map) {
    ordinals = map;
  }

  @Override
  public Vector getVector() {
    return vector;
  }

  @Override
  @SuppressWarnings("unchecked")
  public void setVector(Vector vector) {
    this.vector = vector;
  }

  /** A column of the vector by its ordinal, else the named value. */
  @Override
  public String getValue(String name) throws CodedException {
    Integer ordinal = ordinals == null ? null : ordinals.get(name);
    if (ordinal != null && vector != null && ordinal < vector.size()) {
      return vector.get(ordinal);
    }
    return super.getValue(name);
  }
}
