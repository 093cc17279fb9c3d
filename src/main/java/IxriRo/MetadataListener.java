/*
 * Callbacks through which metadata items are reported: column text, flags and bytes, index and key
 * text, table names and details, procedure details, and key/value pairs. Implementers receive each
 * item as it is parsed.
 */
package IxriRo;

public interface MetadataListener
{
	void onColumnText(String columnName, int importValue, String columnValue);
	void onColumnFlags(String value, int colVal, boolean[] pair);
	void onColumnBytes(String columnName, byte[] pair, boolean imp);
	void onIndexText(String columnName, int value, String colVal);
	void onKeyText(String columnName, int value, String colVal);
	void onTableName(String catalogName);
	void onTableDetails(String catalogName, byte[] char32, String schemaName, String columnName, String catColName, boolean[] extensionList);
	void onProcedureDetails(String catalogName, String schemaName, String columnName, int[] constStringItem, String[] catColName, String[] constMethodItem, String[] constNameItem);
	void onPair(String pairKey, String pairValue);
}
