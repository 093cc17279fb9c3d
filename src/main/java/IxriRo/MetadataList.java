package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.InfoBase;

/**
 * The InfoList of a kind of metadata record (tables, procedures, indexes...): records are named
 * by getItemName, their parts read by getPart, their extra info through InfoBase, and they sort by
 * the parts sortParts lists, compared without case. Filter 1001 keeps the records that are not
 * hidden.
 */
public abstract class MetadataList<T extends InfoBase> extends InfoList<T> {
  private final String kind;

  protected MetadataList(String kind, T[] infos) {
    super(infos);
    this.kind = kind;
  }

  /** The parts a sort compares, in order. */
  protected abstract String[] sortParts();

  /** Whether a record is hidden; records that cannot be hidden are not. */
  protected boolean isHidden(T item) {
    return false;
  }

  @Override
  @SuppressWarnings("unchecked")
  protected boolean matchesProperty(Object item, int property, String filterValue, String filterOp) {
    return property != 1001 || !isHidden((T) item);
  }

  @Override
  public int compare(Object a, Object b) {
    for (String part : sortParts()) {
      int diff = compareNames(getPart(a, part), getPart(b, part));
      if (diff != 0) return diff;
    }
    return 0;
  }

  @Override
  protected void throwInvalidIndex(int index) throws CodedException {
    throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid {0} index [{1}]", kind, index);
  }

  @Override
  protected void throwInvalidName(String name) throws CodedException {
    throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid {0} name '{1}'.", kind, name);
  }

  @Override
  public String getExtraInfoAt(int rowIndex, String name) throws CodedException {
    return ((InfoBase) getItemAt(rowIndex)).getExtraInfo(name);
  }

  @Override
  public String getExtraInfoByName(String rowName, String name) throws CodedException {
    return ((InfoBase) getItemByName(rowName)).getExtraInfo(name);
  }

  @Override
  public String[] listExtraInfoNamesAt(int rowIndex, String name) throws CodedException {
    return ((InfoBase) getItemAt(rowIndex)).listExtraInfoNames();
  }

  @Override
  public String[] listExtraInfoNamesByName(String rowName) throws CodedException {
    return ((InfoBase) getItemByName(rowName)).listExtraInfoNames();
  }
}
