package IxriRo;

import cdata.sql.ResultDataType;

/**
 * The connection's default DataTypeMapper (DbOptions.CustomizedDataTypeDescriptor names another):
 * DataTypeMapperBase's mapping of JDBC type codes, with the precision and scale of each type when the
 * source gives none, and the limits of the connection set with setConnection.
 */
public class DataTypeDescriptor extends DataTypeMapper
{
  static
  {
    if (DataTypeMapperBase.defaults == null) DataTypeMapperBase.defaults = new Types(null);
  }

  private DataTypeMapperBase types = DataTypeMapperBase.defaults;

  public void setConnection(JdbcConnection connection)
  {
    types = new Types(connection);
  }

  /** Default precision and scale per JDBC type code (5000 to 5003 are the unsigned integer kinds). */
  static class Types extends DataTypeMapperBase
  {
    Types(JdbcConnection connection)
    {
      super(connection);
    }

    @Override
    protected String getProviderName()
    {
      return DriverConfig.productName;
    }

    @Override
    protected int getDefaultPrecision(int dataType)
    {
      switch (dataType)
      {
        case -7: case 16: return 1;
        case -6: return 3;
        case 5: case 5000: return 5;
        case 4: case 5001: return 10;
        case -5: return 19;
        case 5002: return 20;
        case 7: return 7;
        case 6: case 8: return 15;
        case 2: case 3: case 5003: return 38;
        default: return 0;
      }
    }

    @Override
    protected int getDefaultScale(int dataType)
    {
      switch (dataType)
      {
        case 2: case 3: return 6;
        case 92: case 93: return 3;
        default: return 0;
      }
    }
  }

  public ResultDataType resolveType(int dataType, Object columnSize, Object precision, Object scale) throws Exception
  {
    return types.resolveType(dataType, columnSize, precision, scale);
  }

  public ResultDataType resolveType(int dataType, Object columnSize, Object precision, Object scale, boolean useAltType) throws Exception
  {
    return types.resolveType(dataType, columnSize, precision, scale, useAltType);
  }

  public ResultDataType resolveType(int dataType, int columnSize, int precision, int scale) throws Exception
  {
    return types.resolveType(dataType, columnSize, precision, scale);
  }

  public ResultDataType resolveType(int dataType, int columnSize, int precision, int scale, boolean useAltType) throws Exception
  {
    return types.resolveType(dataType, columnSize, precision, scale, useAltType);
  }

  public ResultDataType resolveObjectType(int dataType, Object columnSize, Object precision, Object scale, boolean useAltType) throws Exception
  {
    return types.resolveObjectType(dataType, columnSize, precision, scale, useAltType);
  }

  public int getMaxPrecision(int dataType)
  {
    return types.getMaxPrecision(dataType);
  }

  public int getColumnSize(int dataType)
  {
    return types.getColumnSize(dataType);
  }

  public int getPrecision(int dataType)
  {
    return types.getPrecision(dataType);
  }

  public int getScale(int dataType)
  {
    return types.getScale(dataType);
  }

  public int getDefaultColumnSize(int dataType)
  {
    return types.getDefaultColumnSize(dataType);
  }

  protected int getDefaultPrecision(int dataType)
  {
    return types.getDefaultPrecision(dataType);
  }

  protected int getDefaultScale(int dataType)
  {
    return types.getDefaultScale(dataType);
  }
}
