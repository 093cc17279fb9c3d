/*
 * Rewrites a simple single-table SELECT into a nested query so that a leading part of its ORDER BY
 * runs at the source and the full ordering is applied again locally. buildPushdownQuery clones the
 * statement into an inner query without LIMIT and OFFSET and an outer query without WHERE and
 * HAVING, and splits the columns through processColumns. pushOrderBy then works out how many
 * leading sort items can be pushed, cuts the inner ORDER BY to that prefix and returns the full
 * ordering remapped to the outer columns. The indexes of the pushed items are stored in the data
 * store under PARTIALLY_PUSHED_ORDER_BY_ITEMS_KEY.
 */
package IxriRo;

import cdata.sql.ISqlCloneable;
import cdata.sql.OperationRank;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PartialOrderByPushdown extends BaseQueryRewriter
{
   public static final String PARTIALLY_PUSHED_ORDER_BY_ITEMS_KEY = "__partially_pushed_order_by_items__";

   public PartialOrderByPushdown(QueryPushdownAnalyzer ctx)
   {
      super(ctx);
   }

   @Override
   public boolean allowsPushdown()
   {
      return false;
   }

   /**
    * Matches by object identity only: the same spec, or a spec whose expression is the same
    * object. Equal but separate expressions do not match.
    */
   private static boolean matchesOrderSpec(SqlOrderSpec orderByCol1, Object orderByCol2)
   {
      if (orderByCol2 == orderByCol1)
      {
         return true;
      }
      else if (orderByCol2 instanceof SqlOrderSpec)
      {
         return ((SqlOrderSpec)orderByCol2).getExpr() == orderByCol1.getExpr();
      }
      return false;
   }

  /**
   * Returns one remapped spec for every original item and trims origOrderBy in place. Returns an
   * empty collection when there is nothing to order.
   */
  public static SqlCollection<SqlOrderSpec> pushOrderBy(boolean enablePartialOrderByPushdown,
                                                        QueryPushdownAnalyzer ctx,
                                                        DataStore dataStore,
                                                        SqlCollection<SqlOrderSpec> origOrderBy,
                                                        SqlTable origTable,
                                                        SqlCollection<SqlColumn> distinctCols,
                                                        SqlCollection<SqlColumn> origCols,
                                                        Hashtable<String, String> origHints,
                                                        SqlCollection<SqlColumn> remapCols)
                                                        throws Exception
   {
      SqlCollection<SqlOrderSpec> result = new SqlCollection<SqlOrderSpec>();

      if (origOrderBy == null || origOrderBy.size() == 0)
      {
         return result;
      }

      // Once pushed turns false it stays false for all later items, so only a leading run of items
      // can count as pushed.
      boolean pushed = enablePartialOrderByPushdown;
      List remappedOrderBy = ctx.getOperations(OperationRank.OrderBy);

      SqlCollection<SqlColumn> orderByPushdown = new SqlCollection<SqlColumn>();

      int partiallyPushed = 0;
      Iterator<SqlOrderSpec> iter = origOrderBy.iterator();
      while (iter.hasNext())
      {
         SqlOrderSpec os = iter.next();
         for (int i = 0; pushed && i < remappedOrderBy.size(); i++)
         {
            // An item already registered as an OrderBy operation stops pushing from that item
            // onwards.
            if (matchesOrderSpec(os, remappedOrderBy.get(i)))
            {
               pushed = false;
            }
         }

         // collectPushableColumns is the left operand, so it runs for every item and the map built
         // below covers every item's columns.
         pushed = collectPushableColumns(os.getExpr(), remappedOrderBy, orderByPushdown, ctx, true) && pushed;
         if (pushed)
         {
            // Example: with three items where the second cannot be pushed, partiallyPushed ends at
            // 1.
            partiallyPushed++;
         }
      }

      Hashtable<SqlColumn, SqlColumn> remappings = buildColumnMap(dataStore, ctx, orderByPushdown, origTable, distinctCols, origCols, origHints, remapCols);

      // When nothing can be pushed, the whole ordering moves to the returned list and the inner
      // ORDER BY is emptied.
      if (partiallyPushed == 0)
      {
         // everything gets compensated locally
         iter = origOrderBy.iterator();
         while (iter.hasNext())
         {
            SqlOrderSpec os = iter.next();
            SqlExpression col = replaceColumns(os.getExpr(), remappings);
            SqlOrderSpec newOs = new SqlOrderSpec(col, os.getOrder(), os.isNullsFirst(), os.hasNulls());
            result.add(newOs);
         }

         origOrderBy.clear();
      }
      else
      {
         String keys = "";

         // we have something partially pushed to source,
         // so we have to ORDER BY anyway
         int i = 0;
         iter = origOrderBy.iterator();
         while (iter.hasNext())
         {
            SqlOrderSpec os = iter.next();
            SqlExpression col = replaceColumns(os.getExpr(), remappings);
            SqlOrderSpec newOs = new SqlOrderSpec(col, os.getOrder(), os.isNullsFirst(), os.hasNulls());
            result.add(newOs);

            if (i < partiallyPushed)
            {
               // Lists the pushed indexes with a trailing comma. Example: partiallyPushed 2 stores
               // "0,1,".
               keys = keys + i + ",";
            }
            i++;
         }
         dataStore.setContextVariable(PARTIALLY_PUSHED_ORDER_BY_ITEMS_KEY, keys);

         // the rest gets recreated by us
         while (origOrderBy.size() > partiallyPushed)
         {
            origOrderBy.removeAt(origOrderBy.size() - 1);
         }
      }
      return result;
   }

   @Override
   protected SqlQueryStatement buildPushdownQuery(QueryPushdownAnalyzer ctx, DataStore dataStore) throws Exception
   {
      SqlStatement innerQuery = ctx.getStatement();
      if (!(innerQuery instanceof SqlSelectStatement))
      {
         // we only support pushing orderby in a SELECT statement
         return null;
      }

      SqlSelectStatement query = (SqlSelectStatement)innerQuery;
      SqlCollection tables = query.getTables();
      SqlTable tbl = null;
      if (tables.size() > 0)
      {
         tbl = (SqlTable)tables.get(0);
      }

      if (tables.size() > 1 || tbl == null || tbl.hasJoin())
      {
         // we only support pushing orderby in simple SELECTs
         // with just a master table
         return null;
      }

      // Chooses the inner query's mode: an immediate LookupResult or a TableRowBounds makes the
      // inner select immediate.
      Object masterTable = ctx.getExecutionTip((ISqlCloneable)innerQuery.getTable());

      // the inner query drops LIMIT and OFFSET, the outer query drops WHERE and HAVING
      RecursiveSelect resultQuery = new RecursiveSelect(query);
      RecursiveSelect tier1Query = null;
      // && binds tighter than ||: immediate mode is used for an immediate LookupResult or for any
      // TableRowBounds.
      if (masterTable instanceof LookupResult && ((LookupResult)masterTable).isImmediate() || masterTable instanceof TableRowBounds)
      {
         tier1Query = new RecursiveSelect(query, true, RecursiveSelect.Mode.Immediate);
      }
      else
      {
         tier1Query = new RecursiveSelect(query);
      }

      tier1Query.setLimitExpr(null);
      tier1Query.setOffsetExpr(null);
      resultQuery.setCriteria(null);
      resultQuery.setHavingClause(null);

      resultQuery.setGroupByClause(new SqlCollection<>(), tier1Query.getEachGroupBy());

      String innerAlias = innerQuery.getTableName();
      String outerAlias = innerQuery.getTable().getValidName();

      // The outer table takes the inner query's table name and keeps the original alias, or the name as
      // its alias when it has none (as the engine aliases a FROM table).
      SqlTable outerTable = SqlTable.createBuilder(innerAlias).setQuery(tier1Query).setAlias(outerAlias).build();
      resultQuery.setTable(outerTable);

      SqlCollection allCols = tier1Query.getColumns();

      SqlCollection<SqlColumn> orderByCols = new SqlCollection<SqlColumn>();
      resultQuery.setColumns(orderByCols);

      SqlCollection<SqlColumn> distinctCols = new SqlCollection<SqlColumn>();
      tier1Query.setColumns(distinctCols);

      // If the columns cannot be split between the inner and outer queries, the rewrite is
      // abandoned.
      if (!processColumns(dataStore, ctx, allCols, outerTable, orderByCols, distinctCols, null, resultQuery.getRemapColumns()))
      {
         return null;
      }

      // Works on the inner query's ORDER BY collection, which pushOrderBy trims, and passes
      // canPushOrderBy(true) as the enable flag.
      SqlCollection<SqlOrderSpec> orderBy = pushOrderBy(ctx.canPushOrderBy(true), ctx, dataStore, tier1Query.getOrderBy(), outerTable, orderByCols, distinctCols, null, resultQuery.getRemapColumns());
      resultQuery.setOrderBy(orderBy);

      finalizeColumns(distinctCols, dataStore);
      return resultQuery;
   }
}
