package cdata.sql;

import IxriRo.SqlParseHelpers;

/**
 * Parses one SQL statement into the model and keeps it with its original text and type. The
 * dialect is asked first (Dialect.parse); otherwise the leading keyword picks the statement
 * class, which reads its own syntax. Text left after the statement (but for one ';') is an error.
 */
public class SqlParser implements ISqlCloneable {
    private static final Dialect DEFAULT_DIALECT = new Dialect();

    /** Why parsing the original text failed, for a parser built around an unparsed statement. */
    public Exception failedParseException;

    private String original;
    private SqlStatement statement;
    private StatementType statementType;

    public SqlParser(String sql) throws Exception {
        this(sql, (Dialect) null);
    }

    public SqlParser(String sql, Dialect dialect) throws Exception {
        this.original = sql;
        this.statement = parseStatement(sql, dialect == null ? DEFAULT_DIALECT : dialect);
        this.statementType = typeOf(statement);
    }

    public SqlParser(SqlStatement statement) {
        this(null, statement, typeOf(statement));
    }

    public SqlParser(String original, SqlStatement statement, StatementType type) {
        this.original = original;
        this.statement = statement;
        this.statementType = type;
    }

    public static SqlParser Parse(String sql) throws Exception {
        return new SqlParser(sql);
    }

    public static SqlParser Parse(String sql, Dialect dialect) throws Exception {
        return new SqlParser(sql, dialect);
    }

    public static SqlStatement parseStatement(String sql, Dialect dialect) throws Exception {
        SqlTokenizer t = new SqlTokenizer(sql);
        SqlStatement s = dialect.parse(t);
        if (s == null) s = dispatch(t, dialect);
        // Positional markers are named like the values bound to them by position: the first ?
        // is @p1, the second @p2, and so on in text order.
        int position = 0;
        for (SqlValueExpression p : t.getParameters()) {
            if ("?".equals(p.getParameterName())) p.setParameterName("@p" + (++position));
        }
        // Parameters of subqueries count too: the statement lists all of them in text order.
        // EXEC and CALL list their arguments themselves.
        if (!(s instanceof SqlExecStatement) && !(s instanceof SqlCallSPStatement) && !t.getParameters().isEmpty()) s.setParameterList(t.getParameters());
        if (t.LookaheadToken().equals(";")) t.NextToken();
        if (!t.EOF()) {
            throw t.MalformedSql("Unexpected token '" + t.LookaheadToken().Value + "' after the end of the statement.");
        }
        return s;
    }

    private static SqlStatement dispatch(SqlTokenizer t, Dialect d) throws Exception {
        SqlToken first = t.LookaheadToken();
        if (first.IsEmpty()) throw t.MalformedSql("The statement is empty.");
        if (SqlParseHelpers.isQueryNext(t)) return SqlParseHelpers.parseQuery(t, d);
        if (first.equals("{") || first.equals("CALL")) return new SqlCallSPStatement(t, d);
        String w = first.Quoted ? "" : first.Value.toUpperCase();
        switch (w) {
            case "INSERT": return new SqlInsertStatement(t, d);
            case "UPSERT": return new SqlUpsertStatement(t, d);
            case "UPDATE": return new SqlUpdateStatement(t, d);
            case "DELETE": return new SqlDeleteStatement(t, d);
            case "MERGE": return new SqlMergeStatement(t, d);
            case "EXEC": case "EXECUTE": return new SqlExecStatement(t, d);
            case "USE": return new SqlUseStatement(t, d);
            case "GETDELETED": return new SqlGetDeletedStatement(t, d);
            case "CACHE": return new SqlCacheStatement(t, d);
            case "REPLICATE": return new SqlReplicateStatement(t, d);
            case "NATIVEEXECUTE": return new SqlNativeExecuteStatement(t, d);
            case "RESET": return new SqlPassThroughStatement(t, d); // RESET SCHEMA CACHE: a command, kept as its text
            case "CREATE": {
                String kind = wordAfter(t, 1);
                if (kind.equals("SCHEMA")) return new SqlCreateSchemaStatement(t, d);
                if (kind.equals("VIEW") || ((kind.equals("LOCAL") || kind.equals("DERIVED")) && wordAfter(t, 2).equals("VIEW")))
                    return new SqlCreateViewStatement(t, d);
                return new SqlCreateTableStatement(t, d);
            }
            case "DROP":
                if (wordAfter(t, 1).equals("SCHEMA")) return new SqlDropSchemaStatement(t, d);
                return new SqlDropStatement(t, d);
            case "ALTER":
                return parseAlter(t, d);
            default:
                throw t.MalformedSql("Unknown statement beginning with '" + first.Value + "'.");
        }
    }

