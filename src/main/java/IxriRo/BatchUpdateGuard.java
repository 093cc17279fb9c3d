package IxriRo;

import cdata.sql.ComparisonType;
import cdata.sql.DbOptions;
import cdata.sql.ErrorSource;
import cdata.sql.IQueryEvaluationResult;
import cdata.sql.ResultInfo;
import cdata.sql.SQLQuery;
import cdata.sql.SqlCondition;
import cdata.sql.SqlConditionNode;
import cdata.sql.SqlCriteria;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlLogicalOperator;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;
import cdata.sql.StatementType;

/**
 * Validates batch update queries before execution.
 *
 * Ensures that prepared statement batch updates using WHERE clauses
 * follow the required pattern (equality on primary key columns with
 * ANDed conditions), unless the appropriate override options are set.
 */
public class BatchUpdateGuard {

    /** Operation constant for INSERT. */
    public static final int INSERT = 1;
    /** Operation constant for UPDATE. */
    public static final int UPDATE = 2;
    /** Operation constant for DELETE. */
    public static final int DELETE = 3;
    /** Operation constant for MERGE. */
    public static final int MERGE = 4;


    /**
     * Tests whether a batch update can be lawfully enacted.
     *
     * Update and Delete statements in a prepared statement batch must follow this pattern:
     * <ul>
     * <li>Filter criteria must consist only of conditions ANDed together.</li>
     * <li>Only columns marked as keys should be referenced in those conditions.</li>
     * <li>Conditions should only compare column values to literal values with "=".</li>
     * </ul>
     *
     * @param exec  the parsed SQL statement
     * @param jconn the active connection instance
     * @param opr   one of <c>INSERT</c>, <c>UPDATE</c>, <c>DELETE</c>, or <c>MERGE</c>
     * @return true if the operation is permissible
     */
    public static boolean allowsBatchExecution(SqlParser exec, JdbcConnection jconn, int opr)
        throws Exception {

        // Either of these flags returns true before the statement is parsed or any index metadata
        // is fetched. The key-column setting falls back to the AllowUpdatesWithoutKey option,
        // which defaults to false.
        boolean logging = jconn.isLoggingEnabled();
        boolean noKey = jconn.getBooleanSetting("AllowNonKeyColumnInWhereClause", jconn.getBooleanOption(DbOptions.AllowUpdatesWithoutKey, false));

        if (logging || noKey) {
            return true; // No restrictions
        }

        // This flag does two things: it enables the evaluation shortcut below, and it turns a
        // failed key check into a false return instead of an exception.
        boolean bulk = jconn.getBooleanOption(DbOptions.AllowAdvancedBatch, false);

        // If bulk queries are allowed, try evaluating the statement capability
        if (bulk && canExecuteWithEvaluation(exec, jconn, opr)) {
            return true;
        }

        // Only UPDATE and DELETE are checked. A null parser, a null statement, INSERT and MERGE
        // all reach "return true" unchecked.
        try {
            // Start validation
            if (exec != null) {
                SqlStatement stmt = exec.getStatement();

                if (stmt != null) {
                    if (StatementType.UPDATE == exec.getStatementType() ||
                        StatementType.DELETE == exec.getStatementType()) {

                        SqlTable tf = stmt.getTable();
                        ColumnInfoList it = jconn.getColumnInfoListFiltered(tf.getCatalog(), tf.getSchema(), tf.getName(), true);
                        // Any rule violation is thrown from inside this recursive call and handled
                        // by the catch below. A statement with no WHERE clause has null criteria,
                        // which is rejected.
                        validateKeyCriteria(stmt.getCriteria(), it);
                    }
                }
            }

            return true;
        }
        catch (Exception ex) {
            // Without the bulk option, the failure is rethrown with the original SQL text and the
            // original cause attached.
            if (!bulk) {
                throw DriverExceptionFactory.createErrorWithCause(ErrorSource.BULK, ex,
                    "The query cannot be executed: {0} is not supported.",
                    new Object[] { exec != null ? exec.getOriginal() : null });
            }
            return false;
        }
    }


    /** Evaluates an INSERT/UPDATE/DELETE for advanced batch capability. */
    private static boolean canExecuteWithEvaluation(SqlParser exec, JdbcConnection jconn, int opr) throws Exception {
        // Only a Complete evaluation counts as support. A null result or any other ResultInfo
        // value leads back to the key-criteria check.
        SQLQuery sqlQuery = new SQLQuery(exec, 1, null, StringUtils.toOperationName(opr));
        IQueryEvaluationResult evalResult = jconn.getQueryEvaluation().canExecuteCUD(sqlQuery);
        return (evalResult != null && evalResult.getResultInfo() == ResultInfo.Complete);
    }


