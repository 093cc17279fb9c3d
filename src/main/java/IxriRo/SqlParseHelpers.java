package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.Dialect;
import cdata.sql.JoinType;
import cdata.sql.SortOrder;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;
import cdata.sql.SqlColumnDefinition;
import cdata.sql.SqlCommonTableExpression;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionExists;
import cdata.sql.SqlConditionInSelect;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlConditionNot;
import cdata.sql.SqlConstantColumn;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlCrossApply;
import cdata.sql.SqlDistinctFromColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlExpressionList;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlFrameClause;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlIntervalExpression;
import cdata.sql.SqlJoin;
import cdata.sql.SqlLiteralExpression;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlOffsetFetch;
import cdata.sql.SqlOperationColumn;
import cdata.sql.SqlOperationExpression;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlOrderSpec;
import cdata.sql.SqlOutputClause;
import cdata.sql.SqlOverClause;
import cdata.sql.SqlParser;
import cdata.sql.SqlPIVOTExtension;
import cdata.sql.SqlQueryStatement;
import cdata.sql.SqlSelectIntoStatement;
import cdata.sql.SqlSelectStatement;
import cdata.sql.SqlSelectUnionStatement;
import cdata.sql.SqlStatement;
import cdata.sql.SqlSubQueryColumn;
import cdata.sql.SqlSubQueryExpression;
import cdata.sql.SqlTable;
import cdata.sql.SqlTableValues;
import cdata.sql.SqlToken;
import cdata.sql.SqlTokenizer;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.SqlWildcardColumn;
import cdata.sql.SqlXsertStatement;
import cdata.sql.TokenKind;
import cdata.sql.WinFrameOption;
import cdata.sql.WinFrameOptionType;
import cdata.sql.WinFrameType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The parse helpers of the SQL model: each reads one part of a statement from a tokenizer and
 * leaves the tokenizer after it. Parameters (? and @name) that an expression reads are added to
 * the parameter list of the statement passed in, in the order they are read.
 */
