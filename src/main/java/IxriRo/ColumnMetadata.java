package IxriRo;

import cdata.sql.ColumnInfo;

/**
 * The columns of one table, looked up by name, as a query evaluation probes them.
 */
public class ColumnMetadata extends ColumnInfoList {
	public ColumnMetadata(ColumnInfo[] columns) {
		super(columns == null ? new ColumnInfo[0] : columns);
	}

	/**
	 * Whether the table has the column and the source returns it: a pseudo column is only an input.
	 */
	public boolean isSelectable(String columnName) {
		for (int i = 0; i < size(); i++) {
			try {
				ColumnInfo info = getColumnInfo(i);
				if (StringUtil.equalsIgnoreCase(info.getColumnName(), columnName))
					return !StringUtil.equalsIgnoreCase(info.getExtraInfo("IsPseudoColumn"), "true");
			} catch (CodedException e) {
				return false;
			}
		}
		return false;
	}
}
