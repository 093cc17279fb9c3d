/*
 * Evaluates a sub-query that must produce at most one row and uses its first column as a single
 * value. No row gives ResultConstants.NULL_RESULT, and a second row raises an error. The first
 * column's metadata is cached on first read. For an uncorrelated query, getColumnMeta runs the
 * query once if nothing is cached yet, temporarily overriding the fetch mode that openResultSet
 * passes down.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.ErrorRecord;
import cdata.sql.IResultSet;
import cdata.sql.MetaInfo;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlSubQueryExpression;

import java.util.List;

class ScalarSubQuery extends SubQueryFilter {
   private boolean correlated;
   private MetaInfo cachedColumn;
   /**
    * Starts from the context's fetch mode. getColumnMeta sets it to 2 for one fetch and then
    * restores it from the context.
    */
   private int fetchMode;

   public ScalarSubQuery(boolean correlated, List<SubQueryParameter> path, SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having, ExtendedDataAccess source, EvaluatorContext options) throws Exception {
      super(path, query, name, parent, having, source, options);
      this.correlated = correlated;
      this.fetchMode = options.getFetchMode();
   }

   @Override
   protected TableColumnReference createSubQuery(SqlSubQueryExpression query, String name, ConditionHolder parent, boolean having, ExtendedDataAccess source, EvaluatorContext options) throws Exception {
      return new ScalarSubQuery(this.correlated, this.getPath(), query, name, parent, having, source, options);
   }

   @Override
   protected EvaluatorValue readValues(IResultSet rs) throws Exception {
      // Assumes the result set has at least one column; only column 0 is read.
      ColumnInfo meta = rs.getMetadata()[0];
      PlainEvaluatorValue val = rs.next() ? new PlainEvaluatorValue(rs.getValue(0), meta.getDataType(), this.getEvaluatorContext().isUseRsbTime()) : ResultConstants.NULL_RESULT;
      if (rs.next()) {
         throw DriverErrors.toDriverException(new ErrorRecord("Sub-query result cannot be a set of rows: " + SqlBuilder.createBuilder().buildExpr(this.getQueryExpression())));
      } else {
         if (this.cachedColumn == null) {
            // Cached with position -1; getColumnMeta re-positions the cached copy through
            // toColumnMeta.
            this.cachedColumn = this.toColumnMeta(-1, meta);
         }

         return val;
      }
   }

   @Override
   public boolean isCorrelated() {
      return this.correlated;
   }

   @Override
   protected MetaInfo getColumnMeta(int position, int column) throws Exception {
      // A correlated query depends on outer rows, so its metadata comes from the parent
      // implementation instead of a trial fetch.
      if (this.isCorrelated()) {
         return super.getColumnMeta(position, column);
      } else {
         if (this.cachedColumn == null) {
            // run the query once to learn the result column's metadata
            try {
               this.fetchMode = 2;
               this.fetch(false);
            } finally {
               // Restored in finally so that a failing fetch does not leave later fetches using
               // mode 2.
               this.fetchMode = this.getEvaluatorContext().getFetchMode();
            }
         }

         return this.toColumnMeta(position, this.cachedColumn);
      }
   }

   @Override
   protected IResultSet openResultSet(boolean having, int fetchMode) throws Exception {
      // The fetchMode argument is ignored and this.fetchMode is passed instead, so the
      // override in getColumnMeta takes effect.
      return super.openResultSet(having, this.fetchMode);
   }
}
