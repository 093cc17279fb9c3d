package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.SpParameterInfo;

/**
 * A record list of stored-procedure parameters. Each getter comes in an index form and a name
 * form, and both forms read from the SpParameterInfo that getParameter returns.
 */
public class ProcedureParameterList
  extends InfoList<SpParameterInfo>
{
  public static final int SORT_BY_NAME = 1;
  public static final int SORT_BY_PROCEDURE = 2;
  
  /**
   * Defaults to SORT_BY_NAME. Only SORT_BY_PROCEDURE (2) changes the order; every other value
   * sorts by parameter name.
   */
  private int sortMode = 1;
  
  public ProcedureParameterList()
  {
    super(new SpParameterInfo[0]);
  }
  
  public ProcedureParameterList(SpParameterInfo[] parameters)
  {
    super(parameters);
  }
  
  public SpParameterInfo getParameter(int index)
    throws CodedException
  {
    return (SpParameterInfo)getItemAt(index);
  }
  
  public SpParameterInfo getParameter(String name)
    throws CodedException
  {
    return (SpParameterInfo)getItemByName(name);
  }
  
  public String getId(int index)
    throws CodedException
  {
    return getParameter(index).getId();
  }
  
  public String getId(String name)
    throws CodedException
  {
    return getParameter(name).getId();
  }
  
  public String getCatalog(int index)
    throws CodedException
  {
    return getParameter(index).getCatalogName();
  }
  
  public String getCatalog(String name)
    throws CodedException
  {
    return getParameter(name).getCatalogName();
  }
  
  public String getSchema(int index)
    throws CodedException
  {
    return getParameter(index).getSchemaName();
  }
  
  public String getSchema(String name)
    throws CodedException
  {
    return getParameter(name).getSchemaName();
  }
  
  public String getProcedure(int index)
    throws CodedException
  {
    return getParameter(index).getProcedureName();
  }
  
  public String getProcedure(String name)
    throws CodedException
  {
    return getParameter(name).getProcedureName();
  }
  
  public String getParameterName(int index)
    throws CodedException
  {
    return getParameter(index).getParameterName();
  }
  
  public String getParameterName(String name)
    throws CodedException
  {
    return getParameter(name).getParameterName();
  }
  
  public int getDataType(int index)
    throws CodedException
  {
    return getParameter(index).getDataType();
  }
  
  public int getDataType(String name)
    throws CodedException
  {
    return getParameter(name).getDataType();
  }
  
  public String getDataTypeName(int index)
    throws CodedException
  {
    return getParameter(index).getDataTypeName();
  }
  
  public String getDataTypeName(String name)
    throws CodedException
  {
    return getParameter(name).getDataTypeName();
  }
  
  public int getColumnSize(int index)
    throws CodedException
  {
    return getParameter(index).getColumnSize();
  }
  
  public int getColumnSize(String name)
    throws CodedException
  {
    return getParameter(name).getColumnSize();
  }
  
  public String getDescription(int index)
    throws CodedException
  {
    return getParameter(index).getDescription();
  }
  
  public String getDescription(String name)
    throws CodedException
  {
    return getParameter(name).getDescription();
  }
  
  public boolean isNullable(int index)
    throws CodedException
  {
    return getParameter(index).getIsNullable();
  }
  
  public boolean isNullable(String name)
    throws CodedException
  {
    return getParameter(name).getIsNullable();
  }
  
  public int getParamType(int index)
    throws CodedException
  {
    return getParameter(index).getParamType();
  }
  
  public int getParamType(String name)
    throws CodedException
  {
    return getParameter(name).getParamType();
  }
  
  public int getOrdinal(int index)
    throws CodedException
  {
    return getParameter(index).getOrdinal();
  }
  
  public int getOrdinal(String name)
    throws CodedException
  {
    return getParameter(name).getOrdinal();
  }
  
  public int getScale(int index)
    throws CodedException
  {
    return getParameter(index).getScale();
  }
  
  public int getScale(String name)
    throws CodedException
  {
    return getParameter(name).getScale();
  }
  
  public boolean isSensitive(int index)
    throws CodedException
  {
    return getParameter(index).getIsSensitive();
  }
  
  public boolean isSensitive(String name)
    throws CodedException
  {
    return getParameter(name).getIsSensitive();
  }
  
  @Override
  public String getExtraInfoAt(int index, String infoName)
    throws CodedException
  {
    return getParameter(index).getExtraInfo(infoName);
  }
  
  @Override
  public String getExtraInfoByName(String name, String infoName)
    throws CodedException
  {
    return getParameter(name).getExtraInfo(infoName);
  }
  
  @Override
  public String[] listExtraInfoNamesAt(int index, String infoName)
    throws CodedException
  {
    return getParameter(index).listExtraInfoNames();
  }
  
  @Override
  public String[] listExtraInfoNamesByName(String name)
    throws CodedException
  {
    return getParameter(name).listExtraInfoNames();
  }
  
  /**
   * Maps a result column name to a parameter field. Any column name not listed here falls back to
   * the procedure name. "Direction" gives the numeric parameter type as decimal text, for example
   * "1".
   */
  protected String getValueByColumn(SpParameterInfo info, String columnName)
  {
    if (StringUtils.areEqual("CatalogName", columnName)) {
      return info.getCatalogName();
    }
    if (StringUtils.areEqual("SchemaName", columnName)) {
      return info.getSchemaName();
    }
    if (StringUtils.areEqual("ProcedureName", columnName)) {
      return info.getProcedureName();
    }
    if (StringUtils.areEqual("ColumnName", columnName)) {
      return info.getParameterName();
    }
    if (StringUtils.areEqual("Direction", columnName) || StringUtils.areEqual("ColumnType", columnName)) {
      return info.getParamType() + "";
    }
    return info.getProcedureName();
  }
  
  /**
   * Searches parameters of every procedure and returns the first case-insensitive match, or -1.
   */
  public int indexOfName(String parameterName)
  {
    return indexOf(null, parameterName);
  }
  
  /**
   * Both names are compared without regard to case. A null parameter name never matches. Any
   * exception during the scan is swallowed and gives -1, the same result as "not found".
   */
  public int indexOf(String procedureName, String parameterName)
  {
    try
    {
      for (int i = 0; i < getCount(); i++)
      {
        SpParameterInfo info = (SpParameterInfo)getItemAt(i);
        // an empty procedure name matches parameters of any procedure
        if (((StringUtils.isEmpty(procedureName)) || (procedureName.equalsIgnoreCase(info.getProcedureName()))) && (parameterName != null) && (parameterName.equalsIgnoreCase(info.getParameterName()))) {
          return i;
        }
      }
      return -1;
    }
    catch (Exception e) {}
    return -1;
  }
  
  /**
   * Nulls sort before non-null records, and two nulls are equal. In procedure mode, parameters of
   * the same procedure are then ordered by ordinal, ascending.
   */
  public int compareParameters(SpParameterInfo first, SpParameterInfo second)
  {
    if (first != null)
    {
      if (second != null)
      {
        int result;
        if (sortMode == 2)
        {
          result = compareNames(first.getProcedureName(), second.getProcedureName());
          if (result == 0) {
            result = first.getOrdinal() - second.getOrdinal();
          }
        }
        else
        {
          result = compareNames(first.getParameterName(), second.getParameterName());
        }
        return result;
      }
      return 1;
    }
    if (second != null) {
      return -1;
    }
    return 0;
  }
  
  public SpParameterInfo[] getParameters()
  {
    // Returns a new array, but it holds the same parameter objects as the list.
    return items.toArray(new SpParameterInfo[items.size()]);
  }
  
  /**
   * Any int is accepted; only 2 selects ordering by procedure and ordinal.
   */
  public void setSortMode(int sortMode)
  {
    this.sortMode = sortMode;
  }
  
  protected String getName(SpParameterInfo info)
  {
    return info.getParameterName();
  }
  
  @Override
  protected void throwInvalidIndex(int index)
    throws CodedException
  {
    // The procedure name in the message comes from the first parameter. The count check is needed
    // because getProcedure(0) cannot be called on an empty list.
    if (getCount() > 0) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid parameter index [{0}] for procedure '{1}'.", new Object[] { 
        Integer.valueOf(index), getProcedure(0) });
    }
    throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid parameter index [{0}].", new Object[] { Integer.valueOf(index) });
  }
  
  @Override
  protected void throwInvalidName(String name)
    throws CodedException
  {
    // Same rule as for an invalid index: the procedure name is taken from parameter 0, and only
    // when one exists.
    if (getCount() > 0) {
      throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid parameter name '{0}' for procedure '{1}'", new Object[] { name, getProcedure(0) });
    }
    throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Invalid parameter name '{0}'.", new Object[] { name });
  }
  
  @Override
  protected String getPart(Object record, String columnName)
  {
    return getValueByColumn((SpParameterInfo)record, columnName);
  }
  
  @Override
  protected String getItemName(Object record)
  {
    return getName((SpParameterInfo)record);
  }
  
  @Override
  public int compare(Object first, Object second)
  {
    return compareParameters((SpParameterInfo)first, (SpParameterInfo)second);
  }
}
