package IxriRo;

import cdata.sql.ColumnInfo;

import java.util.List;

/**
 * Builds a column list from script column rows (info:name, info:datatype, info:columnsize).
 */
public class ColumnSetFactory {
  private ColumnSetFactory() {
  }

  /** A row without a data type is a string column; a name ending in # (an array) loses the #. */
  public static ColumnInfoList create(List columns, JdbcConnection connection) throws CodedException {
    ColumnInfo[] infos = new ColumnInfo[columns.size()];
    for (int i = 0; i < infos.length; i++) {
      ResultRow row = (ResultRow) columns.get(i);
      String name = row.getValue("info:name");
      if (name.endsWith("#")) {
        name = name.substring(0, name.length() - 1);
      }
      String type = row.getValue("info:datatype");
      int sqlType = DataTypes.toSqlType(StringUtils.isNullOrEmpty(type) ? "string" : type);
      infos[i] = new ColumnInfo(name, sqlType, StringUtils.toInt(row.getValue("info:columnsize"), 0));
    }
    return new ColumnInfoList(infos);
  }
}
