package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * Numeric aggregate column that reports widened types and is always signed.
 */
public class SumAdapter
  extends ColumnValueAdapter
{
  public SumAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options)
  {
    super(context, info, options);
  }
  
  @Override
  protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue value)
    throws Exception
  {
    // The first value is stored directly after widening: int and short become Long, byte becomes
    // Integer. Every later value is combined with the running value in the target type.
    if (accumulator.isEmpty())
    {
      Object raw = value.getValue();
      int typeCode = value.getTypeCode();
      // widen the smaller integer types before storing the first value
      if (typeCode == NumericOps.ValueType.INT.getCode()) {
        raw = Long.valueOf(((Integer)raw).longValue());
      } else if (typeCode == NumericOps.ValueType.SHORT.getCode()) {
        raw = Long.valueOf(((Short)raw).longValue());
      } else if (typeCode == NumericOps.ValueType.BYTE.getCode()) {
        raw = Integer.valueOf(((Byte)raw).intValue());
      }
      accumulator.setValue(raw);
    }
    else
    {
      EvaluatorValue combined = NumericOps.combine(accumulator, value, getTargetType());
      accumulator.setValue(combined.getValue());
    }
    accumulator.update();
    return accumulator;
  }
  
  @Override
  public int getDataType()
  {
    int type = super.getDataType();
    switch (type)
    {
    case -6: 
      return 4;
    case 4: 
    case 5: 
      return -5;
    }
    return type;
  }
  
  @Override
  public int getPrecision(int type, boolean flag)
  {
    // The incoming flag is ignored and replaced by "type is not DECIMAL (3)".
    return super.getPrecision(type, type != 3);
  }
  
  @Override
  public int getColumnSize(int type, int size, boolean flag)
  {
    return super.getColumnSize(type, size, type != 3);
  }
  
  @Override
  public boolean isSigned()
  {
    return true;
  }
}
