package IxriRo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Gathers a metadata row's further attributes as a flat name/value list (the extra info of a
 * CatalogInfo, ColumnInfo, IndexInfo, SpInfo ...): every attribute with a value, except the names
 * given here, which the caller reads into its own fields. Null gives every attribute.
 */
public class AttributeCollector {
  private final Set<String> known = new HashSet<String>();

  public AttributeCollector(String[] knownNames) {
    if (knownNames != null) {
      for (String n : knownNames) {
        known.add(n.toLowerCase());
      }
    }
  }

  public List collect(ResultRow row) throws CodedException {
    List list = new ArrayList();
    String[] names = row.getNames();
    for (String name : names == null ? Arrays.<String>asList() : Arrays.asList(names)) {
      String value = row.getValue(name);
      if (value != null && !known.contains(name.toLowerCase())) {
        list.add(name);
        list.add(value);
      }
    }
    return list;
  }
}
