package cdata.sql;

import java.sql.Types;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/** Static helpers over the statement model. */
public final class SqlUtilities {
    public static final String TEMP_TABLE_SUFFIX = "#TEMP";
    public static final String DELETED_TABLE_PREFIX = "DELETED#";
    private static final Set<String> AGGREGATES = new HashSet<String>(Arrays.asList(
            "COUNT", "COUNT_DISTINCT", "COUNT_BIG", "SUM", "SUM_DISTINCT", "AVG", "AVG_DISTINCT", "MIN", "MAX",
            "STDEV", "STDEVP", "STDDEV", "VAR", "VARP", "VARIANCE", "GROUP_CONCAT", "STRING_AGG", "FIRST", "LAST"));

    private SqlUtilities() {
    }

    public static boolean isExpressionEvaluatable(SqlExpression expr, boolean allowMappedColumns) {
        if (expr == null) return false;
        if (expr instanceof SqlConditionNode) return ((SqlConditionNode) expr).isEvaluatable(allowMappedColumns);
        return expr.isEvaluatable();
    }

    public static SqlValue evaluateExpression(SqlExpression expr, boolean allowMappedColumns) {
        if (expr == null) return SqlValue.getNullValueInstance();
        SqlValue v = expr instanceof SqlConditionNode ? ((SqlConditionNode) expr).evaluate(allowMappedColumns) : expr.evaluate();
        return v == null ? SqlValue.getNullValueInstance() : v;
    }

    /** Joins conditions with op, left to right; null for none. */
    public static SqlConditionNode joinConditions(Collection<? extends SqlExpression> conditions, SqlLogicalOperator op) {
        SqlConditionNode result = null;
        for (SqlExpression c : conditions) {
            if (c == null) continue;
            SqlConditionNode node = c instanceof SqlConditionNode ? (SqlConditionNode) c : new SqlCriteria(c, ComparisonType.NONE, null);
            result = result == null ? node : new SqlCondition(result, op, node);
        }
        return result;
    }

    /** Every table of the statement's FROM (joined and nested-joined ones too, not those inside subqueries). */
    public static SqlCollection<SqlTable> getTables(SqlStatement stmt) {
        SqlCollection<SqlTable> out = new SqlCollection<SqlTable>();
        if (stmt instanceof SqlQueryStatement) {
            for (SqlTable t : ((SqlQueryStatement) stmt).getTables()) addTables(t, out);
        } else if (stmt != null && stmt.getTable() != null) {
            addTables(stmt.getTable(), out);
        }
        return out;
    }

    public static SqlCollection<SqlTable> getTables(SqlStatement stmt, Object scope) {
        return getTables(stmt);
    }

    private static void addTables(SqlTable t, SqlCollection<SqlTable> out) {
        if (t == null) return;
        if (t.isNestedJoinTable()) addTables(t.getNestedJoin(), out);
        else out.add(t);
        for (SqlCrossApply a = t.getCrossApply(); a != null; a = a.getCrossApply()) out.add(a.getPseudoTable());
        if (t.getJoin() != null) addTables(t.getJoin().getTable(), out);
    }

    /** A plain named table: no join, nested join, subquery, table-valued function or pivot. */
    public static boolean isSimpleTable(SqlTable t) {
        return t != null && !t.hasJoin() && !t.isNestedJoinTable() && !t.isNestedQueryTable() && !t.isFunctionValueTable()
                && t.getCrossApply() == null && t.getPivot() == null;
    }

    public static boolean isDummyTable(String name) {
        return name != null && (name.equalsIgnoreCase("DUMMY") || name.equalsIgnoreCase("#dummy") || name.equalsIgnoreCase("DUAL"));
    }

    /** The stand-in name of a query without FROM. */
    public static boolean isNoTable(String name) {
        return name == null || name.isEmpty() || name.equalsIgnoreCase("NO_TABLE_QUERY_TABLE");
    }

    public static boolean isTempTable(String name) {
        return name != null && name.toUpperCase().endsWith(TEMP_TABLE_SUFFIX);
    }

    /** The temporary table that goes with a table: the same name with #TEMP appended. */
    public static SqlTable buildTempTable(SqlTable table) {
        return SqlTable.createBuilder(table.getCatalog(), table.getSchema(), table.getName() + TEMP_TABLE_SUFFIX).build();
    }

    public static boolean isDeletedTable(String name) {
        return name != null && name.toUpperCase().startsWith(DELETED_TABLE_PREFIX);
    }

