package IxriRo;

import cdata.sql.ColumnInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A list of metadata records (ColumnInfoList's base), read by index or by name. Subclasses say
 * how a record is named, how its parts and extra info are read, and what error a bad index or name
 * gives.
 */
public abstract class InfoList implements Comparator<Object> {
  protected final List<ColumnInfo> items;

  protected InfoList(ColumnInfo[] infos) {
    items = new ArrayList<ColumnInfo>(Arrays.asList(infos == null ? new ColumnInfo[0] : infos));
  }

  protected InfoList(ColumnInfo info) {
    this(new ColumnInfo[] {info});
  }

  public int getCount() {
    return items.size();
  }

  public void addItem(ColumnInfo item) {
    items.add(item);
  }

  public Object getItemAt(int index) throws CodedException {
    if (index < 0 || index >= items.size()) throwInvalidIndex(index);
    return items.get(index);
  }

  /** The first record whose name equals name, ignoring case. */
  public Object getItemByName(String name) throws CodedException {
    for (ColumnInfo item : items) {
      if (name != null && compareNames(getItemName(item), name) == 0) return item;
    }
    throwInvalidName(name);
    return null;
  }

  /** Case-insensitive; null sorts first. */
  protected int compareNames(String a, String b) {
    if (a == null) return b == null ? 0 : -1;
    if (b == null) return 1;
    return a.compareToIgnoreCase(b);
  }

  /** Whether a record passes a filter on a property; a property the list does not know filters nothing. */
  protected boolean matchesProperty(Object item, int property, String filterValue, String filterOp) {
    return true;
  }

  protected abstract String getPart(Object item, String partType);

  protected abstract String getItemName(Object item);

  protected abstract void throwInvalidIndex(int index) throws CodedException;

  protected abstract void throwInvalidName(String name) throws CodedException;

  public abstract String getExtraInfoAt(int rowIndex, String name) throws CodedException;

  public abstract String getExtraInfoByName(String rowName, String name) throws CodedException;

  public abstract String[] listExtraInfoNamesAt(int rowIndex, String name) throws CodedException;

  public abstract String[] listExtraInfoNamesByName(String rowName) throws CodedException;
}
