/*
 * Declares a result document writer: begin and end markers, row, raw byte, text and long output,
 * nesting depth, pretty printing, auto flush and close.
 */
package IxriRo;

import java.io.IOException;

interface ResultDocumentWriter {

	void setDepth(int depth);

	void setPretty(boolean pretty) throws IOException;

	void writeRow(ResultRow currentRow) throws IOException, ProtocolException;

	void beginDocument() throws ProtocolException, IOException;

	void setAutoFlush(boolean autoFlush);

	void write(byte[] buffer, int offset, int length)
			throws IOException;

	void endDocument() throws ProtocolException, IOException;

	void close() throws IOException;

	void writeText(String text);

	void writeLong(long value);

}