    private static String wordAfter(SqlTokenizer t, int n) throws Exception {
        int save = t.currentPosition();
        for (int i = 0; i < n; i++) t.NextToken();
        SqlToken tok = t.LookaheadToken();
        t.Backtrack(save);
        return tok.Quoted ? "" : tok.Value.toUpperCase();
    }

    /** ALTER TABLE [IF EXISTS] t ADD|DROP|ALTER [COLUMN] ... | RENAME [COLUMN a] TO b | DROP CONSTRAINT c; ALTER [LOCAL] VIEW v AS query. */
    private static SqlStatement parseAlter(SqlTokenizer t, Dialect d) throws Exception {
        t.EnsureNextToken("ALTER");
        boolean local = accept(t, "LOCAL");
        if (local || t.LookaheadToken().equals("VIEW")) {
            t.EnsureNextToken("VIEW");
            SqlAlterViewStatement v = new SqlAlterViewStatement(d);
            v.setLocalView(local);
            v.setTable(SqlParseHelpers.parseQualifiedTable(t, d));
            t.EnsureNextToken("AS");
            v.setViewQuery(SqlParseHelpers.parseQuery(t, d));
            return v;
        }
        t.EnsureNextToken("TABLE");
        SqlAlterTableStatement a = new SqlAlterTableStatement(d);
        if (t.LookaheadToken().equals("IF")) {
            t.NextToken();
            t.EnsureNextToken("EXISTS");
            a.setIfExists(true);
        }
        a.setTable(SqlParseHelpers.parseQualifiedTable(t, d));
        SqlToken verb = t.NextToken();
        if (verb.equals("ADD")) {
            boolean col = accept(t, "COLUMN");
            boolean ifNot = false;
            if (accept(t, "IF")) {
                t.EnsureNextToken("NOT");
                t.EnsureNextToken("EXISTS");
                ifNot = true;
            }
            a.setAlterTableAction(new AddColumnAction(definitions(t, d), col, ifNot));
        } else if (verb.equals("ALTER") || verb.equals("MODIFY")) {
            accept(t, "COLUMN");
            a.setAlterTableAction(new AlterColumnAction(definitions(t, d)));
        } else if (verb.equals("DROP")) {
            if (accept(t, "CONSTRAINT")) {
                a.setAlterTableAction(new DropConstraintAction(SqlParseHelpers.parseQualifiedTable(t, d)));
            } else {
                accept(t, "COLUMN");
                SqlCollection<SqlColumnDefinition> cols = new SqlCollection<SqlColumnDefinition>();
                do {
                    SqlColumnDefinition c = new SqlColumnDefinition();
                    c.ColumnName = t.NextToken().Value;
                    cols.add(c);
                } while (accept(t, ","));
                a.setAlterTableAction(new DropColumnAction(cols, accept(t, "CASCADE")));
            }
        } else if (verb.equals("RENAME")) {
            if (accept(t, "COLUMN") || !t.LookaheadToken().equals("TO")) {
                SqlGeneralColumn from = new SqlGeneralColumn(t.NextToken().Value);
                t.EnsureNextToken("TO");
                a.setAlterTableAction(new ReNameColumnAction(from, new SqlGeneralColumn(t.NextToken().Value)));
            } else {
                t.EnsureNextToken("TO");
                a.setAlterTableAction(new ReNameTableAction(SqlParseHelpers.parseQualifiedTable(t, d)));
            }
        } else {
            throw t.MalformedSql("Expected ADD, ALTER, DROP or RENAME but found '" + verb.Value + "'.");
        }
        return a;
    }

    private static SqlCollection<SqlColumnDefinition> definitions(SqlTokenizer t, Dialect d) throws Exception {
        SqlCollection<SqlColumnDefinition> defs = new SqlCollection<SqlColumnDefinition>();
        if (t.LookaheadToken().equals("(")) {
            SqlParseHelpers.parseColumnDefinitions(t, defs, d);
        } else {
            do {
                defs.add(SqlParseHelpers.parseColumnDefinition(t));
            } while (accept(t, ","));
        }
        return defs;
    }

    private static boolean accept(SqlTokenizer t, String w) throws Exception {
        if (!t.LookaheadToken().equals(w)) return false;
        t.NextToken();
        return true;
    }

