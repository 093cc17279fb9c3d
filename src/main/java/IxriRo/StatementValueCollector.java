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

/**
 * Gathers column/value pairs from an INSERT, UPSERT, UPDATE or DELETE into a Hashtable keyed by
 * column name. Values are strings. A key set more than once from the column list becomes a List of
 * those strings, in order.
 */
public class StatementValueCollector
{
  private JdbcConnection metadata;
  
  /**
   * Each extractValues call replaces this with a new table, so a table returned earlier is not
   * touched by later calls.
   */
  private Hashtable values = new Hashtable();
  
  private int paramCounter;
  /**
   * This is filled on first use and reset by each extractValues call.
   */
  private Hashtable<String, ColumnInfoList> tableCache;
  private SqlParser parser;
  /**
   * When true, columns whose metadata has no "info:value" extra info add nothing.
   */
  private boolean skipEmpty = false;
  
  public StatementValueCollector(JdbcConnection paramJdbcConnection) {
    this.metadata = paramJdbcConnection;
  }
  
  public void setSkipEmpty(boolean paramBoolean) { this.skipEmpty = paramBoolean; }
  
  /**
   * Returns an empty table for command type 4 or a stored procedure. paramCounter restarts at 1,
   * so mapped keys are numbered from mappedname1 on every call.
   */
  public Hashtable extractValues(SQLQuery paramSQLQuery, QueryParameterCollection paramQueryParameterCollection) throws Exception {
    this.parser = paramSQLQuery.getQuery();
    this.paramCounter = 1;
    this.tableCache = null;
    
    this.values = new Hashtable();
    // statement kind: 1 insert/upsert, 2 update, 3 delete, 4 get deleted, 0 other
    int i = 0;
    if ((paramSQLQuery.getCommandType() != 4) && (!this.parser.IsStoredProcedure())) {
      // An unparsed statement is accepted only when supportsUnparsedQuery is true and ParseSql,
      // which defaults to true, is off.
      if ((this.parser.getStatementType() == StatementType.UNPARSED) && 
        ((!TableSupport.supportsUnparsedQuery(this.metadata, paramSQLQuery)) || 
        (ConfigHolder.config.getConfigAsBoolean(DbOptions.ParseSql, true)))) {
        throw DriverExceptionFactory.create(ErrorSource.RSB, "Invalid statement for the command type specified.");
      }
      
      // Other statement types keep kind 0. That skips column values, but criteria are still read.
      if (this.parser.getStatementType() == StatementType.UPDATE) {
        i = 2;
      } else if ((this.parser.getStatementType() == StatementType.INSERT) || (this.parser.getStatementType() == StatementType.UPSERT)) {
        i = 1;
      } else if (this.parser.getStatementType() == StatementType.DELETE) {
        i = 3;
      } else if (this.parser.getStatementType() == StatementType.GETDELETED) {
        i = 4;
      } 
      if (this.parser.getStatement() != null) {
        collectStatementValues(this.values, this.parser.getStatement(), paramQueryParameterCollection, i);
      }
    } 
    return this.values;
  }
  
