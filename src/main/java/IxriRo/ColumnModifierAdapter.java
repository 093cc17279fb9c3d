/*
 * Walks SQL columns and, for each general column it meets, asks the TableValidator to validate
 * that column's table, passing null as the first argument, before the base SqlModifier handles the
 * column as usual.
 */
package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;

final class ColumnModifierAdapter extends SqlModifier {
	private TableValidator validator;

	public ColumnModifierAdapter(TableValidator validator) {
		this.validator = validator;
	}

	/**
	 * The value returned by modifyColumn is discarded here.
	 */
	public void visitFormulaColumn(SqlFormulaColumn formula) throws Exception {
		modifyColumn((SqlColumn) formula);
	}

	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		if (column instanceof SqlGeneralColumn) {
			SqlGeneralColumn generalColumn = (SqlGeneralColumn) column;
			validator.validate(null, generalColumn.getTable());
		}

		return super.modifyColumn(column);
	}
}
