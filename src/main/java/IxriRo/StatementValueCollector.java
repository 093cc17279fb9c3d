/*
 * Collects column values from a parsed INSERT, UPSERT, UPDATE, DELETE or GETDELETED statement and
 * its criteria into a Hashtable. Keys are column names, or internal or mapped names, and values
 * are strings or lists of strings. extractValues resets the per-call state and picks a statement
 * kind. collectStatementValues gathers the column list, checking update columns against table
 * metadata, and then the criteria, either loosely or as an AND-only chain of equalities.
 * collectColumnValue turns each value into text from the column's data type, and putValue stores
 * it under its final key.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.QueryParameter;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SqlColumn;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlDeleteStatement;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlUpdateStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.StatementType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class StatementValueCollector
{
  private JdbcConnection connection;
  
  /**
   * Replaced by a new table on every extractValues call; the table returned is this field.
   */
  private Hashtable values = new Hashtable();
  
  /**
   * Numbers the keys made under UseMappedInput; putValue increments it once per stored value.
   */
  private int mappedNameCounter;
  /**
   * This is filled on first use and reset by each extractValues call.
   */
  private Hashtable<String, ColumnInfoList> tableCache;
  private SqlParser parser;
  /**
   * When set, columns whose metadata has an empty info:value extra attribute are left out.
   */
  private boolean skipEmpty = false;
  
  public StatementValueCollector(JdbcConnection connection) {
    this.connection = connection;
  }
  
  public void setSkipEmpty(boolean skipEmpty) { this.skipEmpty = skipEmpty; }
  
  /**
   * Returns an empty table for command type 4 or a stored procedure. mappedNameCounter restarts at 1,
   * so mapped keys are numbered from mappedname1 on every call.
   */
  public Hashtable extractValues(SQLQuery query, QueryParameterCollection parameters) throws Exception {
    this.parser = query.getQuery();
    this.mappedNameCounter = 1;
    this.tableCache = null;
    
    this.values = new Hashtable();
    // statement kind: 1 insert/upsert, 2 update, 3 delete, 4 get deleted, 0 other
    int kind = 0;
    if ((query.getCommandType() != 4) && (!this.parser.IsStoredProcedure())) {
      // An unparsed statement is rejected unless its table supports unparsed queries and ParseSql
      // is off. True is given as the ParseSql default.
      if ((this.parser.getStatementType() == StatementType.UNPARSED) && 
        ((!TableSupport.supportsUnparsedQuery(this.connection, query)) || 
        (ConfigHolder.config.getConfigAsBoolean(DbOptions.ParseSql, true)))) {
        throw DriverExceptionFactory.create(ErrorSource.RSB, "Invalid statement for the command type specified.");
      }
      
      if (this.parser.getStatementType() == StatementType.UPDATE) {
        kind = 2;
      } else if ((this.parser.getStatementType() == StatementType.INSERT) || (this.parser.getStatementType() == StatementType.UPSERT)) {
        kind = 1;
      } else if (this.parser.getStatementType() == StatementType.DELETE) {
        kind = 3;
      } else if (this.parser.getStatementType() == StatementType.GETDELETED) {
        kind = 4;
      } 
      // Kind 4 is treated like kinds 1 and 3, since only kind 2 adds updatability checks. Kind 0
      // skips the column list but still collects criteria.
      if (this.parser.getStatement() != null) {
        collectStatementValues(this.values, this.parser.getStatement(), parameters, kind);
      }
    } 
    return this.values;
  }
  
  private void collectStatementValues(Hashtable values, SqlStatement statement, QueryParameterCollection parameters, int kind) throws Exception {
    boolean insertFromSelect = (statement instanceof SqlInsertStatement) && (((SqlInsertStatement)statement).getSelect() != null) ? true : false;
    boolean updateFromSelect = (statement instanceof SqlUpdateStatement) && (((SqlUpdateStatement)statement).getSelect() != null) ? true : false;
    boolean deleteFromSelect = (statement instanceof SqlDeleteStatement) && (((SqlDeleteStatement)statement).getSelect() != null) ? true : false;
    if ((insertFromSelect) || (updateFromSelect) || (deleteFromSelect)) {
      // nothing is collected for statements that take their rows from a SELECT
      return;
    }
    if ((statement.getColumns() != null) && 
      (kind != 0)) {
      ColumnInfoList tableMetadata = null;
      for (SqlColumn column : statement.getColumns()) {
        if (kind == 2)
        {

          // With FlexibleSchema off, the table metadata is fetched once, at the first column, and
          // every update column must exist and be writable.
          if (!ConfigHolder.config.getConfigAsBoolean(DbOptions.FlexibleSchema, false))
          {
            if (tableMetadata == null) {
              SqlTable table = statement.getTable();
              tableMetadata = this.connection.getTableMetadata(table.getCatalog(), table.getSchema(), table.getName(), false, true);
            }
            
            checkColumnUpdatable(this.connection, column, tableMetadata);
          } 
        }
        // Statement columns are stored with append on, so a column named twice becomes a list of
        // both values.
        if ((column instanceof SqlGeneralColumn)) {
          collectColumnValue(values, (SqlGeneralColumn)column, null, parameters, 
            true);
        }
      }
    }
    
    if (statement.getCriteria() != null) {
      // Loose evaluation accepts any comparison with a column on its left, inside OR branches and
      // negations. Otherwise only an AND chain of equalities counts.
      if (this.connection.getBooleanSetting("EnableLooseCriteriaEvaluation", false)) {
        collectExpressionValues(values, statement.getCriteria(), parameters);
      } else {
        collectEqualityValues(values, statement.getCriteria(), parameters);
      }
    }
  }
  

  private void collectExpressionValues(Hashtable values, SqlExpression expression, QueryParameterCollection parameters)
    throws Exception
  {
    // NOT is looked through, so NOT a = 1 still records a as 1.
    if ((expression instanceof SqlConditionNot)) {
      collectExpressionValues(values, ((SqlConditionNot)expression).getCondition(), parameters);
    }
    else if ((expression instanceof SqlCriteria))
    {
      if ((((SqlCriteria)expression).getLeft() instanceof SqlGeneralColumn)) {
        collectColumnValue(values, (SqlGeneralColumn)((SqlCriteria)expression).getLeft(), ((SqlCriteria)expression).getRight(), parameters, false);
      }
    }
    else if ((expression instanceof SqlCondition)) {
      collectExpressionValues(values, ((SqlCondition)expression).getLeft(), parameters);
      collectExpressionValues(values, ((SqlCondition)expression).getRight(), parameters);
    }
  }
  





  private boolean collectEqualityValues(Hashtable values, SqlExpression expression, QueryParameterCollection parameters)
    throws Exception
  {
    if ((expression instanceof SqlCriteria)) {
      SqlCriteria criteria = (SqlCriteria)expression;
      // Criteria with other operators are skipped without clearing anything.
      if ((criteria.getOperator() == ComparisonType.EQUAL) && ((criteria.getLeft() instanceof SqlGeneralColumn)))
      {
        collectColumnValue(values, (SqlGeneralColumn)((SqlCriteria)expression).getLeft(), ((SqlCriteria)expression).getRight(), parameters, false);
      }
    }
    else if ((expression instanceof SqlCondition)) {
      SqlCondition condition = (SqlCondition)expression;
      // Any non-AND link clears everything collected so far, including the statement's own column
      // values, and the false result stops the walk. For a = 1 OR b = 2 the result is empty.
      if (condition.getLogicOp() != SqlLogicalOperator.And) {
        values.clear();
        return false;
      }
      
      if (!collectEqualityValues(values, condition.getLeft(), parameters)) {
        return false;
      }
      if (!collectEqualityValues(values, condition.getRight(), parameters)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * The stored key is the column name, or its internalcolumnname attribute when UseInternalName is
   * on and that attribute is non-empty. A null valueExpression means the column's own value
   * expression is used.
   */
  private void collectColumnValue(Hashtable values, SqlGeneralColumn column, SqlExpression valueExpression, QueryParameterCollection parameters, boolean append)
    throws Exception
  {
    String tableName = this.parser.getStatement().getTableName().toLowerCase();
    
    String columnName = column.getColumnName();
    

    SqlExpression expression = valueExpression == null ? column.getValueExpr() : valueExpression;
    
    String key = columnName;
    
    // Internal names are looked up with any # suffix removed, so column a#2 uses the
    // internalcolumnname of a. A missing or empty attribute keeps the column name.
    if (ConfigHolder.config.getConfigAsBoolean(DbOptions.UseInternalName)) {
      ColumnInfoList tableMetadata = this.connection.getTableMetadata(null, null, tableName, false, true);
      
      String baseName = stripHashSuffix(columnName);
      if (tableMetadata.hasColumn(baseName, null)) {
        key = tableMetadata.getExtraInfoByName(baseName, "internalcolumnname");
      }
      if ((key == null) || (key.length() <= 0)) {
        key = columnName;
      }
    }
    
    LocaleTypeConverter outputConverter = this.connection.getValueConverter();
    LocaleTypeConverter inputConverter = this.connection.getTypeConverter();
    LocaleTypeConverter numberConverter = this.connection.getTypeMapper();
    
    // Qualified columns use their table's entry in the lowercased table map; unqualified ones use
    // the statement's table.
    ColumnInfoList columnTableMetadata = null;
    
    if (column.getTable() != null) {
      columnTableMetadata = getTableMap().get(column.getTable().getValidName().toLowerCase());
    }
    else
    {
      columnTableMetadata = getTableMap().get(tableName);
    }
    
    // Columns missing from the table map fall back to a ColumnInfo built with 12 and 2000.
    ColumnInfo columnInfo = new ColumnInfo(column.getColumnName(), 12, 2000);
    if ((columnTableMetadata != null) && (columnTableMetadata.hasColumn(column.getColumnName(), null))) {
      columnInfo = columnTableMetadata.getColumnInfo(column.getColumnName());
    }
    if ((this.skipEmpty) && 
      (TextUtil.isNullOrEmpty(columnInfo.getExtraInfo("info:value")))) {
      return;
    }
    
    if (SqlParseHelpers.isParameter(expression)) {
      QueryParameter parameter = 
        findParameter(parameters, ((SqlValueExpression)expression).getParameterName());
      // The duplicate check uses columnName, which matches a stored key only when internal names,
      // suffix stripping and mapping left it unchanged. A null parameter value stores nothing.
      if ((parameter != null) && (parameter.getOriginalValue() != null) && (!values.containsKey(columnName))) {
        String text; if ((parameter.getOriginalValue() instanceof String)) {
          // For type codes 3, 8, 6, 93 and 91, string parameters are parsed with the type
          // converter and formatted back with the value converter. Other strings are kept as
          // given.
          if ((3 == columnInfo.getDataType()) || (8 == columnInfo.getDataType()) || (6 == columnInfo.getDataType()) || (93 == columnInfo.getDataType()) || (91 == columnInfo.getDataType()))
          {

            Object parsed = inputConverter.convertToObject((String)parameter.getOriginalValue(), columnInfo.getDataType(), columnInfo.getScale());
            text = outputConverter.convertToString(parsed);
          } else {
            text = (String)parameter.getOriginalValue();
          }
        } else {
          text = outputConverter.convertToString(parameter.getOriginalValue());
        }
        if (text != null) {
          putValue(values, key, text, append);
        }
      }
    } else if ((expression instanceof SqlExpressionList)) {
      // Builds a parenthesized text list: literal items 'x' and 7 give ('x',7), with 7 passed
      // through the number converters first. A parameter item that is missing or null, or whose
      // column is already stored, adds empty unquoted text but keeps its comma slot.
      SqlExpressionList list = (SqlExpressionList)expression;
      StringBuilder listText = new StringBuilder();
      int itemIndex = 0;
      for (SqlExpression item : list.getExprList()) {
        if (itemIndex++ > 0) {
          listText.append(",");
        }
        SqlValueType itemType = SqlValueType.UNKNOWN;
        String itemText = "";
        if (SqlParseHelpers.isParameter(item)) {
          QueryParameter itemParameter = findParameter(parameters, ((SqlValueExpression)item).getParameterName());
          if ((itemParameter != null) && (itemParameter.getOriginalValue() != null) && (!values.containsKey(columnName))) {
            // A parameter item's quoting follows the column's type, not the parameter's value.
            itemType = TableSupport.toValueType(columnInfo.getDataType());
            
            if ((itemParameter.getOriginalValue() instanceof String)) {
              if ((3 == columnInfo.getDataType()) || (8 == columnInfo.getDataType()) || (6 == columnInfo.getDataType()) || (93 == columnInfo.getDataType()) || (91 == columnInfo.getDataType()))
              {

                Object parsed = inputConverter.convertToObject((String)itemParameter.getOriginalValue(), columnInfo.getDataType(), columnInfo.getScale());
               itemText = outputConverter.convertToString(parsed);

              }
              else
              {
                itemText = (String)itemParameter.getOriginalValue();
              }
            } else {
              itemText = outputConverter.convertToString(itemParameter.getOriginalValue());
            }
          }
        } else {
          SqlValue itemValue = item.evaluate();
          itemType = itemValue.getValueType();
          String literal = itemValue.getValueAsString("");
          
          if (SqlValueType.NUMBER == itemType) {
            itemText = outputConverter.convertToString(numberConverter.convertToObject(literal, columnInfo.getDataType(), columnInfo.getScale()));
          }
          else {
            itemText = literal;
          }
        }
        if ((itemType == SqlValueType.STRING) || (itemType == SqlValueType.DATETIME)) {
          listText.append("'").append(itemText).append("'");
        }
        else
        {
          listText.append(itemText);
        }
      }
      putValue(values, key, "(" + listText.toString() + ")", append);
    }
    else if ((expression instanceof SqlValueExpression))
    {
      // NULL literals store nothing.
      SqlValue value = expression == null ? null : expression.evaluate();
      if ((value != null) && (value.getValueType() != SqlValueType.NULL))
      {
        String text;
        if ((3 == columnInfo.getDataType()) || (8 == columnInfo.getDataType()) || (6 == columnInfo.getDataType()))
        {

          // Numeric literals go through the number mapper and other literals through the type
          // converter before the value converter formats them.
          if (value.getValueType() == SqlValueType.NUMBER) {
            text = outputConverter.convertToString(numberConverter.convertToObject(value.getValueAsString(null), columnInfo.getDataType(), columnInfo.getScale()));
          }
          else {
            text = outputConverter.convertToString(inputConverter.convertToObject(value.getValueAsString(null), columnInfo.getDataType(), columnInfo.getScale()));
          }
        }
        else if ((93 == columnInfo.getDataType()) || (91 == columnInfo.getDataType()))
        {
          String dateText = value.getValueAsString(null);
          Object dateValue;
          try {
            dateValue = inputConverter.convertToObject(dateText, columnInfo.getDataType(), columnInfo.getScale());
          } catch (CodedException parseError) {
            if (this.connection.getBooleanOption(DbOptions.SupportsDateLiterals, false)) {
              dateValue = dateText;
            } else {
              throw parseError;
            }
          }
          text = outputConverter.convertToString(dateValue);
        } else {
          text = value.getValueAsString(null);
        }
        if (text != null) {
          putValue(values, key, text, append);
        }
      }
    }
  }
  
  private Hashtable<String, ColumnInfoList> getTableMap() {
    if (this.tableCache == null) {
      this.tableCache = new Hashtable();
      // Errors from getTableMap are swallowed, leaving the empty map, so every column then uses
      // the fallback ColumnInfo.
      if (this.parser.getStatement() != null) {
        try {
          this.tableCache = this.connection.getTableMap(this.parser.getStatement());
        }
        catch (Exception ignored) {}
      }
    }
    
    return this.tableCache;
  }
  


  /**
   * Throws when the column is missing from the metadata, or when it is read-only and
   * allowreadonlycolumnsinupdate is off.
   */
  private static void checkColumnUpdatable(JdbcConnection connection, SqlColumn column, ColumnInfoList tableMetadata)
    throws Exception
  {
    if (!tableMetadata.hasColumn(column.getColumnName(), null)) {
      throw 
      


        DriverExceptionFactory.create(ErrorSource.RSB, "The column [{0}] does not exist", new Object[] { column
        .getColumnName() });
    }
    

    if (!connection.getBooleanSetting("allowreadonlycolumnsinupdate", false)) {
      boolean readOnly = tableMetadata.isReadonly(column.getColumnName());
      if (readOnly) {
        throw DriverExceptionFactory.create(ErrorSource.RSB, "Column [{0}] could not be updated. This column is read-only.", new Object[] { column
          .getColumnName() });
      }
    }
  }
  
  private static QueryParameter findParameter(QueryParameterCollection parameters, String name) {
    return TableSupport.findParameter(parameters, name);
  }
  
  /**
   * Keeps the text before the first #, so "amount#2" becomes "amount". "#tag", whose prefix is
   * empty, becomes "_tag" instead.
   */
  private static String stripHashSuffix(String name) {
    if (name.contains("#")) {
      String prefix = name.substring(0, name.indexOf('#'));
      if (TextUtil.isNullOrEmpty(prefix)) {
        prefix = TextUtil.replace(name, "#", "_");
      }
      return prefix;
    }
    return name;
  }
  
  /**
   * With UseMappedInput each value gets a fresh key mappednameN plus a map:mappednameN entry
   * naming the real column, so mapped values are never merged within a call. The first value for
   * price stores map:mappedname1 = price and mappedname1 = the value.
   */
  private void putValue(Hashtable values, String name, String value, boolean append) {
    String key = name;
    if (!ConfigHolder.config.getConfigAsBoolean(DbOptions.FlexibleSchema)) {
      key = stripHashSuffix(key);
    }
    if (ConfigHolder.config.getConfigAsBoolean(DbOptions.UseMappedInput)) {
      values.put("map:mappedname" + this.mappedNameCounter, key);
      key = "mappedname" + this.mappedNameCounter++;
    }
    
    // With append on, a second value turns the stored string into an ArrayList of both, and later
    // values are added to that list. Without append the new value replaces the old one.
    if ((values.containsKey(key)) && (append)) {
      Object entry = values.get(key);
      if ((entry instanceof List)) {
        ((List)entry).add(value);
      }
      else {
        String first = (String)entry;
        values.remove(key);
        entry = new ArrayList();
        ((List)entry).add(first);
        ((List)entry).add(value);
        values.put(key, entry);
      }
    } else {
      values.put(key, value);
    }
  }
}
