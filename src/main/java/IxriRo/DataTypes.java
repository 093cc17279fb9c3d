package IxriRo;

import cdata.sql.IDataConnection;

import java.sql.JDBCType;
import java.util.HashMap;
import java.util.Locale;

/**
 * The engine's data types: JDBC type codes (java.sql.Types, plus 66647 for UUID) and the type
 * names of the engine (string, int, long, datetime, ...) and of JDBC (VARCHAR, INTEGER, ...).
 */
public class DataTypes {
  /** The engine's UUID type. */
  public static final int UUID = 66647;

  private static final HashMap<String, Integer> NAMES = new HashMap<>();
  private static final HashMap<Integer, String> TYPE_NAMES = new HashMap<>();

  static {
    name("string", 12);
    name("int", 4);
    name("long", -5);
    name("short", 5);
    name("tinyint", -6);
    name("float", 7);
    name("double", 8);
    name("decimal", 3);
    name("boolean", 16);
    name("datetime", 93);
    name("date", 91);
    name("time", 92);
    name("uuid", UUID);
    name("binary", -2);
    name("varbinary", -3);
    NAMES.put("integer", 4);
    NAMES.put("bool", 16);
    NAMES.put("timestamp", 93);
    NAMES.put("guid", UUID);
  }

  private static void name(String name, int type) {
    NAMES.put(name, type);
    TYPE_NAMES.put(type, name);
  }

  protected DataTypes() {
  }

  /**
   * The JDBC type code of an engine or JDBC type name, ignoring case and a size suffix
   * ("varchar(20)"); 1111 (OTHER) for an unknown name.
   */
  public static int toSqlType(String typeName) {
    if (StringUtils.isBlank(typeName)) return 1111;
    String n = typeName.trim().toLowerCase(Locale.ROOT);
    int paren = n.indexOf('(');
    if (paren > 0) n = n.substring(0, paren).trim();
    Integer t = NAMES.get(n);
    if (t != null) return t;
    try {
      return JDBCType.valueOf(n.toUpperCase(Locale.ROOT)).getVendorTypeNumber();
    } catch (IllegalArgumentException e) {
      return 1111;
    }
  }

  public static int fromTypeName(String typeName) {
    return toSqlType(typeName);
  }

  public static int getTypeCode(String typeName) {
    return toSqlType(typeName);
  }

  public static int toTypeCode(String typeName) {
    return toSqlType(typeName);
  }

  public static int getJdbcType(String typeName) {
    return toSqlType(typeName);
  }

  /** The JDBC name of a type code (VARCHAR, INTEGER, ...; UUID for 66647). */
  public static String getTypeName(int sqlType) {
    if (sqlType == UUID) return "UUID";
    try {
      return JDBCType.valueOf(sqlType).getName();
    } catch (IllegalArgumentException e) {
      return "OTHER";
    }
  }

  /** The engine's name of a type code (string, int, datetime, ...). */
  public static String toTypeName(int sqlType) {
    String n = TYPE_NAMES.get(sqlType);
    if (n != null) return n;
    switch (sqlType) {
      case 1: case -1: case -9: case -15: case -16: case 2005: case 2011: return "string";
      case 2: return "decimal";
      case -7: return "boolean";
      case 6: return "double";
      case -4: case 2004: return "binary";
      default: return getTypeName(sqlType).toLowerCase(Locale.ROOT);
    }
  }

  public static boolean isNumeric(int sqlType) {
    switch (sqlType) {
      case -6: case 5: case 4: case -5: case 6: case 7: case 8: case 2: case 3: return true;
      default: return false;
    }
  }

  public static boolean isDecimal(int sqlType) {
    return sqlType == 2 || sqlType == 3;
  }

  /** {column size, precision, scale} of the type on the connection, from the given sizes or the defaults. */
  public static int[] getTypeAttributes(IDataConnection connection, int sqlType, String size, String precision, String scale, boolean unsigned) {
    return TypeSizeResolver.resolve(connection, sqlType, size, precision, scale, unsigned);
  }

  public static int[] getDefaultSizes(IDataConnection connection, int sqlType, String size, String precision, String scale, boolean unsigned) {
    return TypeSizeResolver.resolve(connection, sqlType, size, precision, scale, unsigned);
  }

  /** A name without its identifier quotes. */
  public static String normalizeIdentifier(String name) {
    return StringUtils.normalizeName(name);
  }

  /** The engine's metadata tables (sys_tables, sys_tablecolumns, ...). */
  public static boolean isMetadataTable(String catalog, String schema, String table) {
    return table != null && StringUtils.startsWith(StringUtils.normalizeName(table), "sys_", true);
  }

  /** Whether a built-in script (type 2: class path scripts/) defines the procedure name.rsb. */
  public static boolean isBuiltinProcedure(String name) {
    return name != null && DataTypes.class.getClassLoader().getResource("scripts/" + name + ".rsb") != null;
  }

  /**
   * A procedure parameter from a script row. direction IN, OUT, INOUT, RETURN_VALUE or
   * RESULT_COLUMN gives the JDBC column type 1, 4, 2, 5 or 3 (else 0); the size is the given
   * text, the precision the given text or the size.
   */
  public static cdata.sql.SpParameterInfo createParameter(String catalog, String schema, String procedure,
      String name, String direction, boolean isNullable, boolean required, boolean isSensitive, String dataType,
      String size, String precision, String description, int ordinal, java.util.List<String> extraInfo) {
    String d = direction == null ? "" : direction.toUpperCase(Locale.ROOT);
    int paramType = d.equals("IN") ? 1 : d.equals("INOUT") ? 2 : d.equals("RESULT_COLUMN") ? 3
        : d.equals("OUT") ? 4 : d.equals("RETURN_VALUE") ? 5 : 0;
    int columnSize = StringUtils.toInt(size, 0);
    return new cdata.sql.SpParameterInfo(ordinal, name, catalog, schema, procedure, name, paramType,
        toSqlType(StringUtils.isNullOrEmpty(dataType) ? "string" : dataType), columnSize,
        precision == null ? columnSize : StringUtils.toInt(precision, columnSize), 0, isNullable, required,
        isSensitive, dataType, description, extraInfo);
  }

  /** A table name without the DELETED# prefix of a deleted-rows table. */
  public static String stripDeletedPrefix(String table) {
    return cdata.sql.SqlUtilities.isDeletedTable(table) ? table.substring(cdata.sql.SqlUtilities.DELETED_TABLE_PREFIX.length()) : table;
  }

  /**
   * Where the schema script of a table comes from: a <table>.rsd file in the data directory
   * (FROM_FILE), else a script of the store (FROM_SCRIPTINFO), else NONE.
   */
  public static ScriptSourceType getScriptSource(String directory, ScriptStore store, String table) throws CodedException {
    if (!StringUtils.isNullOrEmpty(directory) && new java.io.File(directory, table + ".rsd").isFile()) {
      return ScriptSourceType.FROM_FILE;
    }
    return store != null && store.exists(table + ".rsd") ? ScriptSourceType.FROM_SCRIPTINFO : ScriptSourceType.NONE;
  }
}