    /**
     * Returns a flag for handling NULL and empty string values in
     * INSERT/UPDATE bulk operations based on connection options.
     */
    public static int getNullHandlingFlags(JdbcConnection jconn, int opr) {
        // Bit flags read by applyNullHandling. 1 turns null into an empty string, 2 turns an empty
        // string into null, 4 drops nulls, and 8 drops empty strings.
        int nullOptions = 0;

        // The schema mode controls how nulls are handled and the catalog mode controls empty
        // strings. For any opr other than INSERT or UPDATE, both stay null and the result is 0.
        String schemaMode = null, catalogMode = null;

        // INSERT operation
        if (INSERT == opr) {
            schemaMode = jconn.getAccessMode().getInsertMode();
            catalogMode = jconn.getEmptyValueMode().getInsertMode();
        } else if (UPDATE == opr) {
            // UPDATE operation
            schemaMode = jconn.getAccessMode().getUpdateMode();
            catalogMode = jconn.getEmptyValueMode().getUpdateMode();
        }

        // NULL handling based on options
        if (!StringUtils.isNullOrEmpty(schemaMode)) {
            if (schemaMode.equals("IGNOREININSERT")) {
                nullOptions |= 4;
            } else if (schemaMode.equals("INSERTASEMPTY")) {
                nullOptions |= 1;
            }
        }

        if (!StringUtils.isNullOrEmpty(catalogMode)) {
            if (catalogMode.equals("IGNOREININSERT")) {
                nullOptions |= 8;
            } else if (catalogMode.equals("INSERTASNULL")) {
                nullOptions |= 2;
            }
        }

        if (!StringUtils.isNullOrEmpty(schemaMode)) {
            if (schemaMode.equals("IGNOREINUPDATE")) {
                nullOptions |= 4;
            } else if (schemaMode.equals("UPDATETOEMPTY")) {
                nullOptions |= 1;
            }
        }

        if (!StringUtils.isNullOrEmpty(catalogMode)) {
            if (catalogMode.equals("IGNOREINUPDATE")) {
                nullOptions |= 8;
            } else if (catalogMode.equals("UPDATETONULL")) {
                nullOptions |= 2;
            }
        }

        return nullOptions;
    }


    /**
     * Applies NULL/empty handling flags to replace or ignore the originating value.
     */
    public static Object applyNullHandling(Object oValue, int nullOption) {
        // A null return means "leave this value out". Bit 4 takes precedence over bit 1, and bit 8
        // takes precedence over bit 2.
        if (oValue == null) {
            if ((nullOption & 4) > 0) {
                return null; // Ignore NULL
            }

            // A null that is kept is passed on as the DbNull marker, not as a Java null.
            oValue = DbNull.NULL_VALUE; // NULL value

            if ((nullOption & 1) > 0) {
                oValue = ""; // Assign empty string
            }
        } else {
            // Handle empty
            if ("".equals(oValue)) {
                if ((nullOption & 8) > 0) {
                    return null; // Ignore empty string
                }

                if ((nullOption & 2) > 0) {
                    oValue = DbNull.NULL_VALUE; // Treat empty string as null
                }
            }
        }

        return oValue;
    }


    /**
     * Walks the WHERE tree. Every leaf must compare a key column with a literal using "=", and
     * only AND may join leaves. An OR, a null node or any other node type throws.
     */
    private static void validateKeyCriteria(SqlConditionNode scn, ColumnInfoList it) throws Exception {
        if (scn instanceof SqlCriteria) {
            boolean keyMatched = false, equalityMatched = false, valueMatched = false;

            String fldName = "";

            SqlCriteria sc = (SqlCriteria)scn;
            if (sc.getOperator() == ComparisonType.EQUAL) {
                equalityMatched = true;
            }

            // The column may sit on either side, so "id = 5" and "5 = id" are both accepted. If
            // neither side is a column, fldName stays "" and valueMatched stays false, so the
            // check throws.
            if (sc.getLeft() instanceof SqlGeneralColumn) {
                fldName = ((SqlGeneralColumn)sc.getLeft()).getColumnName();
                if (sc.getRight() instanceof SqlValueExpression) {
                    valueMatched = true;
                }
            } else if (sc.getRight() instanceof SqlGeneralColumn) {
                fldName = ((SqlGeneralColumn)sc.getRight()).getColumnName();
                if (sc.getLeft() instanceof SqlValueExpression) {
                    valueMatched = true;
                }
            }

            // Column must be a key column.
            if (it != null && it.hasColumn(fldName, null)) {
                if (it.isKey(fldName)) {
                    keyMatched = true;
                } else {
                    String tmpVal = it.getExtraInfoByName(fldName, UpdateStatementExecutor.IS_VALID_IN_WHERE_KEY);

                    if (StringUtils.toBoolean(tmpVal, false)) {
                        keyMatched = true;
                    }
                }
            }

            if (!keyMatched || !equalityMatched || !valueMatched) {
                throw DriverExceptionFactory.createErrorWithSource(ErrorSource.BULK, "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.",
                    new Object[] { fldName });
            }
        } else if (scn instanceof SqlCondition) {
            SqlCondition scond = (SqlCondition)scn;
            // Each side of an AND is checked separately, so a chain such as "a = 1 AND b = 2 AND c
            // = 3" is validated leaf by leaf.
            if (scond.getLogicOp() == SqlLogicalOperator.And) {
                if (scond.getLeft() instanceof SqlConditionNode) {
                    validateKeyCriteria((SqlConditionNode)scond.getLeft(), it);
                }

                if (scond.getRight() instanceof SqlConditionNode) {
                    validateKeyCriteria((SqlConditionNode)scond.getRight(), it);
                }
            } else {
                throw DriverExceptionFactory.createErrorWithSource(ErrorSource.BULK, "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.",
                    new Object[] { "" });
            }
        } else {
            throw DriverExceptionFactory.createErrorWithSource(ErrorSource.BULK, "Unable to execute the batch query. The filter must only compare primary keys with an '='. The column [{0}] is either not a primary key or not compared with an '='.",
                new Object[] { "" });
        }
    }

}
