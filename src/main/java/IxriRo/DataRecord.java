/*
 * Reads a sequence of an octet-string payload, then a string name, then optional extension
 * entries; entries stays null when nothing follows the name.
 */
package IxriRo;

import java.util.Vector;

class DataRecord
{
	public byte[] payload = Constants.EMPTY_BYTES;
	public String name = "";
	public Vector<ExtensionList> entries = null;

	public void readFrom(AsnReader container)
	{
		container.beginSequence();
		payload = container.readOctetString();
		name = container.readString();

		if (container.hasMore())
		{
			entries = new Vector<ExtensionList>();
			ExtensionList.readAll(container, entries);
		}

		container.endSequence();
	}
}
