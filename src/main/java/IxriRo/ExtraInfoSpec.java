package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.MetaInfo;

/**
 * A custom column of a metadata table, filled from the extra info of the same name of each
 * listed object. Given as "column=type" (for example "Notes=varchar(100)").
 */
class ExtraInfoSpec {
  private final String name;
  private final String defaultValue;
  private final int dataType;
  private final int columnSize;
  private MetadataNamingOptions settings = new MetadataNamingOptions();

  public ExtraInfoSpec(String column, String type) {
    this(column, null, DataTypes.toSqlType(type), sizeOf(type));
  }

  /** A column reading the extra info extraInfoName; AbstractTableInfo names both alike. */
  public ExtraInfoSpec(String name, String extraInfoName, String defaultValue, int dataType) {
    this(name, defaultValue, dataType, 0);
  }

  private ExtraInfoSpec(String name, String defaultValue, int dataType, int columnSize) {
    this.name = name;
    this.defaultValue = defaultValue;
    this.dataType = dataType;
    this.columnSize = columnSize;
  }

  /** The size in "type(size)", else 0. */
  private static int sizeOf(String type) {
    int open = type == null ? -1 : type.indexOf('(');
    int close = open < 0 ? -1 : type.indexOf(')', open);
    if (close < 0) return 0;
    String size = type.substring(open + 1, close).split(",")[0].trim();
    return size.matches("[0-9]+") ? Integer.parseInt(size) : 0;
  }

  public void setSettings(MetadataNamingOptions settings) {
    this.settings = settings;
  }

  public String getName() {
    return name;
  }

  public String getDefaultValue() {
    return defaultValue;
  }

  private String named(String s) {
    return settings != null && settings.normalizeNames ? StringUtils.normalizeName(s) : s;
  }

  /** The column at the position of the table, named as the metadata tables' own columns. */
  public ColumnInfo toColumnInfo(int position, String tableName) {
    return new MetaInfo(position, named("SampleCo"), named("JDBCODBC"), named(tableName), named(tableName), named(name), named(name),
        dataType, 0, columnSize, columnSize, 0, false, false, false, true, true, false, false, null, null, null);
  }
}
