/*
 * Wraps an InputStream in InflaterStreamBase and registers itself with the given XmlTrace.
 * parseAll then reads the stream to its end.
 */
package IxriRo;

import java.io.IOException;
import java.io.InputStream;

public class InputStreamParser extends InflaterStreamBase {
    public InputStreamParser(InputStream sourceData, XmlTrace xmlTrace, int bufferSize, int priority, boolean ownsStream) {
        super(sourceData, xmlTrace, bufferSize, priority, ownsStream);
        xmlTrace.attach(this);
    }
    public void parseAll() {
        try {
            // An IOException ends parsing and is rethrown to the caller unchecked.
            readToEnd();
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
