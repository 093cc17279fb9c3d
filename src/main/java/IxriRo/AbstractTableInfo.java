/*
 * Describes a metadata table and answers questions about a parsed query's WHERE tree. Subclasses
 * fill columns and implement fetchRows. Custom columns come from a connection option through
 * getCustomColumns and are appended after the fixed columns by getColumns. Their per-row values
 * are written at those same trailing positions by fillExtraInfoValues. The protected find* helpers
 * walk the criteria tree to pull the literal or parameter values compared against a named column,
 * so callers can narrow what they fetch. The column factory methods build MetaInfo entries whose
 * names are normalized when settings.normalizeNames is set.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IExtraInfo;
import cdata.sql.MetaInfo;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

abstract class AbstractTableInfo {
   public final String tableName;
   /**
    * Fixed columns set by subclasses; its length is the offset where custom columns begin in both
    * the metadata and the row vectors.
    */
   protected ColumnInfo[] columns;
   protected MetadataNamingOptions settings;
   /**
    * Created on first use and cleared on each later call, so buildExtraInfoJson reuses one buffer
    * for this table instance.
    */
   private StringBuilder extraInfoBuffer;
   /**
    * Characters prefixed with a backslash in resolveFilter before the value is checked for
    * wildcards.
    */
   private static final char[] escapeChars = new char[]{'%', '_', '^', '[', ']', '\\'};

   protected AbstractTableInfo(String t) {
      this.tableName = t;
      this.settings = new MetadataNamingOptions();
   }

   public String[] getColumnNames() {
      return null;
   }

   /**
    * Reads the custom column option on every call, so the result can change with the connection's
    * option value. Columns is returned as is when there are no custom columns.
    */
   public ColumnInfo[] getColumns(IDataAccess connection) throws Exception {
      ExtraInfoSpec[] customColumns = this.getCustomColumns(connection);
      return this.appendCustomColumns(this.columns, customColumns);
   }

   public abstract List<Row> fetchRows(IDataAccess access, SqlQueryStatement statement, QueryParameterCollection parameters) throws Exception;

   public void setSettings(MetadataNamingOptions s) {
      this.settings = s;
   }

   public void initialize() throws Exception {
   }

   protected DbOptions getDbOptions() {
      return null;
   }

   /**
    * The option value may be either an ExtraInfoSpec array or a String array of "name=type"
    * entries. Any other value, including null when getDbOptions returns null, gives an empty
    * array.
    */
   protected ExtraInfoSpec[] getCustomColumns(IDataAccess connection) throws Exception {
      DbOptions option = this.getDbOptions();
      Object val = null;
      if (option != null) {
         // The connection must be a PassiveAccess whose inner connection is a JdbcConnection, or
         // the casts throw ClassCastException.
         val = ((JdbcConnection) ((PassiveAccess) connection).getConnection()).getDbOption(option);
      }

      // The specs in the option value are updated in place with this table's settings and returned
      // without copying.
      if (val instanceof ExtraInfoSpec[]) {
         ExtraInfoSpec[] result = (ExtraInfoSpec[]) val;

         for (int i = 0; i < result.length; ++i) {
            result[i].setSettings(this.settings);
         }

         return result;
      } else if (!(val instanceof String[])) {
         return new ExtraInfoSpec[0];
      } else {
         String[] customColumnAndTypes = (String[]) val;
         if (customColumnAndTypes == null) {
            return new ExtraInfoSpec[0];
         } else {
            ExtraInfoSpec[] result = new ExtraInfoSpec[customColumnAndTypes.length];

            for (int i = 0; i < customColumnAndTypes.length; ++i) {
               String columnAndType = customColumnAndTypes[i];
               // entries have the form column=type
               int j = columnAndType.indexOf(61);
               if (j <= -1) {
                  throw DriverExceptionFactory.create(ErrorSource.CORE, "CustomizedSysTableOrViewColumns value is invalid.");
               }

               // The entry is split at the first '=' and both halves are trimmed, so " Region =
               // varchar " gives column "Region" and type "varchar", and "a=b=c" gives type "b=c".
               String column = columnAndType.substring(0, j).trim();
               String type = columnAndType.substring(j + 1).trim();
               result[i] = new ExtraInfoSpec(column, type);
               result[i].setSettings(this.settings);
            }

            return result;
         }
      }
   }

   /**
    * When customColumns is non-empty, existingColumns must not be null, because its length and
    * contents are copied first.
    */
   protected ColumnInfo[] appendCustomColumns(ColumnInfo[] existingColumns, ExtraInfoSpec[] customColumns) throws Exception {
      if (customColumns != null && customColumns.length != 0) {
         int origLen = existingColumns.length;
         ColumnInfo[] result = new ColumnInfo[origLen + customColumns.length];
         System.arraycopy(existingColumns, 0, result, 0, origLen);

         for (int i = 0; i < customColumns.length; ++i) {
            // Custom column positions continue after the existing ones, so 5 fixed columns plus 2
            // custom ones get positions 5 and 6.
            result[origLen + i] = customColumns[i].toColumnInfo(origLen + i, this.tableName);
         }

         return result;
      } else {
         return existingColumns;
      }
   }

   /**
    * Expects rows to be already sized to hold this.columns plus all custom columns, since
    * Vector.set throws for an index past the end. It writes custom column i at index
    * columns.length + i.
    */
   protected void fillExtraInfoValues(ExtraInfoSpec[] customColumns, Vector rows, IExtraInfo objEx) {
      if (customColumns != null && customColumns.length > 0) {
         int offset = this.columns.length;

         for (int i = 0; i < customColumns.length; ++i) {
            ExtraInfoSpec eis = customColumns[i];
            String name = eis.getName();
            int changedColumn = offset + i;
            String defaultValue = eis.getDefaultValue();
            if (objEx != null) {
               // A custom column named ExtraInfo (compared with namesEqual) gets every extra info
               // entry as one JSON object. It falls back to the spec default when objEx has no
               // names.
               if (StringUtils.namesEqual(name, "ExtraInfo")) {
                  String val = this.buildExtraInfoJson(objEx);
                  rows.set(changedColumn, val == null ? defaultValue : val);
               } else {
                  // Any other custom column takes the value of the matching extra info name, or
                  // the spec default through valueOrDefault.
                  rows.set(changedColumn, StringUtils.valueOrDefault(objEx.getExtraInfo(name), defaultValue));
               }
            } else {
               rows.set(changedColumn, defaultValue);
            }
         }

      }
   }

   /**
    * Builds {name:value,...} with each name and value passed through StringUtils.toJsonString, in
    * the order listEithe names are returned. Returns null when there are no names, so the caller
    * uses the default value.
    */
   private String buildExtraInfoJson(IExtraInfo objEx) {
      String[] allEis = objEx.listExtraInfoNames();
      if (allEis != null && allEis.length != 0) {
         if (this.extraInfoBuffer == null) {
            this.extraInfoBuffer = new StringBuilder();
         } else {
            this.extraInfoBuffer.setLength(0);
         }

         this.extraInfoBuffer.append("{");

         for (int i = 0; i < allEis.length; ++i) {
            if (i != 0) {
               this.extraInfoBuffer.append(",");
            }

            this.extraInfoBuffer.append(StringUtils.toJsonString(allEis[i], true)).append(":").append(StringUtils.toJsonString(objEx.getExtraInfo(allEis[i]), true));
         }

         this.extraInfoBuffer.append("}");
         return this.extraInfoBuffer.toString();
      } else {
         return null;
      }
   }

   /**
    * When need is true, returns a new array with a trailing ExtraInfo spec carrying this table's
    * settings. The spec it adds is the one fillExtraInfoValues fills with the JSON object. The
    * specs array must not be null.
    */
   protected ExtraInfoSpec[] withExtraInfoColumn(ExtraInfoSpec[] specs, boolean need) {
      if (!need) {
         return specs;
      } else {
         ArrayList<ExtraInfoSpec> list = new ArrayList();
         list.addAll(Arrays.asList(specs));
         ExtraInfoSpec spec = new ExtraInfoSpec("ExtraInfo", "ExtraInfo", (String) null, 12);
         spec.setSettings(this.settings);
         list.add(spec);
         return list.toArray(new ExtraInfoSpec[0]);
      }
   }

   /**
    * Same layout as metaColumnWithLength, but with an extra list that holds the pair
    * IsPseudoColumn and true.
    */
   protected ColumnInfo pseudoColumn(int pos, String name, int len) {
      List additionals = new ArrayList(2);
      additionals.add("IsPseudoColumn");
      additionals.add("true");
      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, 12, 0, len, len, 0, false, false, false, true, true, false, false, (String) null, (String) null, additionals);
   }

   protected ColumnInfo metaColumnWithLength(int pos, String name, int len) {
      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, 12, 0, len, len, 0, false, false, false, true, true, false, false, (String) null, (String) null, (List) null);
   }

   /**
    * The factory methods share one argument layout: two fixed name strings, then the table name
    * twice and the column name twice, each normalized when settings.normalizeNames is set. Only
    * the type, size and precision numbers and the extra list differ between them.
    */
   protected ColumnInfo intColumn(int pos, String name) {
      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, 4, 0, 4, 10, 0, false, false, false, true, true, false, false, (String) null, (String) null, (List) null);
   }

   protected ColumnInfo smallIntColumn(int pos, String name) {
      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, 5, 0, 2, 5, 0, false, false, false, true, true, false, false, (String) null, (String) null, (List) null);
   }

   protected ColumnInfo bigIntColumn(int pos, String name) {
      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, -5, 0, 8, 19, 0, false, false, false, true, true, false, false, (String) null, (String) null, (List) null);
   }

   protected ColumnInfo plainBooleanColumn(int pos, String name) {
      return this.booleanColumn(pos, name, false);
   }

   /**
    * The extra list is attached only when pseudo is true. plainBooleanColumn passes false, so it
    * gets a null list.
    */
   protected ColumnInfo booleanColumn(int pos, String name, boolean pseudo) {
      List additionals = null;
      if (pseudo) {
         additionals = new ArrayList();
         additionals.add("IsPseudoColumn");
         additionals.add("true");
      }

      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, 16, 0, 1, 1, 0, false, false, false, true, true, false, false, (String) null, (String) null, additionals);
   }

   protected ColumnInfo timestampColumn(int pos, String name) {
      return new MetaInfo(pos, this.settings.normalizeNames ? StringUtils.normalizeName("SampleCo") : "SampleCo", this.settings.normalizeNames ? StringUtils.normalizeName("JDBCODBC") : "JDBCODBC", this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(this.tableName) : this.tableName, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, this.settings.normalizeNames ? StringUtils.normalizeName(name) : name, 93, 0, 8, 0, 7, false, false, false, true, true, false, false, (String) null, (String) null, (List) null);
   }

   /**
    * Keys are lower-cased column names. When two names differ only in case, the later position
    * wins.
    */
   protected HashMap buildColumnIndex(ColumnInfo[] columns) {
      HashMap<String, Integer> index = new HashMap();

      for (int i = 0; i < columns.length; ++i) {
         index.put(columns[i].getColumnName().toLowerCase(), i);
      }

      return index;
   }

   /**
    * Reads value from a LIKE comparison on the column. Without one, likePattern comes from a LIKE
    * or EQUAL comparison and value stays null.
    */
   protected PatternFilter resolveFilter(SqlQueryStatement query, String colName, QueryParameterCollection qpc) throws Exception {
      PatternFilter filter = new PatternFilter();
      filter.value = this.findValue(query, colName, qpc, true);
      StringBuilder b = new StringBuilder();
      if (filter.value == null) {
         filter.likePattern = this.findEqualValue(query, colName, qpc);
      } else {
         // The LIKE value is escaped first. If StringUtils.hasWildcards then reports none,
         // likePattern takes the text it built in b. If wildcards remain, likePattern is null, so
         // the caller must apply the pattern itself.
         filter.likePattern = !StringUtils.hasWildcards(StringUtils.escape(filter.value, escapeChars, '\\'), b) ? b.toString() : null;
      }

      return filter;
   }

   protected String findEqualValue(SqlQueryStatement query, String colName, QueryParameterCollection qpc) throws Exception {
      return this.findValue(query, colName, qpc, false);
   }

   /**
    * Returns null unless every logical operator in the criteria is And, since an Or branch could
    * make a single value too narrow. A tree with no conditions passes.
    */
   protected String findValue(SqlQueryStatement query, String colName, QueryParameterCollection qpc, boolean allowLike) throws Exception {
      if (!this.allConditionsUse(query.getCriteria(), SqlLogicalOperator.And)) {
         return null;
      } else {
         String alias = colName;
         String colAlias = colName;
         SqlColumn[] selectColumns = query.getColumns().toArray(new SqlColumn[0]);
         int count = selectColumns.length;

         // If colName matches a select column's alias or name, ignoring case, the search uses that
         // column's underlying name first and its alias second. For SELECT Name AS N, asking for
         // "N" looks up Name and then N.
         for (int i = 0; i < count; ++i) {
            SqlColumn c = selectColumns[i];
            if (colName.equalsIgnoreCase(c.getAlias()) || colName.equalsIgnoreCase(c.getColumnName())) {
               alias = c.getColumnName();
               colAlias = c.getAlias();
               break;
            }
         }

         String value = this.findSingleValue(query, alias, qpc, allowLike);
         if (value == null && !alias.equalsIgnoreCase(colAlias)) {
            value = this.findSingleValue(query, colAlias, qpc, allowLike);
         }

         return value;
      }
   }

   /**
    * Every operand comes from TableSupport.findColumnValues. A parameter operand is replaced by
    * its value from qpc, and a missing parameter raises a 400 protocol error. Literals are
    * evaluated to strings.
    */
   protected String[] findValues(SqlQueryStatement query, String colName, QueryParameterCollection qpc) throws Exception {
      SqlExpression[] values = TableSupport.findColumnValues(query.getCriteria(), colName);
      if (values != null && values.length != 0) {
         String[] res = new String[values.length];

         for (int i = 0; i < values.length; ++i) {
            if (SqlParseHelpers.isParameter(values[i])) {
               QueryParameter param = TableSupport.findParameter(qpc, ((SqlValueExpression) values[i]).getParameterName());
               if (param == null) {
                  throw ProtocolErrors.create(400, Messages.format("Parameter {0} was not found in the parameter collection.", new Object[]{((SqlValueExpression) values[i]).getParameterName()}));
               }

               res[i] = param.getValueAsString();
            } else {
               SqlValue val = values[i].evaluate();
               if (val.getValueType() == SqlValueType.NULL) {
                  res[i] = null;
               }

               res[i] = val.getValueAsString((String) null);
            }
         }

         return res;
      } else {
         return null;
      }
   }

   /**
    * For WHERE Id IN (1,2), containsColumn is true along the And-only path, and the first matching
    * criterion's operands ["1","2"] are used. For WHERE Id=1 OR Id=2, the top Or stops
    * containsColumn, but because all operators are Or, collectAllOperands gathers ["1","2"].
    */
   protected String[] findInValues(SqlQueryStatement query, String colName, QueryParameterCollection qpc) throws Exception {
      List values = null;
      if (this.containsColumn((SqlExpression) query.getCriteria(), colName)) {
         values = this.findOperandsForColumn(query.getCriteria(), colName);
      } else if (this.allConditionsUse(query.getCriteria(), SqlLogicalOperator.Or)) {
         values = this.collectAllOperands(query.getCriteria(), colName);
      }

      if (values != null && values.size() != 0) {
         String[] res = new String[values.size()];

         for (int i = 0; i < values.size(); ++i) {
            if (SqlParseHelpers.isParameter((SqlExpression) values.get(i))) {
               QueryParameter param = TableSupport.findParameter(qpc, ((SqlValueExpression) values.get(i)).getParameterName());
               if (param == null) {
                  throw ProtocolErrors.create(400, Messages.format("Parameter {0} was not found in the parameter collection.", new Object[]{((SqlValueExpression) values.get(i)).getParameterName()}));
               }

               res[i] = param.getValueAsString();
            } else {
               SqlValue val = ((SqlExpression) values.get(i)).evaluate();
               if (val.getValueType() == SqlValueType.NULL) {
                  res[i] = null;
               }

               res[i] = val.getValueAsString((String) null);
            }
         }

         return res;
      } else {
         return null;
      }
   }

   /**
    * A null or empty str returns def unchanged. Anything else is normalized to "true" or "false",
    * and text that does not parse counts as false.
    */
   protected String resolveFlag(String str, String def) throws EngineException {
      if (StringUtils.isNullOrEmpty(str)) {
         return def;
      } else {
         return StringUtils.parseBoolean(str, false) ? "true" : "false";
      }
   }

   /**
    * A null or empty input acts as a single null, so the product is never empty. For a={"x","y"},
    * b=null and c={"1"}, the result is [x,null,1] and [y,null,1].
    */
   protected List<String[]> crossProduct(String[] a, String[] b, String[] c) {
      if (a == null || a.length == 0) {
         a = new String[]{null};
      }

      if (b == null || b.length == 0) {
         b = new String[]{null};
      }

      if (c == null || c.length == 0) {
         c = new String[]{null};
      }

      List<String[]> result = new ArrayList();

      for (int i = 0; i < a.length; ++i) {
         for (int j = 0; j < b.length; ++j) {
            for (int k = 0; k < c.length; ++k) {
               result.add(new String[]{a[i], b[j], c[k]});
            }
         }
      }

      return result;
   }

   /**
    * Descends only through And conditions, so a column reached only under an Or branch returns
    * false. The column may be on either side of a comparison.
    */
   private boolean containsColumn(SqlExpression expr, String colName) {
      boolean containIdentifier = false;
      if (expr instanceof SqlCondition) {
         SqlCondition cond = (SqlCondition) expr;
         if (cond.getLogicOp() != SqlLogicalOperator.And) {
            return containIdentifier;
         }

         containIdentifier = this.containsColumn(cond.getLeft(), colName);
         if (!containIdentifier) {
            containIdentifier = this.containsColumn(cond.getRight(), colName);
         }
      } else if (expr instanceof SqlCriteria) {
         SqlCriteria cri = (SqlCriteria) expr;
         if (cri.getLeft() instanceof SqlGeneralColumn && StringUtils.namesEqual(colName, ((SqlGeneralColumn) cri.getLeft()).getColumnName())) {
            containIdentifier = true;
         } else if (cri.getRight() instanceof SqlGeneralColumn && StringUtils.namesEqual(colName, ((SqlGeneralColumn) cri.getRight()).getColumnName())) {
            containIdentifier = true;
         } else {
            containIdentifier = false;
         }
      }

      return containIdentifier;
   }

   private String findSingleValue(SqlQueryStatement query, String colName, QueryParameterCollection qpc, boolean allowLike) throws Exception {
      // With allowLike true, only a LIKE comparison is matched. With false, LIKE or EQUAL is
      // matched.
      SqlExpression value = TableSupport.findColumnValue(query.getCriteria(), colName, allowLike ? new ComparisonType[]{ComparisonType.LIKE} : new ComparisonType[]{ComparisonType.LIKE, ComparisonType.EQUAL});
      if (value == null) {
         return null;
      } else if (SqlParseHelpers.isParameter(value)) {
         QueryParameter param = TableSupport.findParameter(qpc, ((SqlValueExpression) value).getParameterName());
         if (param == null) {
            throw ProtocolErrors.create(400, Messages.format("Parameter {0} was not found in the parameter collection.", new Object[]{((SqlValueExpression) value).getParameterName()}));
         } else {
            return param.getValueAsString();
         }
      } else {
         // A literal that evaluates to NULL gives null, the same as finding no comparison.
         SqlValue val = value.evaluate();
         if (val.getValueType() == SqlValueType.NULL) {
            return null;
         } else {
            return val.getValueAsString((String) null);
         }
      }
   }

   /**
    * Scans breadth-first and returns the operands of the first criterion whose left side is the
    * column and whose operator is IN, EQUAL or LIKE. The column may appear on the left side only.
    * Returns null if there is none.
    */
   private List<SqlExpression> findOperandsForColumn(SqlConditionNode criteria, String colName) {
      Vector<SqlExpression> todo = new Vector();
      todo.add(criteria);
      ArrayList result = new ArrayList();

      while (todo.size() > 0) {
         SqlExpression expr = todo.remove(0);
         if (expr instanceof SqlCriteria) {
            SqlCriteria cri = (SqlCriteria) expr;
            if (cri.getLeft() instanceof SqlGeneralColumn && StringUtils.namesEqual(colName, ((SqlGeneralColumn) cri.getLeft()).getColumnName())) {
               if (cri.getOperator() == ComparisonType.IN) {
                  // IN assumes the right side is a SqlExpressionList; each item becomes one
                  // operand.
                  SqlExpression[] items = ((SqlExpressionList) cri.getRight()).getExprList();

                  for (int i = 0; i < items.length; ++i) {
                     result.add(items[i]);
                  }

                  return result;
               }

               if (cri.getOperator() == ComparisonType.EQUAL || cri.getOperator() == ComparisonType.LIKE) {
                  result.add(cri.getRight());

                  return result;
               }
            }
         } else if (expr instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) expr;
            todo.add(cond.getLeft());
            todo.add(cond.getRight());
         }
      }

      return null;
   }

   // Every criteria in the tree must compare the column with EQUAL, LIKE or IN, otherwise null
   private List<SqlExpression> collectAllOperands(SqlConditionNode criteria, String colName) {
      Vector<SqlExpression> todo = new Vector();
      todo.add(criteria);
      ArrayList result = new ArrayList();

      while (todo.size() > 0) {
         SqlExpression expr = todo.remove(0);
         if (expr instanceof SqlCriteria) {
            SqlCriteria cri = (SqlCriteria) expr;
            if (cri.getLeft() instanceof SqlGeneralColumn && StringUtils.namesEqual(colName, ((SqlGeneralColumn) cri.getLeft()).getColumnName())) {
               if (cri.getOperator() == ComparisonType.IN) {
                  SqlExpression[] items = ((SqlExpressionList) cri.getRight()).getExprList();

                  for (int i = 0; i < items.length; ++i) {
                     result.add(items[i]);
                  }
               } else if (cri.getOperator() == ComparisonType.EQUAL || cri.getOperator() == ComparisonType.LIKE) {
                  result.add(cri.getRight());
               } else {
                  return null;
               }
            } else {
               return null;
            }
         } else {
            // A node that is neither a criterion nor a condition also makes the whole result null.
            if (!(expr instanceof SqlCondition)) {
               return null;
            }

            SqlCondition cond = (SqlCondition) expr;
            todo.add(cond.getLeft());
            todo.add(cond.getRight());
         }
      }

      return result;
   }

   /**
    * Breadth-first check that every SqlCondition node uses op. Leaf criteria are not examined, so
    * criteria without any condition node yield true.
    */
   private boolean allConditionsUse(SqlConditionNode criteria, SqlLogicalOperator op) {
      Vector<SqlExpression> todo = new Vector();
      todo.add(criteria);

      while (todo.size() > 0) {
         SqlExpression expr = todo.remove(0);
         if (expr instanceof SqlCondition) {
            SqlCondition cond = (SqlCondition) expr;
            if (cond.getLogicOp() != op) {
               return false;
            }

            todo.add(cond.getLeft());
            todo.add(cond.getRight());
         }
      }

      return true;
   }

   /**
    * Returns whatever JdbcConnection.isFatalException reports for the wrapped connection. The
    * access object must be a PassiveAccess holding an EngineConnectionContext.
    */
   protected boolean isRetryable(IDataAccess daEx, Exception ex) {
      return JdbcConnection.isFatalException((EngineConnectionContext) ((PassiveAccess) daEx).getConnection(), ex);
   }

   /**
    * Most listed codes map to themselves. The exceptions are -2 to -3, 6 to 7, 16 to -7, 2000 to
    * 12, 2004 to -3 and 66647 to -11. -99 and any unlisted code fall back to 12.
    */
   protected int toJdbcSqlType(int jdbcType) {
      int type = 12;
      switch (jdbcType) {
         case -99:
            type = 12;
            break;
         case -6:
            type = -6;
            break;
         case -5:
            type = -5;
            break;
         case -4:
            type = -4;
            break;
         case -3:
            type = -3;
            break;
         case -2:
            type = -3;
            break;
         case 2:
            type = 2;
            break;
         case 3:
            type = 3;
            break;
         case 4:
            type = 4;
            break;
         case 5:
            type = 5;
            break;
         case 6:
            type = 7;
            break;
         case 8:
            type = 8;
            break;
         case 12:
            type = 12;
            break;
         case 16:
            type = -7;
            break;
         case 91:
            type = 91;
            break;
         case 92:
            type = 92;
            break;
         case 93:
            type = 93;
            break;
         case 2000:
            type = 12;
            break;
         case 2004:
            type = -3;
            break;
         case 66647:
            type = -11;
      }

      return type;
   }

   /**
    * 0, 1 and 2 map to themselves. 3 goes to 5, 4 to 3 and 5 to 4. Every other code gives 0.
    */
   protected int mapDataType(int dataType) {
      switch (dataType) {
         case 0:
            return 0;
         case 1:
            return 1;
         case 2:
            return 2;
         case 3:
            return 5;
         case 4:
            return 3;
         case 5:
            return 4;
         default:
            return 0;
      }
   }

   /**
    * The result of resolveFilter. value holds the LIKE operand as written, and likePattern holds
    * the escaped text or equality value usable as a plain match, or null.
    */
   class PatternFilter {
      public String value;
      public String likePattern;
   }
}
