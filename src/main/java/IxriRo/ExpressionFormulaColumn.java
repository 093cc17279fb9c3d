package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlOperationType;

import java.util.List;

/**
 * A SqlFormula column element that maps to an expression as its value.
 */
public final class ExpressionFormulaColumn extends FunctionFormulaColumn {

  /**
   * Represents the cached data type for this column.
   */
  private ResultDataType cachedType;

  /**
   * Creates a new instance of the ExpressionFormulaColumn class.
   * 
   * @param column The table column reference.
   * @param args A list of arguments.
   */
  public ExpressionFormulaColumn(final SqlFormulaColumn column, final List<Expression> args) {
    super(column, "EXPR", args);
  }

  /**
   * Gets the resulting data type for this expression.
   * 
   * @param context A formula evaluation context.
   * @return The result data type.
   * @throws Exception if an error occurred during processing.
   */
  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    // Computed once per instance. Later calls return the cached type even with a different
    // context.
    if (this.cachedType == null) {
      IDataConnection dataConnection = context.getConnection();
      // Stays -99 when the column is not in the input schema and the argument count is neither 1
      // nor 3.
      int dataType = -99;
      Integer length = null;
      Integer precision = null;
      Integer scale = null;

      // Check if we can use the input schema.
      ColumnInfo colInfo = context.getMetadata(this.column);
      // The input schema takes priority, and it is the only source of a length.
      if (colInfo != null) {
        // Use the input schema.
        dataType = colInfo.getDataType();
        length = colInfo.getColumnSize();
        precision = colInfo.getPrecision();
        scale = colInfo.getScale();
      }
      else {
        // Column isn't part of the input schema.
        int numArgs = getArgCount();

        // Three arguments are read as operator, left operand and right operand.
        if (numArgs == 3) {
          // If the operation is CONCAT, the data type mapping is STRING.
          String operType = (String) getArg(0).evaluate(context, null);
          SqlOperationType oper = SqlOperationParser.parse(operType);

          if (oper == SqlOperationType.CONCAT) {
            dataType = 12;
          }
          else {
            // Use the result data types from the left and right expressions and find the largest
            // precision/scale.
            ResultDataType left = getArg(1).getResultDataType(context);
            ResultDataType right = getArg(2).getResultDataType(context);
            dataType = DataTypePromoter.promote(left.DataType, right.DataType);

            if (DataTypes.isDecimal(dataType) || DataTypes.isNumeric(dataType)) {
              // With both operands numeric,
              // e.g. left (10,2) and right (8,4), the result is precision 10 and scale 4. When
              // only the right operand or neither is numeric, the right operand's values are used.
              boolean leftNumeric = DataTypes.isDecimal(left.DataType) || DataTypes.isNumeric(left.DataType);
              boolean rightNumeric = DataTypes.isDecimal(right.DataType) || DataTypes.isNumeric(right.DataType);

              if (leftNumeric && rightNumeric) {
                precision = (left.Precision > right.Precision ? left.Precision : right.Precision);
                scale = (left.Scale > right.Scale ? left.Scale : right.Scale);
              }
              else if (leftNumeric) {
                precision = left.Precision;
                scale = left.Scale;
              }
              else {
                precision = right.Precision;
                scale = right.Scale;
              }

              // Take at least the connection's defaults for the resulting data type.
              if (dataConnection instanceof JdbcConnection) {
                // Raises the results to the connection defaults. For example, a computed precision
                // of 10 against a default of 18 becomes 18.
                DataTypeMapper dataTypes = ((JdbcConnection) dataConnection).getDataTypeMapper();
                int defaultPrecision = dataTypes.getDefaultPrecision(dataType);
                int defaultScale = dataTypes.getDefaultScale(dataType);
                int maxPrecision = (precision > defaultPrecision ? precision : defaultPrecision);
                int maxScale = (scale > defaultScale ? scale : defaultScale);
                precision = maxPrecision;
                scale = maxScale;
              }
            }
          }
        }
        else if (numArgs == 1) {
          // Use the data type from the expression.
          dataType = getArg(0).getResultDataType(context).DataType;
        }
      }

      // Use the data cache to map the data type to the result data type.
      if (dataConnection instanceof JdbcConnection) {
        // Length is null on every path except the input-schema one.
        DataTypeMapper dataTypes = ((JdbcConnection) dataConnection).getDataTypeMapper();
        cachedType = dataTypes.toResultDataType(dataType, length, precision, scale);
      }
      else {
        // Otherwise look up the sizes for the data type.
        int[] sizes = DataTypes.getDefaultSizes(context.getConnection(), dataType, null, null, null, false);
        // Without a JdbcConnection, the precision and scale computed above are dropped and
        // only default sizes are used.
        cachedType = new ResultDataType(dataType, sizes[0], sizes[1], sizes[2]);
      }
    }

    return this.cachedType;
  }

  /**
   * Evaluates this formula against a single row of data.
   * 
   * @param context A formula evaluation context.
   * @param data A result set with data.
   * @return The object value.
   */
  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet data) throws Exception {
    Object result = super.evaluate(context, data);
    ResultDataType type = getResultDataType(context);

    // Each row's value is converted to the cached type and scale.
    return context.getConverter().getValueAsObject(result, type.DataType, type.Scale, null);
  }

}
