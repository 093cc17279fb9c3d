/*
 * Evaluates one binary node of a SQL expression tree, either arithmetic or string joining.
 * evaluate computes the operand values and returns null as soon as either is null. Otherwise it
 * passes both values to the static compute, along with the result type from getResultDataType.
 * compute picks string joining or a numeric path from that type code. The numeric helpers convert
 * both values through the context's IValueConverter to long, double or BigDecimal before applying
 * the operator.
 */
package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.IValueConverter;
import cdata.sql.ResultDataType;
import cdata.sql.SqlOperationType;

import java.math.BigDecimal;
import java.math.MathContext;

public final class ArithmeticExpression extends AbstractFormula {
   private final Expression leftOperand;
   private final SqlOperationType operation;
   private final Expression rightOperand;
   /**
    * Set on the first getResultDataType call and never reset, so later calls ignore the context
    * passed to them.
    */
   private ResultDataType cachedType;

   public ArithmeticExpression(Expression leftOperand, SqlOperationType operation, Expression rightOperand) {
      this.leftOperand = leftOperand;
      this.operation = operation;
      this.rightOperand = rightOperand;
   }

   public Object evaluate(FormulaEvaluationContext context, IResultSet dataset) throws Exception {
      // The left operand is evaluated first; when it is null the right operand is never evaluated,
      // so any work or error it would cause is skipped.
      Object leftvalue = this.leftOperand.evaluate(context, dataset);
      if (leftvalue == null) {
         return null;
      } else {
         Object rightvalue = this.rightOperand.evaluate(context, dataset);
         if (rightvalue == null) {
            return null;
         } else {
            return compute(context.getConverter(), this.operation, this.getResultDataType(context), leftvalue, rightvalue);
         }
      }
   }

