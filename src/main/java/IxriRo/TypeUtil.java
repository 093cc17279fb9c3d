package IxriRo;

import java.sql.Types;

/**
 * SQL type rules of the cache and result layers.
 */
final class TypeUtil {
  private TypeUtil() {
  }

  /** Long character and binary types, whose size is not fixed. */
  static boolean isLargeType(int sqlType) {
    switch (sqlType) {
      case Types.LONGVARCHAR:
      case Types.LONGNVARCHAR:
      case Types.LONGVARBINARY:
      case Types.CLOB:
      case Types.NCLOB:
      case Types.BLOB:
        return true;
      default:
        return false;
    }
  }
}
