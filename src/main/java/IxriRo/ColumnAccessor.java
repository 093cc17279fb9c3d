package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * Reads one column's value out of a row. Subclasses supply readValue and get their converters
 * through init.
 */
public abstract class ColumnAccessor {

  protected LocaleTypeConverter secondaryType;
  protected ColumnInfo columnInfo;

  protected LocaleTypeConverter primaryType;

  protected boolean forwardOnly;

  // init
  protected void init(ColumnInfo columnInfo, LocaleTypeConverter connectionConverter, LocaleTypeConverter statementConverter) {
    this.columnInfo = columnInfo;
    this.secondaryType = connectionConverter;
    this.primaryType = statementConverter;
  }

  // forward only
  protected void setForwardOnly(boolean forwardOnly) {
    this.forwardOnly = forwardOnly;
  }

  // reads the column value from the given row
  public abstract Object readValue(Object row, int offset, int length) throws CodedException;

  protected static LocaleTypeConverter resolveTypeConverter(ConnectionBase c) {
    LocaleTypeConverter typeConverter = null;
    // use the connection's type converter when there is a connection
    if (c != null) {
      typeConverter = c.getTypeConverter();
    } else {
      typeConverter = LocaleTypeConverter.DEFAULT.copy();
    }
    return typeConverter;
  }
  
  /**
   * Same fallback rule as resolveTypeConverter, but takes the connection's type mapper.
   */
  protected static LocaleTypeConverter resolveTypeMapper(ConnectionBase c) {
    LocaleTypeConverter typeMapper = null;
    // use the connection's type mapper when there is a connection
    if (c != null) {
      typeMapper = c.getTypeMapper();
    } else {
      typeMapper = LocaleTypeConverter.DEFAULT.copy();
    }
    return typeMapper;
  }

  /**
   * True when item equals one comma-separated entry after spaces are trimmed from both ends of
   * that entry. "a, b ,c" contains "b". A null or empty list or item gives false.
   */
  protected static boolean containsListItem(final String list, final String item) {
    if (StringUtils.isNullOrEmpty(list) || StringUtils.isNullOrEmpty(item)) {
      return false;
    }

    int searchStart = 0;
    while (searchStart < list.length()) {
      int commaIdx = list.indexOf(",", searchStart);
      if (commaIdx == -1) {
        // The last entry has no trailing comma and runs to the end of the string.
        commaIdx = list.length();
      }
      int entryStart = searchStart;
      int entryEnd = commaIdx - 1;

      while (entryStart < commaIdx && list.charAt(entryStart) == ' ') {
        entryStart++;
      }

      // The entryEnd >= entryStart bound stops on an all-space entry, leaving length 0, which
      // never equals a non-empty item.
      while (entryEnd >= entryStart && list.charAt(entryEnd) == ' ') {
        entryEnd--;
      }

      int entryLength = entryEnd - entryStart + 1;
      int itemLength = item.length();
      if (entryLength == itemLength && StringUtils.regionMatches(item, 0, list, entryStart, itemLength)) {
        return true;
      }
      // After a trailing comma searchStart equals the length and the loop ends with false.
      searchStart = commaIdx + 1;
    }
    return false;
  }

}
