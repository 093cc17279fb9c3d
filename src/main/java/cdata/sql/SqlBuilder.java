package cdata.sql;

import IxriRo.IdentifierQuoter;

/**
 * Writes a statement or a part of one back as SQL text that SqlParser reads back to the same
 * model. The default form quotes identifiers as [name] and writes date/time literals as ODBC
 * escapes; the "Sqlite" form quotes as "name" and writes booleans as 1/0 and dates as strings.
 */
public class SqlBuilder implements IdentifierQuoter {
    private final Dialect dialect;
    private final boolean sqlite;
    private RebuildOptions options;
    private SqlStatement statement;

    protected SqlBuilder(Dialect dialect, boolean sqlite, RebuildOptions options) {
        this.dialect = dialect;
        this.sqlite = sqlite;
        this.options = options;
    }

    public static SqlBuilder createBuilder() {
        return new SqlBuilder(null, false, RebuildOptions.DEFAULT.clone());
    }

    /** "Sqlite" gives the SQLite form; any other name the default form. */
    public static SqlBuilder createBuilder(String form) {
        boolean sqlite = "Sqlite".equalsIgnoreCase(form);
        return new SqlBuilder(null, sqlite, (sqlite ? RebuildOptions.SQLite : RebuildOptions.DEFAULT).clone());
    }

    public static SqlBuilder createBuilder(Dialect dialect) {
        return new SqlBuilder(dialect, false, new RebuildOptions(dialect == null ? "[%s]" : dialect.getIdentifierQuotePattern()));
    }

    public RebuildOptions getBuildOptions() {
        return options;
    }

    public void setBuildOptions(RebuildOptions options) {
        this.options = options == null ? RebuildOptions.DEFAULT.clone() : options;
    }

    public void setStatement(SqlStatement statement) {
        this.statement = statement;
        this.owned = false;
    }

    private boolean owned;

    /** The statement being built, copied first so that changes made here stay in the builder. */
    private SqlStatement own() {
        if (!owned && statement != null) {
            statement = (SqlStatement) statement.clone();
            owned = true;
        }
        return statement;
    }

    public void setUpdateStatement(SqlUpdateStatement update) {
        setStatement(update);
    }

    public void setCreateStatement(SqlCreateTableStatement create) {
        setStatement(create);
    }

    public void setUpdateColumns(SqlCollection<SqlColumn> columns) {
        own().setColumns(columns);
    }

    public void setCreateColumns(SqlCollection<SqlColumnDefinition> columns) {
        ((SqlCreateTableStatement) own()).setColumnDefinition(columns);
    }

    public void setTable(SqlTable table) {
        own().setTable(table);
    }

