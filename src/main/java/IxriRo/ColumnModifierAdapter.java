package IxriRo;

import cdata.sql.SqlColumn;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlModifier;

final class ColumnModifierAdapter extends SqlModifier {
	private SqlVisitor connection;

	public ColumnModifierAdapter(SqlVisitor connection) {
		this.connection = connection;
	}

	/**
	 * The value returned by modifyColumn is dropped here, so only its side effects apply.
	 */
	public void visitFormulaColumn(SqlFormulaColumn rsbColDef) throws Exception {
		modifyColumn((SqlColumn) rsbColDef);
	}

	@Override
	protected SqlColumn modifyColumn(SqlColumn column) throws Exception {
		// Each general column's table is registered with the visitor, with a null first argument,
		// before the default modification runs.
		if (column instanceof SqlGeneralColumn) {
			SqlGeneralColumn colBase = (SqlGeneralColumn) column;
			connection.validate(null, colBase.getTable());
		}

		return super.modifyColumn(column);
	}
}
