package cdata.sql;

/**
 * A provider's own names for the table types it lists as tables and as views.
 */
public interface ITableTypeExtension {
	String[] getTableTypes();

	String[] getViewTypes();
}
