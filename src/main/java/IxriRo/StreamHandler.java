/*
 * Hands an optional byte source to the base handler; the default constructor passes null.
 */
package IxriRo;

public class StreamHandler extends StreamHandlerBase {
	public StreamHandler() {
		this(null);
	}

	public StreamHandler(
			ByteSource inputStream) {
		super(inputStream);
	}
}
