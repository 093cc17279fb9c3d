/*
 * A DROP_CONSTRAINT alter-table action that carries the name of the constraint to drop, held as an
 * SqlTable.
 */
package cdata.sql;

public class DropConstraintAction extends AlterTableAction {

	private final SqlTable constraint;
	
	public DropConstraintAction(SqlTable name) {
		super(SqlAlterOptions.DROP_CONSTRAINT);
		this.constraint = name;
	}
	
	public SqlTable getConstraintName() {
		return constraint;
	}
}
