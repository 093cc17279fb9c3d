/*
 * Generates an API script file named after the requested table in the requested folder, built from
 * per-column attribute lists in the request. createSchema stores the request and connection in
 * fields, validates the folder and target file, then assembles the XML from fixed parts plus
 * subclass hooks for info elements, script header and one body per method, and writes it in UTF-8
 * without protection. getColumnAttributes and getColumnCount read the stored request, so
 * subclasses may call them only while createSchema runs its hooks or afterwards.
 */
package IxriRo;

import cdata.sql.ErrorSource;

import java.io.File;
import java.io.IOException;

public abstract class SchemaScriptGenerator implements FeedSource {

  /**
   * Request keys for the inputs and for the AffectedTables output, which holds "1" after a write
   * and "0" when an existing file is kept.
   */
  public static final String LOCATION = "location";
  public static final String TABLE_NAME = "TableName";
  public static final String SCHEMA_NAME = "SchemaName";
  public static final String CATALOG_NAME = "CatalogName";
  public static final String CREATE_NOT_EXIST = "CreateNotExist";
  public static final String AFFECTED_TABLES = "AffectedTables";

  /**
   * Keys of the eight column attribute lists; each must hold one entry per column.
   */
  public static final String COLUMN_NAMES = "ColumnNames";
  public static final String COLUMN_DATA_TYPES = "ColumnDataTypes";
  public static final String COLUMN_SIZES = "ColumnSizes";
  public static final String COLUMN_SCALES = "ColumnScales";
  public static final String COLUMN_IS_KEYS = "ColumnIsKeys";
  public static final String COLUMN_IS_NULLS = "ColumnIsNulls";
  public static final String COLUMN_DEFAULTS = "ColumnDefaults";
  public static final String COLUMN_AUTO_INCREMENTS = "ColumnAutoIncrements";

  public static final String METHOD_GET = "GET";
  public static final String METHOD_POST = "POST";
  public static final String METHOD_MERGE = "MERGE";
  public static final String METHOD_DELETE = "DELETE";

  // Positions within the array returned by getColumnAttributes
  public static final int INDEX_NAME = 0;
  public static final int INDEX_DATA_TYPE = 1;
  public static final int INDEX_SIZE = 2;
  public static final int INDEX_SCALE = 3;
  public static final int INDEX_IS_KEY = 4;
  public static final int INDEX_IS_NULL = 5;
  public static final int INDEX_DEFAULT = 6;
  public static final int INDEX_AUTO_INCREMENT = 7;

  /**
   * Order in which method blocks are emitted; a method whose body is empty is left out.
   */
  public static final String[] METHODS = {
      METHOD_GET, METHOD_POST, METHOD_MERGE, METHOD_DELETE
  };

  /**
   * Set by createSchema on each call and read by the hooks and column helpers.
   */
  protected ExecutionContext3 request;
  protected JdbcConnection connection;

  @Override
  public String getDescription() {
    return null;
  }

  @Override
  public void execute(ExecutionContext3 request) throws CodedException {
    createSchema(request);
  }