public class SqlParseHelpers {
    /** Words that end an expression and so can't be implicit aliases. */
    private static final Set<String> RESERVED = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY", "HAVING", "LIMIT", "OFFSET", "FETCH", "UNION", "INTERSECT",
            "EXCEPT", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "OUTER", "ON", "AS", "AND", "OR", "NOT", "IN",
            "IS", "LIKE", "BETWEEN", "CASE", "WHEN", "THEN", "ELSE", "END", "INTO", "VALUES", "SET", "OUTPUT", "PIVOT",
            "UNPIVOT", "WITH", "FOR", "USING", "ESCAPE", "NATURAL", "APPLY", "EACH", "SEMI", "DISTINCT", "ALL", "EXISTS",
            "OVER", "OPTION", "CONTAINS", "WINDOW", "TOP", "ASC", "DESC", "NULLS", "ROWS", "ROW", "ONLY", "MINUS"));
    /** Words that can't stand unquoted as a name or a column. */
    private static final Set<String> STRICT = new HashSet<String>(Arrays.asList(
            "SELECT", "FROM", "WHERE", "GROUP", "ORDER", "BY", "HAVING", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS",
            "ON", "AND", "OR", "UNION", "INTERSECT", "EXCEPT", "LIMIT", "OFFSET", "AS", "INTO", "SET", "VALUES", "WHEN",
            "THEN", "ELSE", "END", "CASE", "IN", "IS", "NOT", "LIKE", "BETWEEN", "DISTINCT", "EXISTS", "ALL", "USING"));
    /** Reserved words that are still functions when a parenthesis follows. */
    private static final Set<String> FUNCTION_WORDS = new HashSet<String>(Arrays.asList("LEFT", "RIGHT", "CONTAINS"));

    protected SqlParseHelpers() {
    }

    private static Dialect dialectOf(SqlStatement stmt) {
        Dialect d = stmt == null ? null : stmt.getDialectProcessor();
        return d == null ? DEFAULT_DIALECT : d;
    }

    private static final Dialect DEFAULT_DIALECT = SqlParser.getDialectProcessor();

    public static boolean isReserved(SqlToken t) {
        return !t.Quoted && t.Kind == TokenKind.Identifier && RESERVED.contains(t.Value.toUpperCase());
    }

    private static boolean isName(SqlToken t) {
        return t.Kind == TokenKind.Identifier && !isReserved(t);
    }

    private static boolean next(SqlTokenizer t, String word) throws Exception {
        return t.LookaheadToken().equals(word);
    }

    private static boolean accept(SqlTokenizer t, String word) throws Exception {
        if (!next(t, word)) return false;
        t.NextToken();
        return true;
    }

    private static String identifier(SqlTokenizer t, String what) throws Exception {
        SqlToken tok = t.LookaheadToken();
        if (tok.IsEmpty()) throw t.MalformedSql("Expected " + what + " but statement ended prematurely.");
        if ((tok.Kind != TokenKind.Identifier && tok.Kind != TokenKind.Str) || (!tok.Quoted && STRICT.contains(tok.Value.toUpperCase())))
            throw t.MalformedSql("Expected " + what + " but found '" + tok.Value + "'.");
        t.NextToken();
        return tok.Value;
    }

    // ---------------------------------------------------------------- names and tables

    /** name(.name)*: the parts as written, without quotes. */
    public static String[] readQualifiedName(SqlTokenizer t) throws Exception {
        List<String> parts = new ArrayList<String>();
        parts.add(identifier(t, "a name"));
        while (next(t, ".")) {
            t.NextToken();
            // cat..name leaves the schema out.
            parts.add(next(t, ".") ? "" : identifier(t, "a name"));
        }
        return parts.toArray(new String[0]);
    }

    /** The last part is the name, the one before the schema, the one before that the catalog. */
    public static SqlTable toTable(String[] parts) {
        int n = parts.length;
        return SqlTable.createBuilder(n > 2 ? parts[n - 3] : null, n > 1 ? parts[n - 2] : null, parts[n - 1]).build();
    }

    public static SqlTable parseQualifiedTable(SqlTokenizer t, Dialect dialect) throws Exception {
        return toTable(readQualifiedName(t));
    }

    /** A table name: name, schema.name or catalog.schema.name. */
    public static SqlTable parseTable(SqlTokenizer t, Dialect dialect) throws Exception {
        return parseQualifiedTable(t, dialect);
    }

    /** A table name with an optional alias ([AS] alias). */
    public static SqlTable parseAliasedTable(SqlTokenizer t, Dialect dialect) throws Exception {
        return withAlias(parseQualifiedTable(t, dialect), readAlias(t, true));
    }

    public static SqlTable parseTable(SqlTokenizer t) throws Exception {
        return parseTable(t, null);
    }

    public static boolean isQuoted(String name) {
        return name != null && name.length() > 1 && (name.startsWith("[") || name.startsWith("\"") || name.startsWith("`"));
    }

    public static void skipWhitespace(SqlStatement stmt, SqlTokenizer t) {
        // The tokenizer skips blanks and comments itself.
    }

    /** A literal's text (null for NULL), or the value of a constant expression. */
    public static Object parseValue(SqlTokenizer t, SqlStatement stmt) throws Exception {
        SqlToken tok = t.LookaheadToken();
        if (tok.Kind == TokenKind.Null) {
            t.NextToken();
            return null;
        }
        if (tok.Kind == TokenKind.Str || tok.Kind == TokenKind.Number || tok.Kind == TokenKind.Bool || tok.Kind == TokenKind.Identifier) {
            t.NextToken();
            return tok.Value;
        }
        SqlExpression e = parseExpression(t, stmt);
        return e.isEvaluatable() ? e.evaluate().getValueAsString(null) : null;
    }

    private static String readAlias(SqlTokenizer t, boolean allowImplicit) throws Exception {
        if (accept(t, "AS")) return identifier(t, "an alias");
        SqlToken tok = t.LookaheadToken();
        if (allowImplicit && isName(tok)) {
            t.NextToken();
            return tok.Value;
        }
        return null;
    }

    private static SqlTable withAlias(SqlTable tb, String alias) {
        return copy(tb, alias, tb.getJoin(), tb.getCrossApply());
    }

    private static SqlTable copy(SqlTable tb, String alias, SqlJoin join, SqlCrossApply apply) {
        return SqlTable.createBuilder(tb.getCatalog(), tb.getSchema(), tb.getName()).setAlias(alias).setJoin(join)
                .setNestedJoin(tb.getNestedJoin()).setQuery(tb.getQuery()).setTableValueFunction(tb.getTableValueFunction())
                .setCrossApply(apply).setPivot(tb.getPivot()).build();
    }

    private static SqlTable parseTablePrimary(SqlTokenizer t, SqlSelectStatement owner, Dialect dialect) throws Exception {
        SqlTable tb;
        if (next(t, "(")) {
            int save = t.currentPosition();
            t.NextToken();
            if (next(t, "VALUES")) {
                t.NextToken();
                SqlCollection<SqlExpression> rows = new SqlCollection<SqlExpression>();
                do {
                    t.EnsureNextToken("(");
                    rows.add(new SqlExpressionList(parseExpressions(t, owner)));
                    t.EnsureNextToken(")");
                } while (accept(t, ","));
                t.EnsureNextToken(")");
                String alias = readAlias(t, true);
                SqlCollection<SqlExpression> cols = null;
                if (accept(t, "(")) {
                    cols = new SqlCollection<SqlExpression>();
                    for (SqlColumn c : parseColumnList(t, owner)) cols.add(c);
                    t.EnsureNextToken(")");
                }
                return SqlTable.createBuilder(SqlTableValues.VALUES_DERIVED_TABLE).setAlias(alias)
                        .setTableValueFunction(new SqlTableValues(SqlTableValues.VALUES_DERIVED_TABLE, alias, rows, cols)).build();
            }
            if (isQueryNext(t)) {
                SqlQueryStatement q = parseQuery(t, dialect);
                t.EnsureNextToken(")");
                if (owner != null) owner.getParameterList().addAll(q.getParameterList());
                String alias = readAlias(t, true);
                // A derived table without an alias goes by the placeholder NESTED_QUERY.
                return SqlTable.createNestedQueryBuilder(q).setAlias(alias == null ? SqlTable.NESTED_QUERY : alias).build();
            }
            t.Backtrack(save);
            t.NextToken();
            SqlTable inner = parseTableReference(t, owner, dialect);
            t.EnsureNextToken(")");
            String alias = readAlias(t, true);
            return SqlTable.createBuilder("NESTED_JOIN").setAlias(alias).setNestedJoin(inner).build();
        }
        String[] parts = readQualifiedName(t);
        SqlTable named = toTable(parts);
        if (next(t, "(")) {
            t.NextToken();
            SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
            if (!next(t, ")")) args.addAll(Arrays.asList(parseExpressions(t, owner)));
            t.EnsureNextToken(")");
            String alias = readAlias(t, true);
            SqlCollection<SqlExpression> cols = null;
            if (alias != null && accept(t, "(")) {
                cols = new SqlCollection<SqlExpression>();
                for (SqlColumn c : parseColumnList(t, owner)) cols.add(c);
                t.EnsureNextToken(")");
            }
            tb = SqlTable.createBuilder(named.getCatalog(), named.getSchema(), named.getName()).setAlias(alias)
                    .setTableValueFunction(new SqlTableValues(named.getName(), alias, args, cols)).build();
        } else {
            tb = withAlias(named, readAlias(t, true));
        }
        return tb;
    }

    private static SqlTable parseTableWithApply(SqlTokenizer t, SqlSelectStatement owner, Dialect dialect) throws Exception {
        SqlTable tb = parseTablePrimary(t, owner, dialect);
        if (next(t, "PIVOT") || next(t, "UNPIVOT")) {
            // The alias after the clause is read as a table's alias is: [AS] alias, never a keyword.
            tb = new SqlPIVOTExtension() {
                @Override
                protected String readOptionalAlias(SqlTokenizer tokenizer, Dialect d) throws Exception {
                    return readAlias(tokenizer, true);
                }
            }.readPivotTable(tb, owner, t, dialect == null ? DEFAULT_DIALECT : dialect);
        }
        return withApplies(t, tb, owner, dialect);
    }

    /** CROSS APPLY / OUTER APPLY items that follow, chained onto tb. */
    private static SqlTable withApplies(SqlTokenizer t, SqlTable tb, SqlSelectStatement owner, Dialect dialect) throws Exception {
        List<Object[]> applies = new ArrayList<Object[]>();
        while (true) {
            int save = t.currentPosition();
            SqlToken w = t.NextToken();
            if ((w.equals("CROSS") || w.equals("OUTER")) && accept(t, "APPLY")) {
                applies.add(new Object[]{parseTablePrimary(t, owner, dialect), w.equals("OUTER")});
            } else {
                t.Backtrack(save);
                break;
            }
        }
        if (applies.isEmpty()) return tb;
        SqlCrossApply chain = null;
        for (int i = applies.size() - 1; i >= 0; i--) chain = new SqlCrossApply((SqlTable) applies.get(i)[0], (Boolean) applies.get(i)[1], chain);
        return copy(tb, tb.getAlias(), tb.getJoin(), chain);
    }

    /** A FROM item with its joins: the first table carries the join to the next, and so on. */
    public static SqlTable parseTableReference(SqlTokenizer t, SqlSelectStatement owner, Dialect dialect) throws Exception {
        List<SqlTable> tables = new ArrayList<SqlTable>();
        List<Object[]> joins = new ArrayList<Object[]>();
        tables.add(parseTableWithApply(t, owner, dialect));
        while (true) {
            int save = t.currentPosition();
            JoinType type = null;
            boolean outer = false;
            SqlToken w = t.NextToken();
            if (w.equals("JOIN")) type = JoinType.INNER;
            else if (w.equals("INNER")) type = JoinType.INNER;
            else if (w.equals("CROSS")) type = JoinType.CROSS;
            else if (w.equals("NATURAL")) type = JoinType.NATURAL;
            else if (w.equals("LEFT")) {
                if (accept(t, "SEMI")) type = JoinType.LEFT_SEMI;
                else type = JoinType.LEFT;
            } else if (w.equals("RIGHT")) type = JoinType.RIGHT;
            else if (w.equals("FULL")) type = JoinType.FULL;
            if (type == null || (type == JoinType.CROSS && next(t, "APPLY"))) {
                t.Backtrack(save);
                break;
            }
            if (!w.equals("JOIN")) {
                if (type == JoinType.LEFT || type == JoinType.RIGHT || type == JoinType.FULL) outer = accept(t, "OUTER");
                t.EnsureNextToken("JOIN");
            }
            boolean each = accept(t, "EACH");
            SqlTable right = parseTableWithApply(t, owner, dialect);
            SqlConditionNode on = null;
            if (accept(t, "ON")) {
                on = toCondition(parseExpression(t, owner));
                right = withApplies(t, right, owner, dialect);
            }
            tables.add(right);
            joins.add(new Object[]{type, on, each, outer});
        }
        SqlTable result = tables.get(tables.size() - 1);
        for (int i = tables.size() - 2; i >= 0; i--) {
            Object[] j = joins.get(i);
            SqlTable left = tables.get(i);
            result = copy(left, left.getAlias(), new SqlJoin((JoinType) j[0], result, (SqlConditionNode) j[1], (Boolean) j[2], (Boolean) j[3]), left.getCrossApply());
        }
        return result;
    }

    /** The FROM list (FROM itself already read) into the select's tables. */
    public static void parseFromClause(Dialect dialect, SqlSelectStatement select, SqlTokenizer t) throws Exception {
        SqlCollection<SqlTable> tables = new SqlCollection<SqlTable>();
        do {
            tables.add(parseTableReference(t, select, dialect));
        } while (accept(t, ","));
        select.setTables(tables);
    }

    // ---------------------------------------------------------------- queries

    /** True when a query (SELECT, WITH or a parenthesized query) comes next. */
    public static boolean isQueryNext(SqlTokenizer t) throws Exception {
        int save = t.currentPosition();
        try {
            while (accept(t, "(")) {
            }
            SqlToken tok = t.LookaheadToken();
            return tok.equals("SELECT") || tok.equals("WITH");
        } finally {
            t.Backtrack(save);
        }
    }

    public static SqlQueryStatement parseQueryStatement(SqlTokenizer t, Dialect dialect) throws Exception {
        return parseQuery(t, dialect);
    }

    /** [WITH ctes] select (UNION [ALL]|INTERSECT|EXCEPT select)* [ORDER BY] [LIMIT/OFFSET/FETCH]. */
    public static SqlQueryStatement parseQuery(SqlTokenizer t, Dialect dialect) throws Exception {
        SqlCollection<SqlCommonTableExpression> with = null;
        if (accept(t, "WITH")) {
            with = new SqlCollection<SqlCommonTableExpression>();
            accept(t, "RECURSIVE");
            do {
                String name = identifier(t, "a common table expression name");
                SqlCollection<SqlColumn> cols = null;
                if (accept(t, "(")) {
                    cols = parseColumnList(t, null);
                    t.EnsureNextToken(")");
                }
                t.EnsureNextToken("AS");
                t.EnsureNextToken("(");
                SqlQueryStatement q = parseQuery(t, dialect);
                t.EnsureNextToken(")");
                with.add(new SqlCommonTableExpression(name, cols, q));
            } while (accept(t, ","));
        }
        SqlQueryStatement q = parseQueryTerm(t, dialect);
        while (true) {
            String op = null;
            if (accept(t, "UNION")) {
                op = accept(t, "ALL") ? "UNION ALL" : "UNION";
                if (op.equals("UNION")) accept(t, "DISTINCT");
            }
            else if (accept(t, "INTERSECT")) op = "INTERSECT";
            else if (accept(t, "EXCEPT") || accept(t, "MINUS")) op = "EXCEPT";
            if (op == null) break;
            SqlQueryStatement right = parseQueryTerm(t, dialect);
            SqlSelectUnionStatement u = new SqlSelectUnionStatement(q, right, op, dialect);
            u.getParameterList().addAll(q.getParameterList());
            u.getParameterList().addAll(right.getParameterList());
            q = u;
        }
        if (with != null) q.setWithClause(with);
        parseOrderBy(q, t);
        int pos = t.currentPosition();
        (dialect == null ? DEFAULT_DIALECT : dialect).parseLimit(t, q);
        if (t.currentPosition() == pos) parseOffset(q, t);
        return q;
    }

    private static SqlQueryStatement parseQueryTerm(SqlTokenizer t, Dialect dialect) throws Exception {
        if (next(t, "(")) return parseSubquery(t, dialect);
        return parseSelect(t, dialect);
    }

    /** SELECT [DISTINCT] [TOP n] columns [INTO t] [FROM ...] [WHERE] [GROUP [EACH] BY] [HAVING]. */
    public static SqlSelectStatement parseSelect(SqlTokenizer t, Dialect dialect) throws Exception {
        t.EnsureNextToken("SELECT");
        SqlSelectStatement s = new SqlSelectStatement(dialect);
        boolean distinct = accept(t, "DISTINCT");
        if (!distinct) accept(t, "ALL");
        SqlExpression top = null;
        if (accept(t, "TOP")) {
            top = accept(t, "(") ? parseExpressionAndClose(t, s) : parsePrimary(t, s);
        }
        SqlCollection<SqlColumn> cols = readColumns(t, s);
        if (accept(t, "INTO")) {
            SqlSelectIntoStatement into = new SqlSelectIntoStatement(dialect);
            into.setIntoTable(parseQualifiedTable(t, dialect));
            into.getParameterList().addAll(s.getParameterList());
            s = into;
        }
        s.setColumns(cols);
        s.setDistinct(distinct);
        if (top != null) s.setLimitExpr(top);
        if (accept(t, "FROM")) parseFromClause(dialect, s, t);
        s.setCriteria(parseCriteria(t, s));
        if (next(t, "GROUP")) {
            t.NextToken();
            boolean each = accept(t, "EACH");
            t.EnsureNextToken("BY");
            s.setGroupByClause(SqlCollection.of(parseExpressions(t, s)), each);
        }
        if (accept(t, "HAVING")) s.setHavingClause(toCondition(parseExpression(t, s)));
        return s;
    }

    private static SqlExpression parseExpressionAndClose(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlExpression e = parseExpression(t, s);
        t.EnsureNextToken(")");
        return e;
    }

    /** ( query ) */
    public static SqlQueryStatement parseSubquery(SqlTokenizer t, Dialect dialect) throws Exception {
        t.EnsureNextToken("(");
        SqlQueryStatement q = parseQuery(t, dialect);
        t.EnsureNextToken(")");
        return q;
    }

    /** The select list: *, t.*, or expression [[AS] alias], separated by commas. */
    public static SqlCollection<SqlColumn> readColumns(SqlTokenizer t, SqlStatement stmt) throws Exception {
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        do {
            if (accept(t, "*")) {
                cols.add(new SqlWildcardColumn());
                continue;
            }
            SqlExpression e = parseExpression(t, stmt);
            if (e instanceof SqlWildcardColumn) {
                cols.add((SqlWildcardColumn) e);
                continue;
            }
            String alias = readAlias(t, true);
            cols.add(toColumn(e, alias));
        } while (accept(t, ","));
        return cols;
    }

    /** Wraps an expression of a select list as a column with the alias given (or none). */
    public static SqlColumn toColumn(SqlExpression e, String alias) {
        boolean has = alias != null;
        if (e instanceof SqlAnalyticFormulaColumn) {
            SqlAnalyticFormulaColumn f = (SqlAnalyticFormulaColumn) e;
            return has ? new SqlAnalyticFormulaColumn(f.getColumnName(), alias, f.getParameters(), true, f.getOverClause(), f.getNullPolicy()) : f;
        }
        if (e instanceof SqlFormulaColumn) {
            SqlFormulaColumn f = (SqlFormulaColumn) e;
            return has ? new SqlFormulaColumn(f.getColumnName(), alias, f.getParameters(), true, f.getOverClause()) : f;
        }
        if (e instanceof SqlGeneralColumn && ((SqlGeneralColumn) e).getValueExpr() == null) {
            SqlGeneralColumn c = (SqlGeneralColumn) e;
            return has ? new SqlGeneralColumn(c.getTable(), c.getColumnName(), alias, null, true) : c;
        }
        if (e instanceof SqlColumn && !has) return (SqlColumn) e;
        if (e instanceof SqlValueExpression) return new SqlConstantColumn(alias, (SqlValueExpression) e, has);
        if (e instanceof SqlOperationExpression) return new SqlOperationColumn(alias, (SqlOperationExpression) e, has);
        if (e instanceof SqlSubQueryExpression) return new SqlSubQueryColumn(alias, has, (SqlSubQueryExpression) e);
        if (e instanceof SqlCriteria && (((SqlCriteria) e).getOperator() == ComparisonType.DISTINCT_FROM || ((SqlCriteria) e).getOperator() == ComparisonType.NOT_DISTINCT_FROM)) {
            SqlCriteria c = (SqlCriteria) e;
            return new SqlDistinctFromColumn(alias, alias, c.getLeft(), c.getRight(), c.getOperator() == ComparisonType.NOT_DISTINCT_FROM);
        }
        return new SqlGeneralColumn(null, alias, alias, e, has);
    }

    /** name, name, ... (up to, not including, the closing parenthesis). */
    public static SqlCollection<SqlColumn> parseColumnList(SqlTokenizer t, SqlStatement stmt) throws Exception {
        SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
        do {
            String[] parts = readQualifiedName(t);
            SqlTable tb = parts.length > 1 ? toTable(Arrays.copyOf(parts, parts.length - 1)) : null;
            cols.add(new SqlGeneralColumn(tb, parts[parts.length - 1]));
        } while (accept(t, ","));
        return cols;
    }

    /** [WHERE condition]: null when no WHERE follows. */
    public static SqlConditionNode parseCriteria(SqlTokenizer t, SqlStatement stmt) throws Exception {
        if (!accept(t, "WHERE")) return null;
        return toCondition(parseExpression(t, stmt));
    }

    public static SqlConditionNode parseCondition(SqlTokenizer t, SqlStatement stmt) throws Exception {
        return parseCriteria(t, stmt);
    }

    /** Clauses that may close a statement: OPTION (...) is read and dropped. */
    public static void parseOptions(SqlStatement stmt, SqlTokenizer t) throws Exception {
        if (next(t, "OPTION")) {
            int save = t.currentPosition();
            t.NextToken();
            if (!accept(t, "(")) {
                t.Backtrack(save);
                return;
            }
            int depth = 1;
            while (depth > 0) {
                SqlToken tok = t.NextToken();
                if (tok.IsEmpty()) throw t.MalformedSql("Expected ')' but statement ended prematurely.");
                if (tok.Kind == TokenKind.Open) depth++;
                if (tok.Kind == TokenKind.Close) depth--;
            }
        }
    }

    public static void parseRemainder(SqlStatement stmt, SqlTokenizer t) throws Exception {
        parseOptions(stmt, t);
    }

    /** [OUTPUT columns [INTO table]]: null when no OUTPUT follows. */
    public static SqlOutputClause parseOutputClause(SqlTokenizer t, SqlStatement stmt) throws Exception {
        if (!accept(t, "OUTPUT")) return null;
        SqlCollection<SqlColumn> cols = readColumns(t, stmt);
        SqlTable into = accept(t, "INTO") ? parseQualifiedTable(t, stmt.getDialectProcessor()) : null;
        return new SqlOutputClause(cols, into);
    }

    /** [ORDER BY expr [ASC|DESC] [NULLS FIRST|LAST], ...] */
    public static void parseOrderBy(SqlQueryStatement q, SqlTokenizer t) throws Exception {
        if (!next(t, "ORDER")) return;
        t.NextToken();
        t.EnsureNextToken("BY");
        q.setOrderBy(parseOrderSpecs(t, q));
    }

    private static SqlCollection<SqlOrderSpec> parseOrderSpecs(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlCollection<SqlOrderSpec> specs = new SqlCollection<SqlOrderSpec>();
        do {
            SqlExpression e = parseExpression(t, s);
            SortOrder order = SortOrder.Asc;
            if (accept(t, "DESC")) order = SortOrder.Desc;
            else accept(t, "ASC");
            boolean hasNulls = false, first = false;
            if (accept(t, "NULLS")) {
                hasNulls = true;
                if (accept(t, "FIRST")) first = true;
                else t.EnsureNextToken("LAST");
            }
            specs.add(new SqlOrderSpec(e, order, first, hasNulls));
        } while (accept(t, ","));
        return specs;
    }

    /** [OFFSET n [ROW|ROWS]] [FETCH FIRST|NEXT n ROW|ROWS ONLY] */
    public static void parseOffset(SqlQueryStatement q, SqlTokenizer t) throws Exception {
        SqlOffsetFetch of = null;
        if (accept(t, "OFFSET")) {
            SqlExpression off = parseExpression(t, q);
            boolean rows = accept(t, "ROWS") || accept(t, "ROW");
            q.setOffsetExpr(off);
            of = new SqlOffsetFetch(off, rows);
        }
        if (next(t, "FETCH")) {
            t.NextToken();
            boolean first = accept(t, "FIRST");
            if (!first) t.EnsureNextToken("NEXT");
            SqlExpression n = parseExpression(t, q);
            boolean rows = accept(t, "ROWS");
            if (!rows) t.EnsureNextToken("ROW");
            t.EnsureNextToken("ONLY");
            q.setLimitExpr(n);
            if (of == null) of = new SqlOffsetFetch(null, false);
            of.setFetchExpr(n, first, rows);
        }
        if (of != null) q.setOffsetFetch(of);
    }

    /** ( name type [(size[, scale])] [NOT NULL|NULL] [PRIMARY KEY] [AUTO_INCREMENT|IDENTITY] [DEFAULT v], ... ) */
    public static void parseColumnDefinitions(SqlTokenizer t, SqlCollection<SqlColumnDefinition> defs, Dialect dialect) throws Exception {
        t.EnsureNextToken("(");
        do {
            SqlToken first = t.LookaheadToken();
            if (first.equals("PRIMARY") && !first.Quoted) {
                t.NextToken();
                t.EnsureNextToken("KEY");
                t.EnsureNextToken("(");
                for (SqlColumn key : parseColumnList(t, null)) {
                    for (SqlColumnDefinition d : defs) if (d.ColumnName.equalsIgnoreCase(key.getColumnName())) d.IsKey = true;
                }
                t.EnsureNextToken(")");
                continue;
            }
            defs.add(parseColumnDefinition(t));
        } while (accept(t, ","));
        t.EnsureNextToken(")");
    }

    public static SqlColumnDefinition parseColumnDefinition(SqlTokenizer t) throws Exception {
        SqlColumnDefinition d = new SqlColumnDefinition();
        d.ColumnName = identifier(t, "a column name");
        SqlToken type = t.LookaheadToken();
        if (type.Kind != TokenKind.Identifier || isReserved(type)) return d;
        StringBuilder tn = new StringBuilder(t.NextToken().Value);
        while (t.LookaheadToken().Kind == TokenKind.Identifier && isTypeWord(t.LookaheadToken())) tn.append(' ').append(t.NextToken().Value);
        d.DataType = tn.toString();
        if (accept(t, "(")) {
            d.ColumnSize = t.NextToken().Value;
            if (accept(t, ",")) d.Scale = t.NextToken().Value;
            t.EnsureNextToken(")");
        }
        while (true) {
            if (accept(t, "NOT")) {
                t.EnsureNextToken("NULL");
                d.IsNullable = false;
            } else if (t.LookaheadToken().Kind == TokenKind.Null) {
                t.NextToken();
                d.IsNullable = true;
            } else if (accept(t, "PRIMARY")) {
                t.EnsureNextToken("KEY");
                d.IsKey = true;
            } else if (accept(t, "AUTO_INCREMENT") || accept(t, "AUTOINCREMENT") || accept(t, "IDENTITY")) {
                d.AutoIncrement = true;
            } else if (accept(t, "DEFAULT")) {
                SqlToken v = t.NextToken();
                d.DefaultValue = v.Kind == TokenKind.Null ? null : v.Value;
            } else {
                break;
            }
        }
        return d;
    }

    private static boolean isTypeWord(SqlToken t) {
        String v = t.Value.toUpperCase();
        return v.equals("PRECISION") || v.equals("VARYING") || v.equals("VARCHAR") || v.equals("ZONE") || v.equals("TIME");
    }

    /** INSERT|UPSERT INTO table [(columns)] VALUES (row), ... | query */
    public static void parseXsert(SqlXsertStatement s, SqlTokenizer t) throws Exception {
        t.NextToken(); // INSERT or UPSERT
        accept(t, "INTO");
        SqlToken name = t.LookaheadToken();
        if (name.IsEmpty()) throw t.MalformedSql("Expected table name but statement ended prematurely.");
        s.setTable(parseQualifiedTable(t, s.getDialectProcessor()));
        SqlCollection<SqlColumn> names = new SqlCollection<SqlColumn>();
        if (next(t, "(") && !isQueryNext(t)) {
            t.NextToken();
            names = parseColumnList(t, s);
            t.EnsureNextToken(")");
        }
        if (accept(t, "VALUES")) {
            SqlCollection<SqlExpression[]> rows = new SqlCollection<SqlExpression[]>();
            do {
                t.EnsureNextToken("(");
                SqlExpression[] row = parseExpressions(t, s);
                t.EnsureNextToken(")");
                if (names.size() > 0 && row.length != names.size()) throw t.MalformedSql("SQL column count does not match.");
                rows.add(row);
            } while (accept(t, ","));
            s.setValues(rows);
            SqlCollection<SqlColumn> cols = new SqlCollection<SqlColumn>();
            for (int i = 0; i < names.size(); i++) {
                SqlColumn n = names.get(i);
                cols.add(rows.size() == 1 ? new SqlGeneralColumn(n.getColumnName(), rows.get(0)[i]) : n);
            }
            s.setColumns(cols);
        } else if (isQueryNext(t)) {
            SqlQueryStatement q = parseQuery(t, s.getDialectProcessor());
            if (names.size() > 0 && !q.isAsteriskQuery() && q.getColumns().size() != names.size()) throw t.MalformedSql("SQL column count does not match.");
            s.setSelect(q);
            s.setValues(new SqlCollection<SqlExpression[]>());
            s.setColumns(names);
            s.getParameterList().addAll(q.getParameterList());
        } else {
            SqlToken tok = t.LookaheadToken();
            throw t.MalformedSql("Expected VALUES or a query but found '" + (tok.IsEmpty() ? "end of statement" : tok.Value) + "'.");
        }
    }

    // ---------------------------------------------------------------- expressions

    public static boolean isParameter(SqlExpression e) {
        return e instanceof SqlValueExpression && ((SqlValueExpression) e).isParameter();
    }

    public static boolean isValueExpression(SqlExpression e) {
        return e instanceof SqlValueExpression;
    }

    /** expr, expr, ... */
    public static SqlExpression[] parseExpressions(SqlTokenizer t, SqlStatement s) throws Exception {
        List<SqlExpression> list = new ArrayList<SqlExpression>();
        do {
            list.add(parseExpression(t, s));
        } while (accept(t, ","));
        return list.toArray(new SqlExpression[0]);
    }

    /** A condition as is; any other expression as a test of its truth (NONE). */
    public static SqlConditionNode toCondition(SqlExpression e) {
        if (e instanceof SqlConditionNode) return (SqlConditionNode) e;
        return new SqlCriteria(e, ComparisonType.NONE, null);
    }

    /** A full expression: conditions (OR, AND, NOT, comparisons) included. */
    public static SqlExpression parseExpression(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlExpression left = parseAnd(t, s);
        while (accept(t, "OR")) left = new SqlCondition(left, SqlLogicalOperator.Or, parseAnd(t, s));
        return left;
    }

    private static SqlExpression parseAnd(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlExpression left = parseNot(t, s);
        while (accept(t, "AND")) left = new SqlCondition(left, SqlLogicalOperator.And, parseNot(t, s));
        return left;
    }

    private static SqlExpression parseNot(SqlTokenizer t, SqlStatement s) throws Exception {
        if (accept(t, "NOT")) return new SqlConditionNot(parseNot(t, s));
        return parsePredicate(t, s);
    }

    private static ComparisonType comparison(SqlToken tok) {
        if (tok.Kind != TokenKind.Operator) return null;
        switch (tok.Value) {
            case "=": return ComparisonType.EQUAL;
            case ">=": return ComparisonType.BIGGER_EQUAL;
            case ">": return ComparisonType.BIGGER;
            case "<=": return ComparisonType.SMALLER_EQUAL;
            case "<": return ComparisonType.SMALLER;
            case "<>": case "!=": return ComparisonType.NOT_EQUAL;
            default: return null;
        }
    }

    private static SqlExpression parsePredicate(SqlTokenizer t, SqlStatement s) throws Exception {
        Dialect d = dialectOf(s);
        if (next(t, "EXISTS")) {
            t.NextToken();
            return new SqlConditionExists(parseNestedSubquery(t, s, d));
        }
        SqlExpression left = parseAdditive(t, s);
        SqlToken tok = t.LookaheadToken();
        ComparisonType cmp = comparison(tok);
        if (cmp != null) {
            t.NextToken();
            boolean all = next(t, "ALL");
            if (all || next(t, "ANY") || next(t, "SOME")) {
                t.NextToken();
                return new SqlConditionInSelect(left, parseNestedSubquery(t, s, d), all, cmp);
            }
            return new SqlCriteria(left, cmp, parseAdditive(t, s));
        }
        if (tok.equals("IS")) {
            t.NextToken();
            boolean not = accept(t, "NOT");
            if (accept(t, "DISTINCT")) {
                t.EnsureNextToken("FROM");
                return new SqlCriteria(left, not ? ComparisonType.NOT_DISTINCT_FROM : ComparisonType.DISTINCT_FROM, parseAdditive(t, s));
            }
            SqlToken v = t.NextToken();
            SqlValueExpression right;
            if (v.Kind == TokenKind.Null) right = SqlValueExpression.getNullValueInstance();
            else if (v.Kind == TokenKind.Bool) right = new SqlValueExpression(SqlValueType.BOOLEAN, v.Value.toUpperCase());
            else throw t.MalformedSql("Expected NULL after IS but found '" + v.Value + "'.");
            return new SqlCriteria(left, not ? ComparisonType.IS_NOT : ComparisonType.IS, right);
        }
        boolean not = false;
        int save = t.currentPosition();
        if (tok.equals("NOT")) {
            t.NextToken();
            not = true;
            tok = t.LookaheadToken();
            if (!tok.equals("LIKE") && !tok.equals("IN") && !tok.equals("BETWEEN")) {
                t.Backtrack(save);
                return left;
            }
        }
        if (tok.equals("LIKE")) {
            t.NextToken();
            SqlExpression pattern = parseAdditive(t, s);
            SqlExpression escape = accept(t, "ESCAPE") ? parseAdditive(t, s) : null;
            SqlCriteria c = new SqlCriteria(left, ComparisonType.LIKE, null, pattern, escape);
            return not ? new SqlConditionNot(c) : c;
        }
        if (tok.equals("IN")) {
            t.NextToken();
            if (isQueryNext(t)) {
                SqlConditionInSelect c = new SqlConditionInSelect(left, parseNestedSubquery(t, s, d), false, ComparisonType.IN);
                return not ? new SqlConditionNot(c) : c;
            }
            t.EnsureNextToken("(");
            SqlExpression[] list = next(t, ")") ? new SqlExpression[0] : parseExpressions(t, s);
            t.EnsureNextToken(")");
            return new SqlCriteria(left, not ? ComparisonType.NOT_IN : ComparisonType.IN, new SqlExpressionList(list));
        }
        if (tok.equals("BETWEEN")) {
            t.NextToken();
            SqlExpression low = parseAdditive(t, s);
            t.EnsureNextToken("AND");
            SqlExpression high = parseAdditive(t, s);
            SqlCondition c = new SqlCondition(new SqlCriteria(left, ComparisonType.BIGGER_EQUAL, low), SqlLogicalOperator.And,
                    new SqlCriteria((SqlExpression) left.clone(), ComparisonType.SMALLER_EQUAL, high));
            return not ? new SqlConditionNot(c) : c;
        }
        if (tok.equals("CONTAINS") && !next2IsOpen(t)) {
            t.NextToken();
            return new SqlCriteria(left, ComparisonType.CONTAINS, parseAdditive(t, s));
        }
        return left;
    }

    private static boolean next2IsOpen(SqlTokenizer t) throws Exception {
        int save = t.currentPosition();
        t.NextToken();
        boolean open = next(t, "(");
        t.Backtrack(save);
        return open;
    }

    private static SqlExpression parseAdditive(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlExpression left = parseMultiplicative(t, s);
        while (true) {
            SqlToken tok = t.LookaheadToken();
            SqlOperationType op = null;
            if (tok.Kind == TokenKind.Operator) {
                switch (tok.Value) {
                    case "+": op = SqlOperationType.PLUS; break;
                    case "-": op = SqlOperationType.MINUS; break;
                    case "||": op = SqlOperationType.CONCAT; break;
                    case "&": op = SqlOperationType.BITAND; break;
                    case "|": op = SqlOperationType.BITOR; break;
                    case "^": op = SqlOperationType.BITXOR; break;
                    default: break;
                }
            }
            if (op == null) return left;
            t.NextToken();
            left = new SqlOperationExpression(op, left, parseMultiplicative(t, s));
        }
    }

    private static SqlExpression parseMultiplicative(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlExpression left = parseUnary(t, s);
        while (true) {
            SqlToken tok = t.LookaheadToken();
            SqlOperationType op = null;
            if (tok.Kind == TokenKind.Operator) {
                if (tok.Value.equals("*")) op = SqlOperationType.MULTIPLY;
                else if (tok.Value.equals("/")) op = SqlOperationType.DIVIDE;
                else if (tok.Value.equals("%")) op = SqlOperationType.MODULUS;
            }
            if (op == null) return left;
            t.NextToken();
            left = new SqlOperationExpression(op, left, parseUnary(t, s));
        }
    }

    private static SqlExpression parseUnary(SqlTokenizer t, SqlStatement s) throws Exception {
        SqlToken tok = t.LookaheadToken();
        if (tok.Kind == TokenKind.Operator && (tok.Value.equals("-") || tok.Value.equals("+"))) {
            t.NextToken();
            SqlToken n = t.LookaheadToken();
            if (n.Kind == TokenKind.Number) {
                t.NextToken();
                return postfix(t, s, new SqlValueExpression(SqlValueType.NUMBER, tok.Value.equals("-") ? "-" + n.Value : n.Value));
            }
            SqlExpression operand = parseUnary(t, s);
            return tok.Value.equals("-") ? new SqlOperationExpression(SqlOperationType.MULTIPLY, new SqlValueExpression(SqlValueType.NUMBER, "-1"), operand) : operand;
        }
        return postfix(t, s, parsePrimary(t, s));
    }

    private static SqlExpression postfix(SqlTokenizer t, SqlStatement s, SqlExpression e) throws Exception {
        while (next(t, "::")) {
            t.NextToken();
            SqlCollection<SqlExpression> p = new SqlCollection<SqlExpression>();
            p.add(e);
            readTypeName(t, p);
            e = new SqlFormulaColumn("CAST", p);
        }
        return e;
    }

    /** type [(precision[, scale])] into CAST's parameters. */
    private static void readTypeName(SqlTokenizer t, SqlCollection<SqlExpression> p) throws Exception {
        StringBuilder type = new StringBuilder(identifier(t, "a type name"));
        while (t.LookaheadToken().Kind == TokenKind.Identifier && isTypeWord(t.LookaheadToken())) type.append(' ').append(t.NextToken().Value);
        p.add(new SqlValueExpression(SqlValueType.STRING, type.toString()));
        if (accept(t, "(")) {
            p.add(new SqlValueExpression(SqlValueType.NUMBER, t.NextToken().Value));
            if (accept(t, ",")) p.add(new SqlValueExpression(SqlValueType.NUMBER, t.NextToken().Value));
            t.EnsureNextToken(")");
        }
    }

    private static SqlValueExpression parameter(SqlTokenizer t, SqlToken tok, SqlStatement s, String name) {
        SqlValueExpression p = new SqlValueExpression(name);
        t.addParameter(tok.Position, p);
        if (s != null && s.getParameterList() != null) s.getParameterList().add(p);
        return p;
    }

    /** ( query ), with its parameters added to the parameter list of s. */
    private static SqlQueryStatement parseNestedSubquery(SqlTokenizer t, SqlStatement s, Dialect d) throws Exception {
        SqlQueryStatement q = parseSubquery(t, d);
        if (s != null && s.getParameterList() != null) s.getParameterList().addAll(q.getParameterList());
        return q;
    }

    /** A term: literal, parameter, column, function, CASE, CAST, subquery or parenthesized expression. */
    public static SqlExpression parsePrimary(SqlTokenizer t, SqlStatement s) throws Exception {
        Dialect d = dialectOf(s);
        SqlExpression custom = d.readTerm(t);
        if (custom != null) return custom;
        SqlToken tok = t.LookaheadToken();
        switch (tok.Kind) {
            case Empty:
                throw t.MalformedSql("Expected an expression but statement ended prematurely.");
            case Number:
                t.NextToken();
                return new SqlValueExpression(SqlValueType.NUMBER, tok.Value);
            case Str:
                t.NextToken();
                return new SqlValueExpression(SqlValueType.STRING, tok.Value);
            case Bool:
                t.NextToken();
                return new SqlValueExpression(SqlValueType.BOOLEAN, tok.Value.toUpperCase());
            case Null:
                t.NextToken();
                return SqlValueExpression.getNullValueInstance();
            case Parameter:
                t.NextToken();
                return parameter(t, tok, s, tok.Value);
            case Open: {
                if (isQueryNext(t)) {
                    return new SqlSubQueryExpression(parseNestedSubquery(t, s, d));
                }
                t.NextToken();
                SqlExpression[] list = parseExpressions(t, s);
                t.EnsureNextToken(")");
                return list.length == 1 ? list[0] : new SqlExpressionList(list);
            }
            default:
                break;
        }
        if (tok.Kind == TokenKind.Operator && tok.Value.equals("{")) return parseEscape(t, s);
        if (tok.Kind == TokenKind.Operator && tok.Value.equals("*")) {
            t.NextToken();
            return new SqlWildcardColumn();
        }
        if (tok.Kind != TokenKind.Identifier) throw t.MalformedSql("Unexpected token '" + tok.Value + "'.");
        if (!tok.Quoted) {
            String w = tok.Value.toUpperCase();
            if (w.equals("CASE")) return parseCase(t, s);
            if ((w.equals("CAST") || w.equals("TRY_CAST")) && next2IsOpen(t)) {
                t.NextToken();
                t.NextToken();
                SqlCollection<SqlExpression> p = new SqlCollection<SqlExpression>();
                p.add(parseExpression(t, s));
                t.EnsureNextToken("AS");
                readTypeName(t, p);
                t.EnsureNextToken(")");
                return new SqlFormulaColumn(w, p);
            }
            if (w.equals("INTERVAL")) return parseInterval(t, s);
            if (w.equals("EXTRACT") && next2IsOpen(t)) {
                t.NextToken();
                t.NextToken();
                SqlCollection<SqlExpression> p = new SqlCollection<SqlExpression>();
                p.add(new SqlLiteralExpression(identifier(t, "a date part").toUpperCase()));
                t.EnsureNextToken("FROM");
                p.add(parseExpression(t, s));
                t.EnsureNextToken(")");
                return new SqlFormulaColumn("EXTRACT", p);
            }
            if (STRICT.contains(w) && !(FUNCTION_WORDS.contains(w) && next2IsOpen(t))) {
                throw t.MalformedSql("Unexpected keyword '" + tok.Value + "'; expected an expression.");
            }
        }
        t.NextToken();
        if (next(t, "(")) return parseFunction(t, s, tok.Value);
        List<String> parts = new ArrayList<String>();
        parts.add(tok.Value);
        while (next(t, ".")) {
            t.NextToken();
            if (accept(t, "*")) {
                return new SqlWildcardColumn(qualifier(parts));
            }
            parts.add(identifier(t, "a column name"));
        }
        String name = parts.remove(parts.size() - 1);
        return new SqlGeneralColumn(parts.isEmpty() ? null : qualifier(parts), name);
    }

    private static SqlTable qualifier(List<String> parts) {
        int n = parts.size();
        String tn = parts.get(n - 1);
        return SqlTable.createBuilder(n > 2 ? parts.get(n - 3) : null, n > 1 ? parts.get(n - 2) : null, tn).setAlias(n == 1 ? tn : null).build();
    }

    private static SqlExpression parseFunction(SqlTokenizer t, SqlStatement s, String name) throws Exception {
        t.EnsureNextToken("(");
        SqlCollection<SqlExpression> args = new SqlCollection<SqlExpression>();
        String fn = name;
        boolean distinct = accept(t, "DISTINCT");
        if (!distinct) accept(t, "ALL");
        if (!next(t, ")")) {
            if (next(t, "*") ) {
                t.NextToken();
                args.add(new SqlWildcardColumn());
            } else {
                args.addAll(Arrays.asList(parseExpressions(t, s)));
            }
        }
        t.EnsureNextToken(")");
        if (distinct) args = new SqlCollection<SqlExpression>(Arrays.asList(new SqlFormulaColumn("DISTINCT", args)));
        String nullPolicy = null;
        int save = t.currentPosition();
        SqlToken policy = t.LookaheadToken();
        if (policy.equals("IGNORE") || policy.equals("RESPECT")) {
            t.NextToken();
            if (accept(t, "NULLS")) nullPolicy = policy.Value.toUpperCase() + " NULLS";
            else t.Backtrack(save);
        }
        if (accept(t, "OVER")) {
            t.EnsureNextToken("(");
            SqlExpression[] partition = null;
            SqlOrderSpec[] order = null;
            SqlFrameClause frame = null;
            if (accept(t, "PARTITION")) {
                t.EnsureNextToken("BY");
                partition = parseExpressions(t, s);
            }
            if (accept(t, "ORDER")) {
                t.EnsureNextToken("BY");
                order = parseOrderSpecs(t, s).toArray(new SqlOrderSpec[0]);
            }
            if (next(t, "ROWS") || next(t, "RANGE")) {
                WinFrameType type = t.NextToken().equals("ROWS") ? WinFrameType.ROWS : WinFrameType.RANGE;
                if (accept(t, "BETWEEN")) {
                    WinFrameOption start = parseFrameBound(t, s);
                    t.EnsureNextToken("AND");
                    frame = new SqlFrameClause(type, start, parseFrameBound(t, s));
                } else {
                    frame = new SqlFrameClause(type, parseFrameBound(t, s), null);
                }
            }
            t.EnsureNextToken(")");
            return new SqlAnalyticFormulaColumn(fn, null, args, false, new SqlOverClause(partition, order, frame), nullPolicy);
        }
        if (nullPolicy != null) return new SqlAnalyticFormulaColumn(fn, null, args, false, null, nullPolicy);
        return new SqlFormulaColumn(fn, args);
    }

    private static WinFrameOption parseFrameBound(SqlTokenizer t, SqlStatement s) throws Exception {
        if (accept(t, "UNBOUNDED")) {
            if (accept(t, "PRECEDING")) return new WinFrameOption(WinFrameOptionType.UNBOUNDED_PRECEDING, null);
            t.EnsureNextToken("FOLLOWING");
            return new WinFrameOption(WinFrameOptionType.UNBOUNDED_FOLLOWING, null);
        }
        if (accept(t, "CURRENT")) {
            t.EnsureNextToken("ROW");
            return new WinFrameOption(WinFrameOptionType.CURRENT_ROW, null);
        }
        SqlExpression n = parseAdditive(t, s);
        if (accept(t, "PRECEDING")) return new WinFrameOption(WinFrameOptionType.PRECEDING, n);
        t.EnsureNextToken("FOLLOWING");
        return new WinFrameOption(WinFrameOptionType.FOLLOWING, n);
    }

    /** CASE [operand] WHEN w THEN r ... [ELSE e] END as CASE(operand|null, w, r, ..., [e]). */
    private static SqlExpression parseCase(SqlTokenizer t, SqlStatement s) throws Exception {
        t.EnsureNextToken("CASE");
        SqlCollection<SqlExpression> p = new SqlCollection<SqlExpression>();
        p.add(next(t, "WHEN") ? null : parseExpression(t, s));
        if (!next(t, "WHEN")) throw t.MalformedSql("Expected WHEN in CASE expression.");
        while (accept(t, "WHEN")) {
            p.add(parseExpression(t, s));
            t.EnsureNextToken("THEN");
            p.add(parseExpression(t, s));
        }
        if (accept(t, "ELSE")) p.add(parseExpression(t, s));
        t.EnsureNextToken("END");
        return new SqlFormulaColumn("CASE", p);
    }

    /** INTERVAL [sign] value field [TO field] */
    private static SqlExpression parseInterval(SqlTokenizer t, SqlStatement s) throws Exception {
        t.NextToken();
        String sign = "+";
        if (next(t, "-") || next(t, "+")) sign = t.NextToken().Value;
        SqlExpression value = parsePrimary(t, s);
        String start = identifier(t, "an interval field").toUpperCase();
        String end = accept(t, "TO") ? identifier(t, "an interval field").toUpperCase() : null;
        return new SqlIntervalExpression(sign, value, start, end);
    }

    /** ODBC escapes: {fn f(...)}, {d '...'}, {t '...'}, {ts '...'}. */
    private static SqlExpression parseEscape(SqlTokenizer t, SqlStatement s) throws Exception {
        t.NextToken();
        SqlToken kind = t.NextToken();
        SqlExpression e;
        if (kind.equals("fn")) {
            e = parsePrimary(t, s);
        } else if (kind.equals("d") || kind.equals("t") || kind.equals("ts")) {
            SqlToken v = t.NextToken();
            if (v.Kind != TokenKind.Str) throw t.MalformedSql("Expected a date/time literal but found '" + v.Value + "'.");
            SqlValueType type = kind.equals("d") ? SqlValueType.DATE : kind.equals("t") ? SqlValueType.TIME : SqlValueType.DATETIME;
            e = new SqlValueExpression(new SqlValue(type, v.Value));
        } else {
            throw t.MalformedSql("Unknown escape '{" + kind.Value + "'.");
        }
        t.EnsureNextToken("}");
        return e;
    }
}
