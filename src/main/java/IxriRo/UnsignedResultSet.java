package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlColumn;
import cdata.sql.SqlStatement;
import cdata.sql.UnsignedDataTypes;

/**
 * Result set whose computed columns are converted to the requested signed data type before being
 * returned.
 */
public class UnsignedResultSet extends MappedResultSet
{

  /**
   * Constructor for the UnsignedResultSet object
   * 
   * @param connection  The connection context
   * @param select      The select
   * @param entry       The entry
   */
  public UnsignedResultSet(EngineConnectionContext connection, SqlStatement select, IResultSet entry)
  {
    super(connection, select, entry);
  }

  
  /**
   * Builds Formula info
   * 
   * @param columnIndex  The column index
   * @param formula      The formula
   * @param column       The column
   * @param converter    The converter
   * @return             The info value
   * @exception Exception  On error
   */
  @Override
  protected ColumnInfo buildFormulaColumnInfo(int columnIndex, String formula, SqlColumn column, Expression converter) throws Exception
  {
    // Formula columns are built as constant columns, and the formula text is not used.
    return super.buildConstantColumnInfo(columnIndex, column, converter);
  }
  
  
  /**
   * Skips the converter columns
   * 
   * @return   The result of the operation
   */
  @Override
  protected boolean skipsConvertedColumns()
  {
    return true;
  }


  /**
   * Reads a column value
   * 
   * @param columnIndex               The column index
   * @param elementType               The ElementType
   * @param xhr                       The target type detail
   * @return                          The value
   * @exception Exception  On error
   */
  @Override
  protected Object readValue(int columnIndex, int elementType, int xhr) throws Exception
  { 
	if (currentRow == null)
	{
      return null;
	}
    Object v;
    int dataType = columnIndexes[columnIndex];
    // A non-negative entry means the column maps to a source column and is fetched directly. A
    // negative entry means the column is computed by its converter.
    if(dataType > -1)
    {
      return fetchRawValue(columnIndex, elementType, dataType);
    }
    else
    {
      Expression converter = columnConverters[columnIndex];
   
      try
      {
        v = converter.evaluate(rowState, currentRow);
      }
      catch (Exception e)
      {
        if (logger != null)
        {
          logger.log(0, LogCategory.sqlResultSet, e);
        }
        // Evaluation errors are logged when a logger is set, then rethrown wrapped as SQL errors.
        throw DriverExceptionFactory.wrap(e);
      }
      
      // -99 asks for the evaluated value without any type conversion.
      if (elementType == -99)
      {
        return v;
      }

      ResultDataType rdt;
      try
      {
        rdt = converter.getResultType(rowState);
      }
      catch (Exception e)
      {
        if (logger != null)
        {
          logger.log(0, LogCategory.sqlResultSet, e);
        }
        throw DriverExceptionFactory.wrap(e);
      }
      // The result type is mapped to its signed equivalent before comparing, so an unsigned result
      // matching the requested signed type is returned unchanged.
      int valDataType = UnsignedDataTypes.convertToSignedDataType(rdt.DataType);
      if (elementType == valDataType)
      {
        //already correct type.  nothing to do.
        return v;
      }
      return convertValue(elementType, xhr, v, converter, valDataType);
    }
  }
}