    public static StatementType typeOf(SqlStatement s) {
        if (s == null) return StatementType.UNKNOWN;
        if (s instanceof SqlQueryStatement) return StatementType.SELECT;
        if (s instanceof SqlInsertStatement) return StatementType.INSERT;
        if (s instanceof SqlUpsertStatement) return StatementType.UPSERT;
        if (s instanceof SqlUpdateStatement) return StatementType.UPDATE;
        if (s instanceof SqlDeleteStatement) return StatementType.DELETE;
        if (s instanceof SqlMergeStatement) return StatementType.MERGE;
        if (s instanceof SqlExecStatement) return StatementType.EXEC;
        if (s instanceof SqlCallSPStatement) return StatementType.CALL;
        if (s instanceof SqlCreateTableStatement || s instanceof SqlCreateViewStatement || s instanceof SqlCreateSchemaStatement) return StatementType.CREATE;
        if (s instanceof SqlDropStatement || s instanceof SqlDropSchemaStatement) return StatementType.DROP;
        if (s instanceof SqlAlterTableStatement || s instanceof SqlAlterViewStatement) return StatementType.ALTER;
        if (s instanceof SqlUseStatement) return StatementType.USE;
        if (s instanceof SqlGetDeletedStatement) return StatementType.GETDELETED;
        if (s instanceof SqlReplicateStatement) return StatementType.REPLICATE;
        if (s instanceof SqlCacheStatement) return StatementType.CACHE;
        if (s instanceof SqlNativeExecuteStatement) return StatementType.NATIVE;
        return StatementType.OTHER;
    }

    public String getOriginal() {
        return original;
    }

    public SqlStatement getStatement() {
        return statement;
    }

    public StatementType getStatementType() {
        return statementType;
    }

    /** The dialect statements are parsed with when none is given. */
    public static Dialect getDialectProcessor() {
        return DEFAULT_DIALECT;
    }

    public boolean IsStoredProcedure() {
        return statement instanceof SqlExecStatement || statement instanceof SqlCallSPStatement;
    }

    private <T> T as(Class<T> c) {
        return c.isInstance(statement) ? c.cast(statement) : null;
    }

    public SqlQueryStatement getSelect() {
        return as(SqlQueryStatement.class);
    }

    public SqlInsertStatement getInsert() {
        return as(SqlInsertStatement.class);
    }

    public SqlUpsertStatement getUpsert() {
        return as(SqlUpsertStatement.class);
    }

    public SqlUpdateStatement getUpdate() {
        return as(SqlUpdateStatement.class);
    }

    public SqlDeleteStatement getDelete() {
        return as(SqlDeleteStatement.class);
    }

    public SqlExecStatement getExec() {
        return as(SqlExecStatement.class);
    }

    public SqlCallSPStatement getCallable() {
        return as(SqlCallSPStatement.class);
    }

    public SqlDropStatement getDrop() {
        return as(SqlDropStatement.class);
    }

    public SqlCreateTableStatement getCreateTable() {
        return as(SqlCreateTableStatement.class);
    }

    public SqlCreateViewStatement getCreateView() {
        return as(SqlCreateViewStatement.class);
    }

    public SqlAlterTableStatement getAlterTable() {
        return as(SqlAlterTableStatement.class);
    }

    public SqlAlterViewStatement getAlterView() {
        return as(SqlAlterViewStatement.class);
    }

    public SqlCacheStatement getCache() {
        return as(SqlCacheStatement.class);
    }

    public SqlMergeStatement getMerge() {
        return as(SqlMergeStatement.class);
    }

    /** The query of a statement that reads metadata rows: the select itself, else null. */
    public SqlQueryStatement getMetaQuery() {
        return getSelect();
    }

    /**
     * Applies the normalizations the options turn on (IxriRo.NormalizerBase.normalizeAll); context
     * gives the IDataMetadata (and IDataConnection) they look up.
     */
    public void normalize(NormalizationOption options, Object context) throws Exception {
        if (statement != null && options != null) IxriRo.NormalizerBase.normalizeAll(statement, options, context);
    }

    public static void normalize(SqlParser parser, Object context, NormalizationOption options) throws Exception {
        if (parser != null) parser.normalize(options, context);
    }

    @Override
    public Object clone() {
        return new SqlParser(original, statement == null ? null : (SqlStatement) statement.clone(), statementType);
    }

    @Override
    public String toString() {
        return original != null ? original : String.valueOf(statement);
    }
}