  public void createSchema(ExecutionContext3 request) throws CodedException {

    this.request = request;
    this.connection = (JdbcConnection) request.getObject("connection");

    String location = request.getString(LOCATION);
    String tableSource = request.getString(TABLE_NAME);
    String desc = "";
    boolean createNotExist = StringUtils.parseBoolean(request.getString(CREATE_NOT_EXIST), false);

    // The file name is the table name plus .rsd, joined to location; for example location "/s" and
    // table "Orders" give Orders.rsd inside /s.
    String fName = StringUtils.joinPath(location, tableSource + ".rsd");

    // Checks run in order: missing folder, file resolving outside the folder, then an existing
    // file. With CreateNotExist an existing file is left untouched and AffectedTables is committed
    // as "0".
    if (!StringUtils.isDirectory(location)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The {0} folder does not exist.", new Object[]{location});
    } else if (!isInsideFolder(location, fName)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The {0} file is not located in the {1} folder.", new Object[]{fName, location});
    } else if (StringUtils.exists(fName)) {
      if (createNotExist) {
        request.setString(AFFECTED_TABLES, "0");
        request.commit();
        return;
      } else {
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The {0} file exists.", new Object[]{fName});
      }

    }

    StringBuilder sb = new StringBuilder();

    sb.append("<api:script xmlns:api=\"http://apiscript.com/ns?v1\" " + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" " + "xmlns:other=\"http://apiscript.com/ns?v1\">\n\n");

    sb.append("  <api:info title=\"" + tableSource + "\" " + "desc=\"" + desc + "\" " + "other:version=\"20\" " + getInfoExtras() + ">\n");

    sb.append("    <!-- You can modify the name, type, and column size here.  ");
    sb.append("The name must match the values in the api:script block below -->\n");

    int columnCount = request.getCount(COLUMN_NAMES);

    // Every attribute list must match the name count, so getColumnAttributes can index all lists
    // with the same column number.
    if (columnCount != request.getCount(COLUMN_AUTO_INCREMENTS)
        || columnCount != request.getCount(COLUMN_DATA_TYPES)
        || columnCount != request.getCount(COLUMN_SIZES)
        || columnCount != request.getCount(COLUMN_SCALES)
        || columnCount != request.getCount(COLUMN_IS_KEYS)
        || columnCount != request.getCount(COLUMN_IS_NULLS)
        || columnCount != request.getCount(COLUMN_DEFAULTS)) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "The count of attribute for columns does not match.");
    }

    // Hook output is appended verbatim, so subclasses return ready XML fragments with their own
    // indentation and newlines.
    sb.append(getInfoElements());

    sb.append("  </api:info>\n\n");

    sb.append(getScriptHeader());

    for (int i = 0; i < METHODS.length; i++) {
      String methodBody = getMethodBody(METHODS[i]);
      if (!StringUtils.isEmpty(methodBody)) {
        sb.append("  <api:script method=\"").append(METHODS[i]).append("\">\n");
        sb.append(methodBody);
        sb.append("  </api:script>\n");
      }
    }

    sb.append("</api:script>");

    try {
      // append false replaces any file content and, through writeTextUtf8, adds no trailing
      // separator; AffectedTables "1" is committed only after the write succeeds.
      ProtectedFile.writeTextUtf8(request, sb.toString(), fName, ProtectedFile.PROTECTION_NONE, false);
      request.setString(AFFECTED_TABLES, "1");
      request.commit();
    } catch (Exception e) {
      // Any failure, including one from commit, becomes a core error carrying the cause's
      // description.
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Writing CreateSchema script is failed. Error:{0}", new Object[]{StringUtils.describe(e)});
    }
  }

  protected String getInfoExtras() throws CodedException {
    return "";
  }

  protected abstract String getInfoElements() throws CodedException;

  protected abstract String getScriptHeader() throws CodedException;

  protected abstract String getMethodBody(String method) throws CodedException;

  /**
   * Returns the column's eight attributes at the INDEX_ positions, read from the stored request.
   */
  protected String[] getColumnAttributes(int columnId) throws CodedException {
    String[] result = new String[8];
    result[INDEX_NAME] = request.getStringAt(COLUMN_NAMES, columnId);
    result[INDEX_DATA_TYPE] = request.getStringAt(COLUMN_DATA_TYPES, columnId);
    result[INDEX_SIZE] = request.getStringAt(COLUMN_SIZES, columnId);
    result[INDEX_SCALE] = request.getStringAt(COLUMN_SCALES, columnId);
    result[INDEX_IS_KEY] = request.getStringAt(COLUMN_IS_KEYS, columnId);
    result[INDEX_IS_NULL] = request.getStringAt(COLUMN_IS_NULLS, columnId);
    result[INDEX_DEFAULT] = request.getStringAt(COLUMN_DEFAULTS, columnId);
    result[INDEX_AUTO_INCREMENT] = request.getStringAt(COLUMN_AUTO_INCREMENTS, columnId);
    return result;
  }

  protected int getColumnCount() throws CodedException {
    return request.getCount(COLUMN_NAMES);
  }

  /**
   * Compares canonical paths, so ".." segments are resolved first; the added separator stops
   * "/data/a" from matching "/data/ab/x", and an IOException counts as outside.
   */
  private static boolean isInsideFolder(String folder, String path) {
    try {
      String base = new File(folder).getCanonicalPath();
      String target = new File(path).getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base += File.separator;
      }
      return target.startsWith(base);
    } catch (IOException e) {
      return false;
    }
  }
}