    public void setCriteria(SqlConditionNode criteria) {
        own().setCriteria(criteria);
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public String build() throws Exception {
        return build(statement);
    }

    /** The statement's text; a dialect that writes statements itself is asked first. */
    public String build(SqlStatement stmt) throws Exception {
        if (dialect != null && dialect.getClass().getMethod("build", SqlStatement.class).getDeclaringClass() != Dialect.class) {
            return dialect.build(stmt);
        }
        return buildStatement(stmt);
    }

    // ---------------------------------------------------------------- identifiers and values

    @Override
    public String quoteIdentifier(String name) {
        if (name == null) return "";
        String pattern = options.getIdentifierQuotePattern();
        int i = pattern.indexOf("%s");
        if (i < 0) return name;
        String close = pattern.substring(i + 2);
        String body = close.isEmpty() ? name : name.replace(close, close + close);
        return pattern.substring(0, i) + body + close;
    }

    private String quoteName(String catalog, String schema, String name) {
        StringBuilder sb = new StringBuilder();
        if (catalog != null && !catalog.isEmpty()) sb.append(quoteIdentifier(catalog)).append('.');
        if (schema != null && !schema.isEmpty()) sb.append(quoteIdentifier(schema)).append('.');
        else if (sb.length() > 0) sb.append('.');
        return sb.append(quoteIdentifier(name)).toString();
    }

    public String buildValue(SqlValue v) {
        if (v == null || v.isNull()) return "NULL";
        switch (v.getValueType()) {
            case BOOLEAN:
                return sqlite ? (v.getValueAsBool(false) ? "1" : "0") : (v.getValueAsBool(false) ? "TRUE" : "FALSE");
            case DATE:
            case TIME:
            case DATETIME:
                String text = SqlTokenizer.Quote(new SqlValue(SqlValueType.STRING, v.getValueAsString("")));
                if (sqlite) return text;
                return (v.getValueType() == SqlValueType.DATE ? "{d " : v.getValueType() == SqlValueType.TIME ? "{t " : "{ts ") + text + "}";
            default:
                return SqlTokenizer.Quote(v, options);
        }
    }

    // ---------------------------------------------------------------- expressions

    @Override
    public String buildExpression(SqlExpression expr) throws Exception {
        return buildExpr(expr);
    }

    @Override
    public String buildExpressionList(SqlExpressionList list) throws Exception {
        return buildExpr(list);
    }

    public String buildCriteria(SqlExpression criteria) throws Exception {
        return buildExpr(criteria);
    }

    private static int rank(SqlExpression e) {
        if (e instanceof SqlCondition) return ((SqlCondition) e).getLogicOp() == SqlLogicalOperator.Or ? 1 : 2;
        if (e instanceof SqlConditionNot) return 3;
        if (e instanceof SqlCriteria || e instanceof SqlConditionExists || e instanceof SqlDistinctFromColumn) return 4;
        if (e instanceof SqlOperationExpression) {
            switch (((SqlOperationExpression) e).getOperator()) {
                case MULTIPLY: case DIVIDE: case MODULUS: return 6;
                default: return 5;
            }
        }
        if (e instanceof SqlOperationColumn) return rank(((SqlOperationColumn) e).getExpr());
        if (e instanceof SqlGeneralColumn && ((SqlGeneralColumn) e).getValueExpr() != null) return rank(((SqlGeneralColumn) e).getValueExpr());
        return 9;
    }

    /** The expression's text, in parentheses when it binds less tightly than its place needs. */
    private String operand(SqlExpression e, int minRank) throws Exception {
        String s = buildExpr(e);
        return rank(e) < minRank ? "(" + s + ")" : s;
    }

    public String buildExpr(SqlExpression e) throws Exception {
        if (e == null) return "NULL";
        if (e instanceof SqlValueExpression) {
            SqlValueExpression v = (SqlValueExpression) e;
            if (v.isParameter() && (!options.getResolveParameterValues() || !v.hasValue())) return v.getParameterName();
            return buildValue(v.getValue());
        }
        if (e instanceof SqlWildcardColumn) {
            SqlTable t = ((SqlWildcardColumn) e).getTable();
            return t == null ? "*" : qualifier(t) + ".*";
        }
        if (e instanceof SqlFormulaColumn) return buildFormula((SqlFormulaColumn) e);
        if (e instanceof SqlDistinctFromColumn) {
            SqlDistinctFromColumn d = (SqlDistinctFromColumn) e;
            return operand(d.getLeft(), 5) + (d.isNotDistinct() ? " IS NOT DISTINCT FROM " : " IS DISTINCT FROM ") + operand(d.getRight(), 5);
        }
        if (e instanceof SqlGeneralColumn) {
            SqlGeneralColumn c = (SqlGeneralColumn) e;
            if (c.getValueExpr() != null) return buildExpr(c.getValueExpr());
            return c.getTable() == null ? quoteIdentifier(c.getColumnName()) : qualifier(c.getTable()) + "." + quoteIdentifier(c.getColumnName());
        }
        if (e instanceof SqlSubQueryColumn) return "(" + buildStatement(((SqlSubQueryColumn) e).getQuery()) + ")";
        if (e instanceof SqlColumn) {
            SqlExpression inner = ((SqlColumn) e).getExpr();
            return inner == null || inner == e ? quoteIdentifier(((SqlColumn) e).getColumnName()) : buildExpr(inner);
        }
        if (e instanceof SqlOperationExpression) {
            SqlOperationExpression o = (SqlOperationExpression) e;
            int r = rank(o);
            boolean nonAssoc = o.getOperator() == SqlOperationType.MINUS || o.getOperator() == SqlOperationType.DIVIDE || o.getOperator() == SqlOperationType.MODULUS;
            return operand(o.getLeft(), r) + " " + o.getOperatorAsString() + " " + operand(o.getRight(), nonAssoc || r == 6 ? r + 1 : r);
        }
        if (e instanceof SqlConditionInSelect) {
            SqlConditionInSelect c = (SqlConditionInSelect) e;
            String q = "(" + buildStatement(c.getRightQuery()) + ")";
            if (c.getOperator() == ComparisonType.IN || c.getOperator() == ComparisonType.NOT_IN)
                return operand(c.getLeft(), 5) + " " + SqlCriteria.operatorText(c.getOperator(), null) + " " + q;
            return operand(c.getLeft(), 5) + " " + SqlCriteria.operatorText(c.getOperator(), null) + (c.isAll() ? " ALL " : " ANY ") + q;
        }
        if (e instanceof SqlCriteria) return buildComparison((SqlCriteria) e);
        if (e instanceof SqlCondition) {
            SqlCondition c = (SqlCondition) e;
            int r = rank(c);
            return operand(c.getLeft(), r) + (r == 1 ? " OR " : " AND ") + operand(c.getRight(), r);
        }
        if (e instanceof SqlConditionNot) return "NOT (" + buildExpr(((SqlConditionNot) e).getCondition()) + ")";
        if (e instanceof SqlConditionExists) return "EXISTS (" + buildStatement(((SqlConditionExists) e).getSubQuery()) + ")";
        if (e instanceof SqlExpressionList) return "(" + list(((SqlExpressionList) e).getExprList()) + ")";
        if (e instanceof SqlSubQueryExpression) return "(" + buildStatement(((SqlSubQueryExpression) e).getQuery()) + ")";
        if (e instanceof SqlIntervalExpression) {
            SqlIntervalExpression i = (SqlIntervalExpression) e;
            return "INTERVAL " + ("-".equals(i.getSign()) ? "-" : "") + operand(i.getIvValue(), 9) + " " + i.getStartField() + (i.getEndField() != null ? " TO " + i.getEndField() : "");
        }
        if (e instanceof SqlLiteralExpression) return ((SqlLiteralExpression) e).getLiteralValue();
        throw new IllegalArgumentException("Cannot build SQL for " + e.getClass().getSimpleName() + ".");
    }

    private String list(SqlExpression[] items) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) sb.append(", ");
            sb.append(buildExpr(items[i]));
        }
        return sb.toString();
    }

    private String list(java.util.List<? extends SqlExpression> items) throws Exception {
        return list(items.toArray(new SqlExpression[0]));
    }

    private String buildComparison(SqlCriteria c) throws Exception {
        switch (c.getOperator()) {
            case TRUE: return "1 = 1";
            case FALSE: return "1 = 0";
            case NONE: return buildExpr(c.getLeft());
            case IN: case NOT_IN:
                SqlExpression r = c.getRight();
                String items = r instanceof SqlExpressionList ? list(((SqlExpressionList) r).getExprList()) : buildExpr(r);
                return operand(c.getLeft(), 5) + " " + c.getOperatorAsString() + " (" + items + ")";
            case LIKE:
                return operand(c.getLeft(), 5) + " LIKE " + operand(c.getRight(), 5) + (c.getEscape() != null ? " ESCAPE " + operand(c.getEscape(), 5) : "");
            default:
                return operand(c.getLeft(), 5) + " " + c.getOperatorAsString() + " " + operand(c.getRight(), 5);
        }
    }

    private String buildFormula(SqlFormulaColumn f) throws Exception {
        String name = f.getColumnName();
        SqlCollection<SqlExpression> p = f.getParameters();
        StringBuilder sb = new StringBuilder();
        if ("CASE".equalsIgnoreCase(name)) {
            sb.append("CASE");
            if (p.size() > 0 && p.get(0) != null) sb.append(' ').append(buildExpr(p.get(0)));
            int i = 1;
            for (; i + 1 < p.size(); i += 2) sb.append(" WHEN ").append(buildExpr(p.get(i))).append(" THEN ").append(buildExpr(p.get(i + 1)));
            if (i < p.size()) sb.append(" ELSE ").append(buildExpr(p.get(i)));
            return sb.append(" END").toString();
        }
        if (("CAST".equalsIgnoreCase(name) || "TRY_CAST".equalsIgnoreCase(name)) && p.size() >= 2) {
            sb.append(name.toUpperCase()).append('(').append(buildExpr(p.get(0))).append(" AS ").append(p.get(1).evaluate().getValueAsString(""));
            if (p.size() > 2) {
                sb.append('(').append(p.get(2).evaluate().getValueAsString(""));
                if (p.size() > 3) sb.append(", ").append(p.get(3).evaluate().getValueAsString(""));
                sb.append(')');
            }
            return sb.append(')').toString();
        }
        if ("EXTRACT".equalsIgnoreCase(name) && p.size() == 2 && p.get(0) instanceof SqlLiteralExpression) {
            return "EXTRACT(" + ((SqlLiteralExpression) p.get(0)).getLiteralValue() + " FROM " + buildExpr(p.get(1)) + ")";
        }
        boolean distinct = name.toUpperCase().endsWith("_DISTINCT") && SqlUtilities.isKnownAggregation(name.substring(0, name.length() - 9));
        sb.append(distinct ? name.substring(0, name.length() - 9) : name).append('(');
        if (distinct) sb.append("DISTINCT ");
        sb.append(list(p)).append(')');
        String nullPolicy = f instanceof SqlAnalyticFormulaColumn ? ((SqlAnalyticFormulaColumn) f).getNullPolicy() : null;
        if (nullPolicy != null) sb.append(' ').append(nullPolicy);
        SqlOverClause over = f.getOverClause();
        if (over != null) {
            sb.append(" OVER (");
            String sep = "";
            if (!over.getPartitionClause().isEmpty()) {
                sb.append("PARTITION BY ").append(list(over.getPartitionClause()));
                sep = " ";
            }
            if (!over.getOrderClause().isEmpty()) {
                sb.append(sep).append("ORDER BY ").append(buildOrderBy(over.getOrderClause()));
                sep = " ";
            }
            SqlFrameClause fr = over.getFrameClause();
            if (fr != null) {
                sb.append(sep).append(fr.getType().name());
                if (fr.getEndOption() != null) sb.append(" BETWEEN ").append(bound(fr.getStartOption())).append(" AND ").append(bound(fr.getEndOption()));
                else sb.append(' ').append(bound(fr.getStartOption()));
            }
            sb.append(')');
        }
        return sb.toString();
    }

    private String bound(WinFrameOption o) throws Exception {
        switch (o.getType()) {
            case UNBOUNDED_PRECEDING: return "UNBOUNDED PRECEDING";
            case UNBOUNDED_FOLLOWING: return "UNBOUNDED FOLLOWING";
            case CURRENT_ROW: return "CURRENT ROW";
            case PRECEDING: return buildExpr(o.getExpr()) + " PRECEDING";
            default: return buildExpr(o.getExpr()) + " FOLLOWING";
        }
    }

    // ---------------------------------------------------------------- clauses

    public String buildColumns(SqlCollection<? extends SqlColumn> columns) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (SqlColumn c : columns) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(buildExpr(c));
            if (c.hasAlias() && c.getAlias() != null && !(c instanceof SqlWildcardColumn)) sb.append(" AS ").append(quoteIdentifier(c.getAlias()));
        }
        return sb.toString();
    }

    public String buildOrderBy(SqlCollection<SqlOrderSpec> orderBy) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (SqlOrderSpec o : orderBy) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(buildExpr(o.getExpr()));
            if (o.getOrder() == SortOrder.Desc) sb.append(" DESC");
            if (o.hasNulls()) sb.append(o.isNullsFirst() ? " NULLS FIRST" : " NULLS LAST");
        }
        return sb.toString();
    }

    private String qualifier(SqlTable t) {
        // Once a table has an alias, SQL names it by the alias.
        if (t.getAlias() != null && !t.getAlias().isEmpty()) return quoteIdentifier(t.getAlias());
        return quoteName(t.getCatalog(), t.getSchema(), t.getName());
    }

    public String buildTableValueFunction(SqlTableValues tv) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (tv.isValuesList()) {
            sb.append("(VALUES ");
            for (int i = 0; i < tv.getValues().size(); i++) {
                if (i > 0) sb.append(", ");
                SqlExpression row = tv.getValues().get(i);
                sb.append(row instanceof SqlExpressionList ? buildExpr(row) : "(" + buildExpr(row) + ")");
            }
            sb.append(')');
        } else {
            sb.append(quoteIdentifier(tv.getName())).append('(').append(list(tv.getValues())).append(')');
        }
        // A VALUES list without an alias keeps its columns under its own name (VALUES_DERIVED_TABLE).
        if (tv.getAlias() != null || tv.isValuesList() && tv.getColumns() != null) {
            sb.append(" AS ").append(quoteIdentifier(tv.getAlias() != null ? tv.getAlias() : tv.getName()));
            if (tv.getColumns() != null) sb.append(" (").append(list(tv.getColumns())).append(')');
        }
        return sb.toString();
    }

    public String buildCrossApply(SqlCrossApply apply) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (SqlCrossApply a = apply; a != null; a = a.getCrossApply()) {
            sb.append(a.isOuter() ? " OUTER APPLY " : " CROSS APPLY ").append(buildTablePrimary(a.getPseudoTable()));
        }
        return sb.toString();
    }

    private String buildTablePrimary(SqlTable t) throws Exception {
        StringBuilder sb = new StringBuilder();
        String alias = t.getAlias();
        if (t.getTableValueFunction() != null) {
            sb.append(buildTableValueFunction(t.getTableValueFunction()));
            alias = null;
        } else if (t.isNestedQueryTable()) {
            sb.append('(').append(buildStatement(t.getQuery())).append(')');
            if (SqlTable.NESTED_QUERY.equals(alias)) alias = null;
        } else if (t.isNestedJoinTable()) {
            sb.append('(').append(buildTable(t.getNestedJoin())).append(')');
        } else {
            sb.append(quoteName(t.getCatalog(), t.getSchema(), t.getName()));
        }
        if (t.getPivot() != null) {
            String source = t.getPivot().getSourceAlias();
            if (source != null && !source.isEmpty()) sb.append(" AS ").append(quoteIdentifier(source));
            sb.append(new SqlPIVOTExtension().buildPivot(t.getPivot(), this));
        } else if (alias != null) {
            sb.append(" AS ").append(quoteIdentifier(alias));
        }
        return sb.toString();
    }

    /** A FROM item with the chain of joins it carries. */
    public String buildTable(SqlTable t) throws Exception {
        StringBuilder sb = new StringBuilder(buildTablePrimary(t));
        if (t.getCrossApply() != null) sb.append(buildCrossApply(t.getCrossApply()));
        SqlJoin j = t.getJoin();
        while (j != null) {
            SqlTable jt = j.getTable();
            sb.append(' ').append(joinText(j)).append(' ').append(buildTablePrimary(jt));
            if (j.getCondition() != null) sb.append(" ON ").append(buildExpr(j.getCondition()));
            if (jt.getCrossApply() != null) sb.append(buildCrossApply(jt.getCrossApply()));
            j = jt.getJoin();
        }
        return sb.toString();
    }

    private static String joinText(SqlJoin j) {
        String each = j.isEach() ? " EACH" : "";
        String outer = j.hasOuter() ? " OUTER" : "";
        switch (j.getJoinType()) {
            case LEFT: return "LEFT" + outer + " JOIN" + each;
            case RIGHT: return "RIGHT" + outer + " JOIN" + each;
            case FULL: return "FULL" + outer + " JOIN" + each;
            case CROSS: return "CROSS JOIN" + each;
            case LEFT_SEMI: return "LEFT SEMI JOIN" + each;
            case NATURAL: return "NATURAL JOIN" + each;
            default: return "INNER JOIN" + each;
        }
    }

    // ---------------------------------------------------------------- statements

    public String buildStatement(SqlStatement s) throws Exception {
        if (s instanceof SqlQueryStatement) return buildQuery((SqlQueryStatement) s);
        if (s instanceof SqlXsertStatement) return buildXsert((SqlXsertStatement) s);
        if (s instanceof SqlUpdateStatement) return buildUpdate((SqlUpdateStatement) s);
        if (s instanceof SqlDeleteStatement) return buildDelete((SqlDeleteStatement) s);
        if (s instanceof SqlExecStatement) return buildExec((SqlExecStatement) s);
        if (s instanceof SqlCallSPStatement) {
            return "CALL " + tableName(s.getTable()) + "(" + list(s.getParameterList()) + ")";
        }
        if (s instanceof SqlMergeStatement) return buildMerge((SqlMergeStatement) s);
        if (s instanceof SqlCreateTableStatement) return buildCreateTable((SqlCreateTableStatement) s);
        if (s instanceof SqlCreateViewStatement) {
            SqlCreateViewStatement v = (SqlCreateViewStatement) s;
            return "CREATE " + (v.isLocalView() ? "LOCAL " : v.isDerivedView() ? "DERIVED " : "") + "VIEW " + tableName(v.getTable())
                    + (v.getColumns() != null ? " (" + buildColumns(v.getColumns()) + ")" : "") + " AS " + buildStatement(v.getViewQuery());
        }
        if (s instanceof SqlCreateSchemaStatement) {
            SqlCreateSchemaStatement c = (SqlCreateSchemaStatement) s;
            return "CREATE SCHEMA " + (c.getCreateIfNotExists() ? "IF NOT EXISTS " : "") + quoteIdentifier(c.getSchemaName());
        }
        if (s instanceof SqlDropSchemaStatement) {
            SqlDropSchemaStatement d = (SqlDropSchemaStatement) s;
            return "DROP SCHEMA " + (d.getDropIfExists() ? "IF EXISTS " : "") + quoteIdentifier(d.getSchemaName());
        }
        if (s instanceof SqlDropStatement) {
            SqlDropStatement d = (SqlDropStatement) s;
            return "DROP " + d.dropTargetType() + " " + (d.getDropIfExist() ? "IF EXISTS " : "") + tableName(d.getTable());
        }
        if (s instanceof SqlAlterTableStatement) return buildAlterTable((SqlAlterTableStatement) s);
        if (s instanceof SqlAlterViewStatement) {
            return "ALTER VIEW " + tableName(s.getTable()) + " AS " + buildStatement(((SqlAlterViewStatement) s).getViewQuery());
        }
        if (s instanceof SqlUseStatement) return "USE " + quoteIdentifier(((SqlUseStatement) s).getDatabaseName());
        if (s instanceof SqlGetDeletedStatement) {
            SqlGetDeletedStatement g = (SqlGetDeletedStatement) s;
            StringBuilder sb = new StringBuilder("GETDELETED FROM ").append(tableName(g.getTable()));
            if (g.getCriteria() != null) sb.append(" WHERE ").append(buildExpr(g.getCriteria()));
            if (g.getOrderBy() != null && !g.getOrderBy().isEmpty()) sb.append(" ORDER BY ").append(buildOrderBy(g.getOrderBy()));
            if (g.getLimitExpr() != null) sb.append(" LIMIT ").append(buildExpr(g.getLimitExpr()));
            if (g.getOffsetExpr() != null) sb.append(" OFFSET ").append(buildExpr(g.getOffsetExpr()));
            return sb.toString();
        }
        if (s instanceof SqlCacheStatement) return buildCache((SqlCacheStatement) s);
        if (s instanceof SqlNativeExecuteStatement) {
            return SqlNativeExecuteStatement.NATIVE_EXECUTE + " " + buildValue(new SqlValue(SqlValueType.STRING, ((SqlNativeExecuteStatement) s).getNativeStatement()));
        }
        if (s instanceof SqlPassThroughStatement) return ((SqlPassThroughStatement) s).getSqlText();
        throw new IllegalArgumentException("Cannot build SQL for " + (s == null ? "null" : s.getClass().getSimpleName()) + ".");
    }

    private String tableName(SqlTable t) {
        return t == null ? "" : quoteName(t.getCatalog(), t.getSchema(), t.getName());
    }

    private String buildQuery(SqlQueryStatement q) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (q.getWithClause() != null && !q.getWithClause().isEmpty()) {
            sb.append("WITH ");
            for (int i = 0; i < q.getWithClause().size(); i++) {
                SqlCommonTableExpression cte = q.getWithClause().get(i);
                if (i > 0) sb.append(", ");
                sb.append(quoteIdentifier(cte.getName()));
                if (cte.getColumns() != null) sb.append(" (").append(buildColumns(cte.getColumns())).append(')');
                sb.append(" AS (").append(buildStatement(cte.getQuery())).append(')');
            }
            sb.append(' ');
        }
        if (q instanceof SqlSelectUnionStatement) {
            SqlSelectUnionStatement u = (SqlSelectUnionStatement) q;
            sb.append(unionSide(u.getLeft(), false)).append(' ').append(u.getUnionType()).append(' ').append(unionSide(u.getRight(), true));
        } else {
            SqlSelectStatement s = (SqlSelectStatement) q;
            sb.append("SELECT ");
            if (s.isDistinct()) sb.append("DISTINCT ");
            sb.append(buildColumns(s.getColumns()));
            if (s instanceof SqlSelectIntoStatement && ((SqlSelectIntoStatement) s).getIntoTable() != null)
                sb.append(" INTO ").append(tableName(((SqlSelectIntoStatement) s).getIntoTable()));
            if (!s.getTables().isEmpty()) {
                sb.append(" FROM ");
                for (int i = 0; i < s.getTables().size(); i++) {
                    if (i > 0) sb.append(", ");
                    sb.append(buildTable(s.getTables().get(i)));
                }
            }
            if (s.getCriteria() != null) sb.append(" WHERE ").append(buildExpr(s.getCriteria()));
            if (!s.getGroupBy().isEmpty()) sb.append(s.getEachGroupBy() ? " GROUP EACH BY " : " GROUP BY ").append(list(s.getGroupBy()));
            if (s.getHavingClause() != null) sb.append(" HAVING ").append(buildExpr(s.getHavingClause()));
        }
        if (q.getOrderBy() != null && !q.getOrderBy().isEmpty()) sb.append(" ORDER BY ").append(buildOrderBy(q.getOrderBy()));
        SqlOffsetFetch of = q.getOffsetFetch();
        if (of != null) {
            if (of.getOffsetExpr() != null) sb.append(" OFFSET ").append(buildExpr(of.getOffsetExpr())).append(of.getOffsetRows() ? " ROWS" : "");
            if (of.getFetchExpr() != null) sb.append(of.getFetchFirst() ? " FETCH FIRST " : " FETCH NEXT ").append(buildExpr(of.getFetchExpr())).append(of.getFetchRows() ? " ROWS ONLY" : " ROW ONLY");
        } else {
            if (q.getLimitExpr() != null) sb.append(" LIMIT ").append(buildExpr(q.getLimitExpr()));
            if (q.getOffsetExpr() != null) sb.append(" OFFSET ").append(buildExpr(q.getOffsetExpr()));
        }
        return sb.toString();
    }

    private String unionSide(SqlQueryStatement q, boolean right) throws Exception {
        boolean wrap = (q.getOrderBy() != null && !q.getOrderBy().isEmpty()) || q.getLimitExpr() != null || q.getOffsetExpr() != null
                || q.getWithClause() != null || (right && q instanceof SqlSelectUnionStatement);
        String s = buildStatement(q);
        return wrap ? "(" + s + ")" : s;
    }

    private String buildXsert(SqlXsertStatement x) throws Exception {
        StringBuilder sb = new StringBuilder(x.getKeyword()).append(" INTO ").append(tableName(x.getTable()));
        SqlCollection<SqlColumn> cols = x.getColumns();
        if (cols != null && !cols.isEmpty()) {
            sb.append(" (");
            for (int i = 0; i < cols.size(); i++) sb.append(i > 0 ? ", " : "").append(quoteIdentifier(cols.get(i).getColumnName()));
            sb.append(')');
        }
        if (x.getSelect() != null) return sb.append(' ').append(buildStatement(x.getSelect())).toString();
        sb.append(" VALUES ");
        SqlCollection<SqlExpression[]> rows = x.getValues();
        boolean fromColumns = cols != null && !cols.isEmpty() && (rows == null || rows.size() <= 1) && cols.get(0).getValueExpr() != null;
        if (fromColumns) {
            sb.append('(');
            for (int i = 0; i < cols.size(); i++) sb.append(i > 0 ? ", " : "").append(buildExpr(cols.get(i).getValueExpr()));
            return sb.append(')').toString();
        }
        for (int r = 0; rows != null && r < rows.size(); r++) sb.append(r > 0 ? ", " : "").append('(').append(list(rows.get(r))).append(')');
        return sb.toString();
    }

    private String assignments(SqlCollection<SqlColumn> cols) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (SqlColumn c : cols) {
            if (sb.length() > 0) sb.append(", ");
            SqlTable t = c.getTable();
            sb.append(t == null ? "" : qualifier(t) + ".").append(quoteIdentifier(c.getColumnName())).append(" = ").append(buildExpr(c.getValueExpr()));
        }
        return sb.toString();
    }

    private String buildUpdate(SqlUpdateStatement u) throws Exception {
        StringBuilder sb = new StringBuilder("UPDATE ").append(tableName(u.getTable())).append(" SET ");
        if (u.getSelect() != null) {
            sb.append('(');
            for (int i = 0; i < u.getColumns().size(); i++) sb.append(i > 0 ? ", " : "").append(quoteIdentifier(u.getColumns().get(i).getColumnName()));
            sb.append(") = (").append(buildStatement(u.getSelect())).append(')');
        } else {
            sb.append(assignments(u.getColumns()));
        }
        if (u.getOutputClause() != null) sb.append(output(u.getOutputClause()));
        if (u.getFromClause() != null && !u.getFromClause().isEmpty()) {
            sb.append(" FROM ");
            for (int i = 0; i < u.getFromClause().size(); i++) sb.append(i > 0 ? ", " : "").append(buildTable(u.getFromClause().get(i)));
        }
        if (u.getCriteria() != null) sb.append(" WHERE ").append(buildExpr(u.getCriteria()));
        return sb.toString();
    }

    private String output(SqlOutputClause o) throws Exception {
        return " OUTPUT " + buildColumns(o.getColumns()) + (o.getIntoTable() != null ? " INTO " + tableName(o.getIntoTable()) : "");
    }

    private String buildDelete(SqlDeleteStatement d) throws Exception {
        StringBuilder sb = new StringBuilder("DELETE FROM ").append(tableName(d.getTable()));
        if (d.getOutputClause() != null) sb.append(output(d.getOutputClause()));
        if (d.getSelect() != null) sb.append(" WHERE EXISTS (").append(buildStatement(d.getSelect())).append(')');
        else if (d.getCriteria() != null) sb.append(" WHERE ").append(buildExpr(d.getCriteria()));
        return sb.toString();
    }

    private String buildExec(SqlExecStatement e) throws Exception {
        StringBuilder sb = new StringBuilder("EXEC ").append(tableName(e.getTable()));
        SqlCollection<SqlColumn> cols = e.getColumns();
        for (int i = 0; cols != null && i < cols.size(); i++) {
            SqlColumn c = cols.get(i);
            sb.append(i > 0 ? ", " : " ");
            if (c.getColumnName() != null) sb.append(c.getColumnName()).append(" = ");
            sb.append(buildExpr(c.getValueExpr()));
        }
        return sb.toString();
    }

    private String buildMerge(SqlMergeStatement m) throws Exception {
        StringBuilder sb = new StringBuilder("MERGE INTO ").append(tableName(m.getTable()));
        if (m.getTable().getAlias() != null) sb.append(" AS ").append(quoteIdentifier(m.getTable().getAlias()));
        sb.append(" USING ").append(tableName(m.getSourceTable()));
        if (m.getSourceTable().getAlias() != null) sb.append(" AS ").append(quoteIdentifier(m.getSourceTable().getAlias()));
        sb.append(" ON ").append(buildExpr(m.getCondition()));
        if (m.getUpdateColumns() != null) sb.append(" WHEN MATCHED THEN UPDATE SET ").append(assignments(m.getUpdateColumns()));
        if (m.getInsertColumns() != null) {
            StringBuilder names = new StringBuilder(), values = new StringBuilder();
            for (SqlColumn c : m.getInsertColumns()) {
                if (names.length() > 0) {
                    names.append(", ");
                    values.append(", ");
                }
                names.append(quoteIdentifier(c.getColumnName()));
                values.append(buildExpr(c.getValueExpr()));
            }
            sb.append(" WHEN NOT MATCHED THEN INSERT (").append(names).append(") VALUES (").append(values).append(')');
        }
        return sb.toString();
    }

    private String columnDefinition(SqlColumnDefinition d) {
        StringBuilder sb = new StringBuilder(quoteIdentifier(d.ColumnName));
        if (d.DataType != null) {
            sb.append(' ').append(d.DataType);
            if (d.ColumnSize != null && !d.ColumnSize.isEmpty()) {
                sb.append('(').append(d.ColumnSize);
                if (d.Scale != null && !d.Scale.isEmpty()) sb.append(", ").append(d.Scale);
                sb.append(')');
            }
        }
        if (!d.IsNullable) sb.append(" NOT NULL");
        if (d.IsKey) sb.append(" PRIMARY KEY");
        if (d.AutoIncrement) sb.append(sqlite ? " AUTOINCREMENT" : " AUTO_INCREMENT");
        if (d.DefaultValue != null) {
            boolean number = d.DefaultValue.matches("-?[0-9]+(\\.[0-9]+)?");
            sb.append(" DEFAULT ").append(number ? d.DefaultValue : SqlTokenizer.Quote(new SqlValue(SqlValueType.STRING, d.DefaultValue)));
        }
        return sb.toString();
    }

    private String buildCreateTable(SqlCreateTableStatement c) throws Exception {
        StringBuilder sb = new StringBuilder("CREATE ");
        if (c.getTableType() != null && !c.getTableType().isEmpty()) sb.append(c.getTableType()).append(' ');
        sb.append("TABLE ");
        if (c.getCreateIfNotExists()) sb.append("IF NOT EXISTS ");
        sb.append(tableName(c.getTable()));
        if (c.getSubQuery() != null) {
            sb.append(" AS ").append(buildStatement(c.getSubQuery()));
        } else {
            sb.append(" (");
            for (int i = 0; i < c.getColumnDefinitions().size(); i++) sb.append(i > 0 ? ", " : "").append(columnDefinition(c.getColumnDefinitions().get(i)));
            sb.append(')');
        }
        if (c.getCommitType() != null) sb.append(" ON COMMIT ").append(c.getCommitType()).append(" ROWS");
        return sb.toString();
    }

    private String buildAlterTable(SqlAlterTableStatement a) throws Exception {
        StringBuilder sb = new StringBuilder("ALTER TABLE ");
        if (a.getIfExists()) sb.append("IF EXISTS ");
        sb.append(tableName(a.getTable())).append(' ');
        AlterTableAction act = a.getAlterTableAction();
        if (act instanceof ReNameTableAction) return sb.append("RENAME TO ").append(tableName(((ReNameTableAction) act).getNameToTable())).toString();
        if (act instanceof ReNameColumnAction) {
            ReNameColumnAction r = (ReNameColumnAction) act;
            return sb.append("RENAME COLUMN ").append(quoteIdentifier(r.getFromColumn().getColumnName())).append(" TO ").append(quoteIdentifier(r.getToColumn().getColumnName())).toString();
        }
        if (act instanceof DropConstraintAction) return sb.append("DROP CONSTRAINT ").append(tableName(((DropConstraintAction) act).getConstraintName())).toString();
        StringBuilder defs = new StringBuilder();
        for (SqlColumnDefinition d : act.getColumnDefinitions()) {
            if (defs.length() > 0) defs.append(", ");
            defs.append(act.getAlterOption() == SqlAlterOptions.DROP_COLUMN ? quoteIdentifier(d.ColumnName) : columnDefinition(d));
        }
        switch (act.getAlterOption()) {
            case ADD_COLUMN:
                sb.append("ADD COLUMN ");
                if (act.hasIfExists()) sb.append("IF NOT EXISTS ");
                return sb.append(defs).toString();
            case ALTER_COLUMN:
                return sb.append("ALTER COLUMN ").append(defs).toString();
            case DROP_COLUMN:
                return sb.append("DROP COLUMN ").append(defs).append(act.isCascade() ? " CASCADE" : "").toString();
            default:
                throw new IllegalArgumentException("Cannot build ALTER TABLE " + act.getAlterOption() + ".");
        }
    }

    private String buildCache(SqlCacheStatement c) throws Exception {
        StringBuilder sb = new StringBuilder(c instanceof SqlReplicateStatement ? "REPLICATE" : "CACHE");
        if (c.isTransactionStatement()) {
            sb.append(' ').append(c.getTransactionKind()).append(" TRANSACTION");
            return c.getTransactionId() != null ? sb.append(' ').append(quoteIdentifier(c.getTransactionId())).toString() : sb.toString();
        }
        if (c.getTable() != null) sb.append(' ').append(tableName(c.getTable()));
        if (c.getOptions() != null && !c.getOptions().isEmpty()) {
            sb.append(" WITH ");
            for (int i = 0; i < c.getOptions().size(); i++) {
                SqlCacheOption o = c.getOptions().get(i);
                sb.append(i > 0 ? ", " : "").append(o.getOpName()).append(" = ").append(buildExpr(o.getOpValue()));
            }
        }
        if (c.getCacheStatement() != null) sb.append(' ').append(buildStatement(c.getCacheStatement()));
        return sb.toString();
    }
}
