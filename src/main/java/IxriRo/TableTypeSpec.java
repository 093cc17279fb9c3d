/*
 * Holds per-table flags, column names and an extension, plus four FillState fields named for
 * WHERE, GROUP, HAVING and ORDER.
 */
package IxriRo;

import cdata.sql.ITableTypeExtension;

class TableTypeSpec
{
	public boolean isTemporary;
	public boolean isRequired;
    public String[] columnNames;
	public FillState whereState = FillState.Empty;
	public FillState groupState = FillState.Empty;
	public FillState havingState = FillState.Empty;
	public FillState orderState = FillState.Empty;

    public ITableTypeExtension extension;

	/**
	 * Only the four states go back to Empty; the flags, names and extension are kept.
	 */
	public void reset()
	{
		whereState = FillState.Empty;
		groupState = FillState.Empty;
		havingState = FillState.Empty;
		orderState = FillState.Empty;
	}
}
