/*
 * Formatter that XML-decodes an attribute value; getInfo supplies the usage description with its
 * title, namespace and output.
 */
package IxriRo;

public class XmlDecodeFunction extends BaseFormatter implements Formatter {
    @Override
    public String getInfo() {
        return "<rsb:info title = '[rss:attr | xmldecode()]' desc='Converts the attribute value to a XML decoded string.'><ns prefix=String         name=http://www.vendor.example/formatters/string /><output desc='The result of XML decoding.'/></rsb:info>";
    }

    @Override
    public String format(String input, String[] params) throws EngineException {
        // Input that StringUtils.isEmpty treats as empty returns an empty string, and params is
        // never read.
        if (StringUtils.isEmpty(input)) {
            return "";
        }
        return StringUtils.xmlDecode(input);
    }
}
