/*
 * Holds a parsed PIVOT or UNPIVOT clause as five values that are set once in the constructor and
 * read back through getters: the clause type, one value column, one pivot column, an expression
 * array and the source table's alias.
 */
package cdata.sql;

public class SqlPIVOT {

    private final PIVOTType type;
    private final SqlColumn valueColumn;
    private final SqlColumn pivotColumn;
    /**
     * PivotClause passes the first IN-list array here.
     */
    private final SqlExpression[] columnList;
    private final String sourceAlias;
    
    public SqlPIVOT(PIVOTType type, SqlColumn valueColumn, SqlColumn pivotColumn, SqlExpression[] columnList, String sourceAlias) {
        this.type = type;
        this.valueColumn = valueColumn;
        this.pivotColumn = pivotColumn;
        this.columnList = columnList;
        this.sourceAlias = sourceAlias;
    }
    
    public String getSourceAlias() {
    	return sourceAlias;
    }
    
    public PIVOTType getType() {
    	return type;
    }

    public SqlColumn getValueColumn() {
		return valueColumn;
	}

	public SqlColumn getPivotColumn() {
		return pivotColumn;
	}

	public SqlExpression[] getColumnList() {
		return columnList;
	}


}
