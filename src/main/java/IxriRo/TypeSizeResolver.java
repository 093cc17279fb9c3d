package IxriRo;

import cdata.sql.IDataConnection;

/**
 * The sizes of a result of a JDBC type: {column size, precision, scale}, from the given texts
 * where they hold a number, else the type's defaults (TypeInfo).
 */
class TypeSizeResolver {
  static int[] resolve(IDataConnection connection, int type, String size, String precision, String scale, boolean unsigned) {
    int p = StringUtils.toInt(precision, TypeInfo.getDefaultSize(type));
    int s = StringUtils.toInt(scale, TypeInfo.getDefaultScale(type));
    int c = StringUtils.toInt(size, type == 2 || type == 3 ? p : Math.max(p, TypeInfo.getDefaultSize(type)));
    return new int[] {c, p, s};
  }
}
