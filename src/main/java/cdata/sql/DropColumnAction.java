/*
 * A DROP_COLUMN alter-table action over the given columns, passing the cascade flag through.
 */
package cdata.sql;

public final class DropColumnAction extends AlterTableAction {
	
	public DropColumnAction(SqlCollection<SqlColumnDefinition> columns, boolean cascade) {
		super(SqlAlterOptions.DROP_COLUMN, columns, false, true, cascade);
	}
}