    public static boolean isValuesDerivedTable(SqlTable table) {
        return table != null && table.getTableValueFunction() != null && table.getTableValueFunction().isValuesList();
    }

    public static boolean isNativeQueryTvf(SqlTable table) {
        return table != null && table.getTableValueFunction() != null && "NATIVEQUERY".equalsIgnoreCase(table.getTableValueFunction().getName());
    }

    public static boolean isKnownAggregation(String name) {
        return name != null && AGGREGATES.contains(name.toUpperCase());
    }

    /** A parameter's name without its @, : or ? marker. */
    public static String getRawParameterName(String name) {
        if (name == null) return null;
        int i = 0;
        while (i < name.length() && (name.charAt(i) == '@' || name.charAt(i) == ':' || name.charAt(i) == '?')) i++;
        return name.substring(i);
    }

    /** Adds to found every element of collection that the matcher matches (compareTo gives 0). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fetchElement(Collection collection, Collection found, ISqlElementComparable matcher) {
        for (Object o : collection) {
            if (o instanceof ISqlElement && matcher.compareTo((ISqlElement) o) == 0) found.add(o);
        }
    }

    /** The SQL type name of a JDBC type (java.sql.Types). */
    public static String getSqlType(int type) {
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return "BIT";
            case Types.TINYINT: return "TINYINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.INTEGER: return "INTEGER";
            case Types.BIGINT: return "BIGINT";
            case Types.REAL: return "REAL";
            case Types.FLOAT: return "FLOAT";
            case Types.DOUBLE: return "DOUBLE";
            case Types.NUMERIC: return "NUMERIC";
            case Types.DECIMAL: return "DECIMAL";
            case Types.DATE: return "DATE";
            case Types.TIME: return "TIME";
            case Types.TIMESTAMP: case Types.TIMESTAMP_WITH_TIMEZONE: return "TIMESTAMP";
            case Types.BINARY: case Types.VARBINARY: return "VARBINARY";
            case Types.LONGVARBINARY: case Types.BLOB: return "LONGVARBINARY";
            case Types.LONGVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: return "LONGVARCHAR";
            case Types.CHAR: case Types.NCHAR: return "CHAR";
            default: return "VARCHAR";
        }
    }

    /**
     * Checks that a query is valid before it is run: a select that uses aggregates without GROUP BY
     * may list no plain column beside them, and with GROUP BY each plain column must be grouped.
     */
    public static void checkQuerySemantic(SqlStatement stmt) throws Exception {
        if (stmt instanceof SqlSelectUnionStatement) {
            SqlSelectUnionStatement u = (SqlSelectUnionStatement) stmt;
            checkQuerySemantic(u.getLeft());
            checkQuerySemantic(u.getRight());
            if (!u.getLeft().isAsteriskQuery() && !u.getRight().isAsteriskQuery() && u.getLeft().getColumns().size() != u.getRight().getColumns().size())
                throw new java.sql.SQLSyntaxErrorException("All queries combined using a UNION, INTERSECT or EXCEPT operator must have an equal number of expressions in their target lists.", "42000");
            return;
        }
        if (!(stmt instanceof SqlSelectStatement)) return;
        SqlSelectStatement s = (SqlSelectStatement) stmt;
        boolean hasAggregate = false;
        for (SqlColumn c : s.getColumns()) if (c instanceof SqlFormulaColumn && ((SqlFormulaColumn) c).getOverClause() == null && isKnownAggregation(c.getColumnName())) hasAggregate = true;
        if (!hasAggregate && s.getGroupBy().isEmpty()) return;
        SqlCollection<SqlColumn> cols = s.getColumns();
        for (int i = 0; i < cols.size(); i++) {
            SqlColumn c = cols.get(i);
            if (!(c instanceof SqlGeneralColumn) || c.getValueExpr() != null) continue;
            boolean grouped = false;
            for (Object g : s.getGroupBy()) {
                if (g instanceof SqlGeneralColumn && (c.equals(((SqlGeneralColumn) g).getColumnName()))) grouped = true;
                if (g instanceof SqlValueExpression && !((SqlValueExpression) g).isParameter()
                        && ((SqlValueExpression) g).getValue().getValueAsInt(-1) == i + 1) grouped = true;
            }
            if (!grouped)
                throw new java.sql.SQLSyntaxErrorException("Column '" + c.getColumnName() + "' is invalid in the select list because it is not contained in either an aggregate function or the GROUP BY clause.", "42000");
        }
    }
}