  /**
   * Values from the column list are collected with append set, so repeats accumulate. Criteria
   * values are collected without it, so a later one replaces an earlier one.
   */
  private void collectStatementValues(Hashtable paramHashtable, SqlStatement paramSqlStatement, QueryParameterCollection paramQueryParameterCollection, int paramInt) throws Exception {
    boolean bool1 = (paramSqlStatement instanceof SqlInsertStatement) && (((SqlInsertStatement)paramSqlStatement).getSelect() != null) ? true : false;
    boolean bool2 = (paramSqlStatement instanceof SqlUpdateStatement) && (((SqlUpdateStatement)paramSqlStatement).getSelect() != null) ? true : false;
    boolean bool3 = (paramSqlStatement instanceof SqlDeleteStatement) && (((SqlDeleteStatement)paramSqlStatement).getSelect() != null) ? true : false;
    if ((bool1) || (bool2) || (bool3)) {
      // nothing is collected for statements that take their rows from a SELECT
      return;
    }
    if ((paramSqlStatement.getColumns() != null) && 
      (paramInt != 0)) {
      Object localObject = null;
      for (SqlColumn localSqlColumn : paramSqlStatement.getColumns()) {
        // For updates, each target column must exist and be writable unless FlexibleSchema is on.
        // Table metadata is fetched once, on the first column.
        if (paramInt == 2)
        {

          if (!ConfigHolder.config.getConfigAsBoolean(DbOptions.FlexibleSchema, false))
          {
            if (localObject == null) {
              SqlTable localSqlTable = paramSqlStatement.getTable();
              localObject = this.metadata.getTableMetadata(localSqlTable.getCatalog(), localSqlTable.getSchema(), localSqlTable.getName(), false, true);
            }
            
            checkColumnUpdatable(this.metadata, localSqlColumn, (ColumnInfoList)localObject);
          } 
        }
        // Only SqlGeneralColumn entries give values. Other column kinds are skipped without error.
        if ((localSqlColumn instanceof SqlGeneralColumn)) {
          collectColumnValue(paramHashtable, (SqlGeneralColumn)localSqlColumn, null, paramQueryParameterCollection, 
            true);
        }
      }
    }
    
    if (paramSqlStatement.getCriteria() != null) {
      // Loose mode reads every column comparison under AND, OR and NOT, whatever the operator.
      // Strict mode reads only '=' comparisons joined by AND.
      if (this.metadata.getBooleanSetting("EnableLooseCriteriaEvaluation", false)) {
        collectExpressionValues(paramHashtable, paramSqlStatement.getCriteria(), paramQueryParameterCollection);
      } else {
        collectEqualityValues(paramHashtable, paramSqlStatement.getCriteria(), paramQueryParameterCollection);
      }
    }
  }
  

  /**
   * The operator is ignored. For example, "a = 1 OR NOT b > 2" yields values for both a and b.
   */
  private void collectExpressionValues(Hashtable paramHashtable, SqlExpression paramSqlExpression, QueryParameterCollection paramQueryParameterCollection)
    throws Exception
  {
    if ((paramSqlExpression instanceof SqlConditionNot)) {
      collectExpressionValues(paramHashtable, ((SqlConditionNot)paramSqlExpression).getCondition(), paramQueryParameterCollection);
    }
    else if ((paramSqlExpression instanceof SqlCriteria))
    {
      if ((((SqlCriteria)paramSqlExpression).getLeft() instanceof SqlGeneralColumn)) {
        collectColumnValue(paramHashtable, (SqlGeneralColumn)((SqlCriteria)paramSqlExpression).getLeft(), ((SqlCriteria)paramSqlExpression).getRight(), paramQueryParameterCollection, false);
      }
    }
    else if ((paramSqlExpression instanceof SqlCondition)) {
      collectExpressionValues(paramHashtable, ((SqlCondition)paramSqlExpression).getLeft(), paramQueryParameterCollection);
      collectExpressionValues(paramHashtable, ((SqlCondition)paramSqlExpression).getRight(), paramQueryParameterCollection);
    }
  }
  





