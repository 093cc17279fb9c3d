/*
 * Callbacks for protocol events: file info, status codes, named values and pairs, ranges, key
 * data, text, counts, and data blocks with their offset and length.
 */
package IxriRo;

public interface ProtocolListener
{
	void onFileInfo(String name, boolean b, long length, String date);
	void onStatus(int status);
	void onNamedValue(int ival, String name);
	void onNamedPair(int ival, String name, String value);
	void onRange(int ival, long from, long to, int count);
	void onKeyData(byte[] data, String schema, String key, String type, boolean[] pair);
	void onText(String text);
	void onCount(int count);
	void onBlock(int ival, long offset, int length, byte[] data);
}
