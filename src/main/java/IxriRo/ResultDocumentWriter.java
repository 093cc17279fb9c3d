package IxriRo;

import java.io.IOException;

/**
 * Streaming writer for result rows; implementations choose the output format and depth.
 */
interface ResultDocumentWriter {

	void setDepth(int parseInt);

	void setPretty(boolean parseBoolean) throws IOException;

	void writeRow(ResultRow currentRow) throws IOException, ProtocolException;

	void beginDocument() throws ProtocolException, IOException;

	void setAutoFlush(boolean parseBoolean);

	void write(byte[] view, int offset, int length)
			throws IOException;

	void endDocument() throws ProtocolException, IOException;

	void close() throws IOException;

	void writeText(String new_value);

	void writeLong(long new_value);

}