   /**
    * The operation on two non-null values, in the result type: also the EXPR function's
    * evaluation of the operations that SelectResolver hands it.
    */
   static Object compute(IValueConverter converter, SqlOperationType operation, ResultDataType restype, Object leftvalue, Object rightvalue) throws Exception {
      // CONCAT ignores the result type and joins both values as strings, each converted with an
      // empty-string default.
      if (SqlOperationType.CONCAT == operation) {
         return converter.getValueAsString(leftvalue, "") + converter.getValueAsString(rightvalue, "");
      } else {
         // PLUS with result type code 12 also joins strings instead of adding; other operators
         // with code 12 reach the switch, which has no case for 12 and fails in its default
         // branch.
         if (SqlOperationType.PLUS == operation && 12 == restype.DataType) {
            return converter.getValueAsString(leftvalue, "") + converter.getValueAsString(rightvalue, "");
         } else {
            // Integer-like codes compute in long and then narrow by cast, keeping only the low
            // bits: with code -6, 200 + 100 gives 300 in long, and (byte)300 is 44. Codes 6 and 8
            // compute in double, and code 6 then narrows to float.
            switch(restype.DataType) {
            case -6:
               return (byte)((int)computeLong(converter, leftvalue, rightvalue, operation));
            case -5:
               return computeLong(converter, leftvalue, rightvalue, operation);
            case 2:
            case 3:
               return computeDecimal(converter, leftvalue, rightvalue, operation);
            case 4:
               return (int)computeLong(converter, leftvalue, rightvalue, operation);
            case 5:
               return (short)((int)computeLong(converter, leftvalue, rightvalue, operation));
            case 6:
               return (float)computeDouble(converter, leftvalue, rightvalue, operation);
            case 8:
               return computeDouble(converter, leftvalue, rightvalue, operation);
            case 5000:
               return (short)((int)computeLong(converter, leftvalue, rightvalue, operation));
            case 5001:
               return (int)computeLong(converter, leftvalue, rightvalue, operation);
            case 5002:
               return computeLong(converter, leftvalue, rightvalue, operation);
            case 5003:
               return computeDecimal(converter, leftvalue, rightvalue, operation);
            default:
               throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "Unable to evaluate the expression.");
            }
         }
      }
   }

   public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
      if (this.cachedType == null) {
         // The left type is the default; the right operand's type replaces it only when
         // SqlTypeCodes.matchesCode returns true for the left code and the right code, in that
         // order.
         this.cachedType = this.leftOperand.getResultDataType(context);
         ResultDataType rtype2 = this.rightOperand.getResultDataType(context);
         if (SqlTypeCodes.matchesCode(this.cachedType.DataType, rtype2.DataType)) {
            this.cachedType = rtype2;
         }
      }

      return this.cachedType;
   }

   public boolean isConstant() throws Exception {
      // Constant only when both sides are; a false from the left side skips asking the right.
      return this.leftOperand.isConstant() && this.rightOperand.isConstant();
   }

   private static long computeLong(IValueConverter converter, Object leftvalue, Object rightvalue, SqlOperationType op) throws Exception {
      // Both values convert with a default of 0. Long arithmetic wraps on overflow, and DIVIDE or
      // MODULUS with a right value of 0 throws ArithmeticException. Division truncates toward
      // zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
      long leftlong = converter.getValueAsLong(leftvalue, 0L);
      long rightlong = converter.getValueAsLong(rightvalue, 0L);
      if (SqlOperationType.PLUS == op) {
         return rightlong + leftlong;
      } else if (SqlOperationType.MINUS == op) {
         return leftlong - rightlong;
      } else if (SqlOperationType.MODULUS == op) {
         return leftlong % rightlong;
      } else if (SqlOperationType.MULTIPLY == op) {
         return leftlong * rightlong;
      } else if (SqlOperationType.DIVIDE == op) {
         return leftlong / rightlong;
      } else {
         throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "Unable to evaluate the expression.");
      }
   }

   private static double computeDouble(IValueConverter converter, Object leftvalue, Object rightvalue, SqlOperationType op) throws Exception {
      // Unlike the long path, division by zero does not throw here: 1.0 / 0.0 gives Infinity,
      // while 0.0 / 0.0 and any value % 0.0 give NaN.
      double leftdouble = converter.getValueAsDouble(leftvalue, 0.0D);
      double rightdouble = converter.getValueAsDouble(rightvalue, 0.0D);
      if (SqlOperationType.PLUS == op) {
         return rightdouble + leftdouble;
      } else if (SqlOperationType.MINUS == op) {
         return leftdouble - rightdouble;
      } else if (SqlOperationType.MODULUS == op) {
         return leftdouble % rightdouble;
      } else if (SqlOperationType.MULTIPLY == op) {
         return leftdouble * rightdouble;
      } else if (SqlOperationType.DIVIDE == op) {
         return leftdouble / rightdouble;
      } else {
         throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "Unable to evaluate the expression.");
      }
   }

   /**
    * Division rounds to 34 significant digits (MathContext.DECIMAL128), so 1 / 3 gives
    * 0.3333333333333333333333333333333333.
    */
   private static BigDecimal computeDecimal(IValueConverter converter, Object leftvalue, Object rightvalue, SqlOperationType op) throws Exception {
      // A value that does not convert gets a default of null here, not the 0 used by the other two
      // helpers.
      BigDecimal leftdecimal = converter.getValueAsDecimal(leftvalue, null);
      BigDecimal rightdecimal = converter.getValueAsDecimal(rightvalue, null);
      if (SqlOperationType.PLUS == op) {
         return leftdecimal.add(rightdecimal);
      } else if (SqlOperationType.MINUS == op) {
         return leftdecimal.subtract(rightdecimal);
      } else if (SqlOperationType.MULTIPLY == op) {
         return leftdecimal.multiply(rightdecimal);
      } else if (SqlOperationType.DIVIDE == op) {
         return leftdecimal.divide(rightdecimal, MathContext.DECIMAL128);
      } else if (SqlOperationType.MODULUS == op) {
         // remainder keeps the sign of the left value, so -7 remainder 2 gives -1; a zero right
         // value makes both divide and remainder throw ArithmeticException.
         return leftdecimal.remainder(rightdecimal);
      } else {
         throw ErrorFactory.createErrorWithSource(ErrorSource.SQL, "Unable to evaluate the expression.");
      }
   }
}
