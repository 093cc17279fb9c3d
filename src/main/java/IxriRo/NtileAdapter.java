/*
 * Checks the arguments of the NTILE window function and prepares an NtileAccumulator from the
 * bucket count. validateArguments checks the shape of the call before any rows are evaluated.
 * accumulate then requires the evaluated argument to be a positive integer of type code 4 or -5.
 * It initializes the accumulator with that count plus the partition row count and current row
 * number from the enclosing WindowAggregateNode.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;

public class NtileAdapter extends ColumnValueAdapter {
   public NtileAdapter(AggregateContext context, ColumnInfo info, EvaluatorContext options) {
      super(context, info, options);
   }

   protected AggregateAccumulator getAccumulator(EvaluatorRow state, int index, boolean create) {
      // When state holds no entry at index, a fresh accumulator with count 1 is returned without
      // being stored, whatever create says.
      return state.size() <= index ? new NtileAccumulator(1L) : (AggregateAccumulator)state.valueAt(index);
   }

   /**
    * Requires ORDER BY and rejects DISTINCT and an explicit window frame. The argument slot must
    * be a standalone ValueColumnReference, so the bucket count never comes from a column.
    */
   public void validateArguments(String name, ConditionHolder argument, ConditionHolder filter, ConditionHolder orderBy, boolean distinct) throws Exception {
      if (orderBy == null) {
         this.reportMissingOrderBy(name);
      }

      if (distinct) {
         this.reportDistinctNotAllowed(name);
      }

      if (this.getContext().hasWindowFrame()) {
         this.reportWindowFrameNotAllowed(name);
      }

      if (!(argument instanceof ValueColumnReference)) {
         throw DriverErrors.toDriverException(new ErrorRecord(393217, "Only an outer scope or standalone expressions and sub-queries are allowed in the function 'NTILE'"));
      } else if (!argument.isStandalone()) {
         throw DriverErrors.toDriverException(new ErrorRecord(393217, "Only an outer scope or standalone expressions and sub-queries are allowed in the function 'NTILE'"));
      }
   }

   protected EvaluatorValue accumulate(AggregateAccumulator accumulator, EvaluatorValue argument) throws Exception {
      int argType = argument.getSqlType();
      if (argType != 4 && argType != -5) {
         throw DriverErrors.toDriverException(new ErrorRecord(393217, "Only constant integer value is allowed in the 'NTILE' argument."));
      } else {
         // Code 4 carries an Integer and code -5 a Long; both widen to long, so one positivity
         // check covers both.
         long row = argType == 4 ? ((Integer)argument.getValue()).intValue() : ((Long)argument.getValue()).longValue();
         if (row <= 0L) {
            throw DriverErrors.toDriverException(new ErrorRecord(393217, "Function 'NTILE' takes only positive integer values"));
         } else {
            NtileAccumulator ntileAccumulator = (NtileAccumulator)accumulator;
            WindowAggregateNode ctx = (WindowAggregateNode)this.getContext();
            // Runs for each row, so the accumulator is re-initialized with that row's position;
            // the cast requires getContext to be a WindowAggregateNode, or a ClassCastException
            // follows.
            ntileAccumulator.initialize(row, ctx.getPartitionRowCount(), ctx.getCurrentRowNumber());
            return ntileAccumulator;
         }
      }
   }
}
