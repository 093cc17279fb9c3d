package IxriRo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A list of metadata records (the base of ColumnInfoList and ProcedureParameterList), read by index or by name. Subclasses say
 * how a record is named, how its parts and extra info are read, and what error a bad index or name
 * gives.
 */
public abstract class InfoList<T> implements Comparator<Object> {
  protected final List<T> items;

  protected InfoList(T[] infos) {
    items = new ArrayList<T>(infos == null ? List.of() : Arrays.asList(infos));
  }

  protected InfoList(T info) {
    items = new ArrayList<T>();
    items.add(info);
  }

  public int getCount() {
    return items.size();
  }

  public void addItem(T item) {
    items.add(item);
  }

  public Object getItemAt(int index) throws CodedException {
    if (index < 0 || index >= items.size()) throwInvalidIndex(index);
    return items.get(index);
  }

  /** The first record whose name equals name, ignoring case. */
  public Object getItemByName(String name) throws CodedException {
    for (T item : items) {
      if (name != null && compareNames(getItemName(item), name) == 0) return item;
    }
    throwInvalidName(name);
    return null;
  }

  public int size() {
    return items.size();
  }

  public T get(int index) {
    return items.get(index);
  }

  public void set(int index, T item) {
    items.set(index, item);
  }

  public void remove(T item) {
    items.remove(item);
  }

  /** The records themselves (not a copy). */
  public List<T> getItems() {
    return items;
  }

  public int count() {
    return items.size();
  }

  public void add(T item) {
    items.add(item);
  }

  /** Adds each record of infos; null adds nothing. */
  public void add(T[] infos) {
    if (infos != null) items.addAll(Arrays.asList(infos));
  }

  /** The records, in an array of the record type that the subclass names (InfoList<TableInfo>...). */
  @SuppressWarnings("unchecked")
  public T[] toArray() {
    java.lang.reflect.Type t = getClass().getGenericSuperclass();
    while (!(t instanceof java.lang.reflect.ParameterizedType)) t = ((Class<?>) t).getGenericSuperclass();
    Class<?> type = (Class<?>) ((java.lang.reflect.ParameterizedType) t).getActualTypeArguments()[0];
    return items.toArray((T[]) java.lang.reflect.Array.newInstance(type, items.size()));
  }

  /** Sorts the records in the list's own order (compare). */
  public void sort() {
    items.sort(this);
  }

  /**
   * Keeps the records that pass every filter: a name, pattern or exclusion on the part the filter
   * names (getPart), or a property the subclass tests (matchesProperty).
   */
  public void applyFilters(List<? extends SearchFilter> filters) {
    items.removeIf(item -> {
      for (SearchFilter f : filters) {
        boolean known = f.mode == SearchFilter.NONE || f.mode == SearchFilter.NAME || f.mode == SearchFilter.PATTERN
            || f.mode == SearchFilter.NOT_EQUAL;
        if (known ? !f.matches(getPart(item, f.column)) : !matchesProperty(item, f.mode, f.value, f.op)) return true;
      }
      return false;
    });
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