  /**
   * The first non-AND connective empties the whole table and returns false, which stops the walk.
   * Values already taken from the column list are lost too. For example, "a = 1 AND (b = 2 OR c =
   * 3)" leaves the table empty.
   */
  private boolean collectEqualityValues(Hashtable paramHashtable, SqlExpression paramSqlExpression, QueryParameterCollection paramQueryParameterCollection)
    throws Exception
  {
    if ((paramSqlExpression instanceof SqlCriteria)) {
      SqlCriteria localSqlCriteria = (SqlCriteria)paramSqlExpression;
      // Non-equality comparisons add nothing but do not stop the walk.
      if ((localSqlCriteria.getOperator() == ComparisonType.EQUAL) && ((localSqlCriteria.getLeft() instanceof SqlGeneralColumn)))
      {
        collectColumnValue(paramHashtable, (SqlGeneralColumn)((SqlCriteria)paramSqlExpression).getLeft(), ((SqlCriteria)paramSqlExpression).getRight(), paramQueryParameterCollection, false);
      }
    }
    else if ((paramSqlExpression instanceof SqlCondition)) {
      SqlCondition localSqlCondition = (SqlCondition)paramSqlExpression;
      if (localSqlCondition.getLogicOp() != SqlLogicalOperator.And) {
        paramHashtable.clear();
        return false;
      }
      
      if (!collectEqualityValues(paramHashtable, localSqlCondition.getLeft(), paramQueryParameterCollection)) {
        return false;
      }
      if (!collectEqualityValues(paramHashtable, localSqlCondition.getRight(), paramQueryParameterCollection)) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * The stored key is the column name, or its internalcolumnname attribute when UseInternalName is
   * on and that attribute is non-empty. A null paramSqlExpression means the column's own value
   * expression is used.
   */
  private void collectColumnValue(Hashtable paramHashtable, SqlGeneralColumn paramSqlGeneralColumn, SqlExpression paramSqlExpression, QueryParameterCollection paramQueryParameterCollection, boolean paramBoolean)
    throws Exception
  {
    String str1 = this.parser.getStatement().getTableName().toLowerCase();
    
    String str2 = paramSqlGeneralColumn.getColumnName();
    

    SqlExpression localSqlExpression = paramSqlExpression == null ? paramSqlGeneralColumn.getValueExpr() : paramSqlExpression;
    
    String str3 = str2;
    
    if (ConfigHolder.config.getConfigAsBoolean(DbOptions.UseInternalName)) {
      ColumnInfoList localTableMetadata1 = this.metadata.getTableMetadata(null, null, str1, false, true);
      
      // The internal name is looked up with the name cut at '#'. The fallback key keeps the full
      // name.
      String str4 = stripHashSuffix(str2);
      if (localTableMetadata1.hasColumn(str4, null)) {
        str3 = localTableMetadata1.getExtraInfoByName(str4, "internalcolumnname");
      }
      if ((str3 == null) || (str3.length() <= 0)) {
        str3 = str2;
      }
    }
    
    Object localObject1 = this.metadata.getValueConverter();
    LocaleTypeConverter localContext1 = this.metadata.getTypeConverter();
    LocaleTypeConverter localContext2 = this.metadata.getTypeMapper();
    
    ColumnInfoList localTableMetadata = null;
    Object localObject = null;
    
    if (paramSqlGeneralColumn.getTable() != null) {
      localTableMetadata = getTableMap().get(paramSqlGeneralColumn.getTable().getValidName().toLowerCase());
    }
    else
    {
      localTableMetadata = getTableMap().get(str1);
    }
    
    // A column unknown to the metadata gets a default ColumnInfo (type code 12, size 2000). It
    // then takes the plain text paths below.
    ColumnInfo localColumnInfo = new ColumnInfo(paramSqlGeneralColumn.getColumnName(), 12, 2000);
    if ((localTableMetadata != null) && (localTableMetadata.hasColumn(paramSqlGeneralColumn.getColumnName(), null))) {
      localColumnInfo = localTableMetadata.getColumnInfo(paramSqlGeneralColumn.getColumnName());
    }
    // This check runs before any value is read.
    if ((this.skipEmpty) && 
      (TextUtil.isNullOrEmpty(localColumnInfo.getExtraInfo("info:value")))) {
      return;
    }
    
    if (SqlParseHelpers.isParameter(localSqlExpression)) {
      QueryParameter localQueryParameter = 
        findParameter(paramQueryParameterCollection, ((SqlValueExpression)localSqlExpression).getParameterName());
      if ((localQueryParameter != null) && (localQueryParameter.getOriginalValue() != null) && (!paramHashtable.containsKey(str2))) {
        // String parameters for the listed type codes are parsed by the input converter and
        // reformatted by the output converter. Other strings are passed through as they are.
        // Non-string values go straight to the output converter.
        String str5; if ((localQueryParameter.getOriginalValue() instanceof String)) {
          if ((3 == localColumnInfo.getDataType()) || (8 == localColumnInfo.getDataType()) || (6 == localColumnInfo.getDataType()) || (93 == localColumnInfo.getDataType()) || (91 == localColumnInfo.getDataType()))
          {

            Object localObject2 = localContext1.convertToObject((String)localQueryParameter.getOriginalValue(), localColumnInfo.getDataType(), localColumnInfo.getScale());
            str5 = ((LocaleTypeConverter)localObject1).convertToString(localObject2);
          } else {
            str5 = (String)localQueryParameter.getOriginalValue();
          }
        } else {
          str5 = ((LocaleTypeConverter)localObject1).convertToString(localQueryParameter.getOriginalValue());
        }
        if (str5 != null) {
          putValue(paramHashtable, str3, str5, paramBoolean);
        }
      }
    } else if ((localSqlExpression instanceof SqlExpressionList)) {
      // A list becomes one string such as (1,'x'), with STRING and DATETIME items in single
      // quotes. An item whose parameter is missing or null leaves an empty slot, as in (1,).
      SqlExpressionList localSqlExpressionList = (SqlExpressionList)localSqlExpression;
      localObject = new StringBuilder();
      int itemIndex = 0;
      for (SqlExpression localSqlExpression1 : localSqlExpressionList.getExprList()) {
        if (itemIndex++ > 0) {
          ((StringBuilder)localObject).append(",");
        }
        SqlValueType localSqlValueType = SqlValueType.UNKNOWN;
        String str6 = "";
        if (SqlParseHelpers.isParameter(localSqlExpression1)) {
          QueryParameter localQueryParameter2 = findParameter(paramQueryParameterCollection, ((SqlValueExpression)localSqlExpression1).getParameterName());
          if ((localQueryParameter2 != null) && (localQueryParameter2.getOriginalValue() != null) && (!paramHashtable.containsKey(str2))) {
            // Quoting follows the column's data type, not the parameter's runtime type.
            localSqlValueType = TableSupport.toValueType(localColumnInfo.getDataType());
            
            if ((localQueryParameter2.getOriginalValue() instanceof String)) {
              if ((3 == localColumnInfo.getDataType()) || (8 == localColumnInfo.getDataType()) || (6 == localColumnInfo.getDataType()) || (93 == localColumnInfo.getDataType()) || (91 == localColumnInfo.getDataType()))
              {

                Object localObject3 = localContext1.convertToObject((String)localQueryParameter2.getOriginalValue(), localColumnInfo.getDataType(), localColumnInfo.getScale());
               str6 = ((LocaleTypeConverter)localObject1).convertToString(localObject3);

              }
              else
              {
                str6 = (String)localQueryParameter2.getOriginalValue();
              }
            } else {
              str6 = ((LocaleTypeConverter)localObject1).convertToString(localQueryParameter2.getOriginalValue());
            }
          }
        } else {
          // Numeric literals are normalised by the number converter. Other literals are kept as
          // text.
          SqlValue localSqlValue = localSqlExpression1.evaluate();
          localSqlValueType = localSqlValue.getValueType();
          String str7 = localSqlValue.getValueAsString("");
          
          if (SqlValueType.NUMBER == localSqlValueType) {
            str6 = ((LocaleTypeConverter)localObject1).convertToString(localContext2.convertToObject(str7, localColumnInfo.getDataType(), localColumnInfo.getScale()));
          }
          else {
            str6 = str7;
          }
        }
        if ((localSqlValueType == SqlValueType.STRING) || (localSqlValueType == SqlValueType.DATETIME)) {
          ((StringBuilder)localObject).append("'").append(str6).append("'");
        }
        else
        {
          ((StringBuilder)localObject).append(str6);
        }
      }
      putValue(paramHashtable, str3, "(" + ((StringBuilder)localObject).toString() + ")", paramBoolean);
    }
    else if ((localSqlExpression instanceof SqlValueExpression))
    {
      localObject = localSqlExpression == null ? null : localSqlExpression.evaluate();
      // A SQL NULL literal adds nothing.
      if ((localObject != null) && (((SqlValue)localObject).getValueType() != SqlValueType.NULL))
      {
        String str8;
        if ((3 == localColumnInfo.getDataType()) || (8 == localColumnInfo.getDataType()) || (6 == localColumnInfo.getDataType()))
        {

          if (((SqlValue)localObject).getValueType() == SqlValueType.NUMBER) {
            str8 = ((LocaleTypeConverter)localObject1).convertToString(localContext2.convertToObject(((SqlValue)localObject).getValueAsString(null), localColumnInfo.getDataType(), localColumnInfo.getScale()));
          }
          else {
            str8 = ((LocaleTypeConverter)localObject1).convertToString(localContext1.convertToObject(((SqlValue)localObject).getValueAsString(null), localColumnInfo.getDataType(), localColumnInfo.getScale()));
          }
        }
        else if ((93 == localColumnInfo.getDataType()) || (91 == localColumnInfo.getDataType()))
        {
          // When a date or time literal fails to parse, it is kept as raw text if
          // SupportsDateLiterals is set. Otherwise the CodedException propagates.
          String str4 = ((SqlValue)localObject).getValueAsString(null);
          Object localObject4;
          try {
            localObject4 = localContext1.convertToObject(str4, localColumnInfo.getDataType(), localColumnInfo.getScale());
          } catch (CodedException localCodedException) {
            if (this.metadata.getBooleanOption(DbOptions.SupportsDateLiterals, false)) {
              localObject4 = str4;
            } else {
              throw localCodedException;
            }
          }
          str8 = ((LocaleTypeConverter)localObject1).convertToString(localObject4);
        } else {
          str8 = ((SqlValue)localObject).getValueAsString(null);
        }
        if (str8 != null) {
          putValue(paramHashtable, str3, str8, paramBoolean);
        }
      }
    }
  }
  
  /**
   * If getTableMap throws, an empty map is kept, so columns fall back to the default string
   * ColumnInfo instead of failing.
   */
  private Hashtable<String, ColumnInfoList> getTableMap() {
    if (this.tableCache == null) {
      this.tableCache = new Hashtable();
      if (this.parser.getStatement() != null) {
        try {
          this.tableCache = this.metadata.getTableMap(this.parser.getStatement());
        }
        catch (Exception localException) {}
      }
    }
    
    return this.tableCache;
  }
  


  /**
   * Throws for a column missing from the table. Read-only columns are rejected unless the
   * connection property allowreadonlycolumnsinupdate is true.
   */
  private static void checkColumnUpdatable(JdbcConnection paramJdbcConnection, SqlColumn paramSqlColumn, ColumnInfoList paramTableMetadata)
    throws Exception
  {
    if (!paramTableMetadata.hasColumn(paramSqlColumn.getColumnName(), null)) {
      throw 
      


        DriverExceptionFactory.create(ErrorSource.RSB, "The column [{0}] does not exist", new Object[] { paramSqlColumn
        .getColumnName() });
    }
    

    if (!paramJdbcConnection.getBooleanSetting("allowreadonlycolumnsinupdate", false)) {
      boolean bool = paramTableMetadata.isReadonly(paramSqlColumn.getColumnName());
      if (bool) {
        throw DriverExceptionFactory.create(ErrorSource.RSB, "Column [{0}] could not be updated. This column is read-only.", new Object[] { paramSqlColumn
          .getColumnName() });
      }
    }
  }
  
  private static QueryParameter findParameter(QueryParameterCollection paramQueryParameterCollection, String paramString) {
    QueryParameter localQueryParameter = TableSupport.findParameter(paramQueryParameterCollection, paramString);
    return localQueryParameter;
  }
  
  /**
   * Cuts a name at its first '#', so "name#1" becomes "name". If nothing precedes the '#', every
   * '#' becomes '_' instead, so "#a#b" becomes "_a_b".
   */
  private static String stripHashSuffix(String paramString) {
    if (paramString.contains("#")) {
      String str = paramString.substring(0, paramString.indexOf('#'));
      if (TextUtil.isNullOrEmpty(str)) {
        str = TextUtil.replace(paramString, "#", "_");
      }
      return str;
    }
    return paramString;
  }
  
  private void putValue(Hashtable paramHashtable, String paramString1, String paramString2, boolean paramBoolean) {
    String str = paramString1;
    // The '#' suffix is kept only under FlexibleSchema.
    if (!ConfigHolder.config.getConfigAsBoolean(DbOptions.FlexibleSchema)) {
      str = stripHashSuffix(str);
    }
    // Each put gets a new mappednameN key, and "map:mappednameN" records the real name. Because N
    // rises on every put, mapped keys never repeat and never accumulate into lists.
    if (ConfigHolder.config.getConfigAsBoolean(DbOptions.UseMappedInput)) {
      paramHashtable.put("map:mappedname" + this.paramCounter, str);
      str = "mappedname" + this.paramCounter++;
    }
    
    // With append set, a second value turns the string into a List [first, second], and further
    // values are added to it. Without append, the later value replaces the earlier one.
    if ((paramHashtable.containsKey(str)) && (paramBoolean)) {
      Object localObject = paramHashtable.get(str);
      if ((localObject instanceof List)) {
        ((List)localObject).add(paramString2);
      }
      else {
        String str1 = (String)localObject;
        paramHashtable.remove(str);
        localObject = new ArrayList();
        ((List)localObject).add(str1);
        ((List)localObject).add(paramString2);
        paramHashtable.put(str, localObject);
      }
    } else {
      paramHashtable.put(str, paramString2);
    }
  }
}
