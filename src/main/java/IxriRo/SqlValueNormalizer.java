/*
 * Rewrites literal values in a parsed SQL statement as the base modifier walks it, so that they
 * match what the connection expects. Select-list columns that carry a literal, and criteria that
 * pair a column with a literal, both funnel into convertValue, which looks up the column's
 * declared type. When a connection setting enables it, a numeric 0 or 1 tied to a column of type
 * code 16 becomes "false" or "true". Otherwise numeric text is parsed in Locale.US and rewritten
 * in the connection's locale when the two locales differ. The first check reads its metadata from
 * setColumnInfos; the second reads the connection's table map. Static helpers format numbers and
 * dates for a given locale.
 */
package IxriRo;

import cdata.sql.CLAUSE_TYPE;
import cdata.sql.ColumnInfo;
import cdata.sql.DbOptions;
import cdata.sql.SqlColumn;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlExpression;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;
import cdata.sql.SqlTable;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SqlValueNormalizer
  extends SqlModifier
{
  private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
  private final EngineConnectionContext connection;
  /**
   * Used only by the type-16 check. While it is null, that check sees an empty column list and
   * changes nothing.
   */
  private ColumnInfo[] columnInfos;
  
  public SqlValueNormalizer(EngineConnectionContext connection)
  {
    this.connection = connection;
  }
  
  public void setColumnInfos(ColumnInfo[] columnInfos)
  {
    this.columnInfos = columnInfos;
  }
  
  @Override
  protected SqlColumn modifyColumn(SqlColumn column)
    throws Exception
  {
    // Only select-list columns that carry a literal value expression are rewritten; every other
    // column goes through the base modifier.
    if ((this.clause == CLAUSE_TYPE.COLUMNS) && ((column instanceof SqlGeneralColumn)))
    {
      SqlGeneralColumn generalColumn = (SqlGeneralColumn)column;
      if (generalColumn.getValueExpr() != null) {
        return (SqlColumn)convertValue(generalColumn, null);
      }
    }
    return super.modifyColumn(column);
  }
  
  @Override
  protected SqlConditionNode modifyCondition(SqlConditionNode node)
    throws Exception
  {
    if ((node instanceof SqlCriteria))
    {
      SqlCriteria criteria = (SqlCriteria)node;
      SqlExpression left = criteria.getLeft();
      SqlExpression right = criteria.getRight();
      if (SqlParseHelpers.isValueExpression(left))
      {
        // A literal on the left is rebuilt with a type taken from its Java value: null becomes the
        // NULL value, a numeric value NUMBER, a Boolean BOOLEAN and anything else STRING.
        SqlValueExpression valueExpression = (SqlValueExpression)left;
        if (valueExpression != null)
        {
          SqlValue value = valueExpression.evaluate();
          Object originalValue = value.getOriginalValue();
          if (originalValue == null) {
            left = new SqlValueExpression(SqlValue.getNullValueInstance());
          } else if (StatementSupport.isNumeric(originalValue)) {
            left = new SqlValueExpression(SqlValueType.NUMBER, value.getValueAsString(null));
          } else if ((originalValue instanceof Boolean)) {
            left = new SqlValueExpression(SqlValueType.BOOLEAN, value.getValueAsString(null));
          } else {
            left = new SqlValueExpression(SqlValueType.STRING, value.getValueAsString(null));
          }
        }
      }
      // Whichever side is the column supplies the metadata for converting the literal on the other
      // side. Column-to-column and literal-to-literal comparisons are passed along unconverted.
      if (((left instanceof SqlGeneralColumn)) && ((right instanceof SqlValueExpression))) {
        right = convertValue((SqlGeneralColumn)left, (SqlValueExpression)right);
      } else if (((left instanceof SqlValueExpression)) && ((right instanceof SqlGeneralColumn))) {
        left = convertValue((SqlGeneralColumn)right, (SqlValueExpression)left);
      }
      // Reference comparison detects a rewrite. A rebuilt left literal always counts as a change,
      // so such criteria are returned here without passing through super.modifyCondition.
      if ((left != criteria.getLeft()) || (right != criteria.getRight())) {
        return new SqlCriteria(left, criteria.getOperator(), criteria.getCustomOp(), right);
      }
    }
    return super.modifyCondition(node);
  }
  
  private SqlExpression convertValue(SqlGeneralColumn column, SqlValueExpression expression)
    throws Exception
  {
    // A null expression means the call came from modifyColumn. The value is then the column's own
    // expression, and the result must be a column rather than an expression.
    boolean isCriteriaValue = true;
    if (expression == null)
    {
      if ((column.getValueExpr() instanceof SqlValueExpression)) {
        expression = (SqlValueExpression)column.getValueExpr();
      }
      isCriteriaValue = false;
    }
    // Parameters and NULL values skip normalization and fall through to return the input
    // unchanged.
    if ((expression != null) && (!expression.isParameter()))
    {
      SqlValue value = expression.evaluate();
      if ((value != null) && (value.getValueType() != SqlValueType.NULL))
      {
        Locale connectionLocale = this.connection.getCapabilities().getLocale();
        Locale usLocale = Locale.US;
        
        Object originalValue = value.getOriginalValue();
        String normalized = null;
        if ((originalValue instanceof String))
        {
          // The type-16 conversion runs first and only when the connection setting is on; the
          // setting defaults to off.
          if (this.connection.getBooleanSetting("AllowNormalizeBitAsBool", false)) {
            normalized = normalizeBit(column.getColumnName(), value.getValueType(), (String)originalValue);
          }
          // Number reformatting runs only when the first conversion produced nothing and the
          // connection locale is not Locale.US. The column's table is resolved through its alias
          // to fetch that table's column list.
          if ((normalized == null) && (isNumberType(value.getValueType())) && (!isSameLocale(connectionLocale, usLocale)))
          {
            String alias = column.getTable() == null ? null : column.getTable().getAlias();
            SqlTable table = this.currentStatement.getResolvedTable(alias);
            ColumnInfoList columns = this.connection.getTableMap(this.currentStatement).get(table.getName().toLowerCase());
            normalized = normalizeNumber(columns, column.getColumnName(), (String)originalValue, usLocale, connectionLocale);
          }
        }
        // normalized is non-null only when the original value was a String, so the cast holds. A
        // result equal to the original keeps the original expression or column.
        if ((normalized != null) && (!((String)originalValue).equals(normalized)))
        {
          // The replacement keeps the original value type but is tagged with the connection
          // locale.
          SqlValueExpression normalizedExpression = new SqlValueExpression(null, new SqlValue(value.getValueType(), normalized, connectionLocale));
          if (isCriteriaValue) {
            return normalizedExpression;
          }
          // The alias is kept when present, so the result column's name does not change.
          if (column.hasAlias())
          {
            SqlGeneralColumn aliasedColumn = new SqlGeneralColumn(column.getTable(), column.getColumnName(), column.getAlias(), normalizedExpression);
            
            return aliasedColumn;
          }
          SqlGeneralColumn newColumn = new SqlGeneralColumn(column.getTable(), column.getColumnName(), normalizedExpression);
          
          return newColumn;
        }
      }
    }
    if (isCriteriaValue) {
      return expression;
    }
    return column;
  }
  
  private boolean isSameLocale(Locale first, Locale second)
  {
    // Two null locales count as the same.
    if (first == null) {
      return second == null;
    }
    return first.equals(second);
  }
  
  private String normalizeNumber(ColumnInfoList columns, String columnName, String text, Locale sourceLocale, Locale targetLocale)
  {
    String result = text;
    // Empty text, or a missing or empty column list, returns the text unchanged.
    if (((result == null ? 0 : result.length()) <= 0) || (columns == null) || (columns.getCount() <= 0)) {
      return result;
    }
    // Type code 12 is the fallback for a column that is not listed. It matches neither branch
    // below, so the text is returned as is.
    int type = 12;
    if (columns.hasColumn(columnName, null)) {
      try
      {
        type = columns.getDataType(columnName);
      }
      catch (Exception e)
      {
        return result;
      }
    }
    if (type == 8) {
      try
      {
        DecimalFormat numberFormat = (DecimalFormat)DecimalFormat.getInstance(sourceLocale);
        numberFormat.setParseBigDecimal(true);
        // The whole text must be a number, so "12abc" is left as is. Formatting keeps every
        // fraction digit, so "1.23456" becomes "1,23456" in a German locale.
        ParsePosition position = new ParsePosition(0);
        Number number = numberFormat.parse(result, position);
        if ((number != null) && (position.getIndex() == result.length())) {
          result = formatNumberObject(number, targetLocale);
        }
      }
      catch (Exception e) {}
    } else if (type == 3) {
      try
      {
        DecimalFormat decimalFormat = (DecimalFormat)DecimalFormat.getInstance(sourceLocale);
        decimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
        decimalFormat.setParseBigDecimal(true);
        // Unlike the branch above, this parse accepts a leading number and ignores what follows,
        // so "12abc" becomes "12". Text with no leading number throws, and the catch leaves it
        // unchanged.
        result = formatNumberObject(decimalFormat.parse(result), targetLocale);
      }
      catch (Exception e) {}
    }
    return result;
  }
  
  private String normalizeBit(String columnName, SqlValueType valueType, String text)
  {
    // Only NUMBER literals qualify, and only when the column is listed in columnInfos with type
    // code 16.
    if (valueType != SqlValueType.NUMBER) {
      return null;
    }
    ColumnInfoList columns = null;
    if (this.columnInfos == null) {
      columns = new ColumnInfoList();
    } else {
      columns = new ColumnInfoList(this.columnInfos);
    }
    if (!columns.hasColumn(columnName, null)) {
      return null;
    }
    try
    {
      int type = columns.getDataType(columnName);
      if (type != 16) {
        return null;
      }
    }
    catch (Exception e)
    {
      return null;
    }
    int bit = -1;
    try
    {
      // "1" maps to "true" and "0" to "false". Any other value, or text that does not parse,
      // yields null, so convertValue goes on to the number check.
      bit = StringUtils.toInt(text, -1);
    }
    catch (Exception e)
    {
      return null;
    }
    if (bit == 0) {
      return "false";
    }
    if (bit == 1) {
      return "true";
    }
    return null;
  }
  
  private static boolean isNumberType(SqlValueType valueType)
  {
    if (valueType == SqlValueType.NUMBER) {
      return true;
    }
    return false;
  }
  
  public static String formatNumber(double number, Locale locale)
  {
    // Grouping is off and the default fraction limit applies, so in Locale.US 1234.5678 formats as
    // "1234.568".
    NumberFormat numberFormat = NumberFormat.getInstance(locale);
    numberFormat.setGroupingUsed(false);
    return numberFormat.format(number);
  }
  
  public static String formatNumberObject(Number number, Locale locale)
  {
    NumberFormat numberFormat = NumberFormat.getInstance(locale);
    numberFormat.setGroupingUsed(false);
    // Grouping is off and there is no fraction limit, so a BigDecimal 1234.56789 becomes
    // "1234,56789" in Locale.GERMANY.
    numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
    return numberFormat.format(number);
  }
  
  public static String formatDate(Date date, Locale locale)
  {
    // Uses the first preferred date format from the shared defaults, falling back to yyyy-MM-dd
    // HH:mm:ss when none is configured.
    String[] formats = ConfigHolder.defaults.getConfigAsStringArray(DbOptions.PreferredDateFormats);
    String pattern = (formats == null) || (formats.length <= 0) ? "yyyy-MM-dd HH:mm:ss" : formats[0];
    return new SimpleDateFormat(pattern, locale).format(date);
  }
  
  public static String formatTimestamp(Timestamp timestamp, Locale locale)
  {
    String[] formats = ConfigHolder.defaults.getConfigAsStringArray(DbOptions.PreferredDateFormats);
    String pattern = (formats == null) || (formats.length <= 0) ? "yyyy-MM-dd HH:mm:ss" : formats[0];
    // The pattern is chosen the same way as in formatDate. SimpleDateFormat works at millisecond
    // precision, so any nanoseconds beyond that are dropped.
    return new SimpleDateFormat(pattern, locale).format(timestamp);
  }
}
