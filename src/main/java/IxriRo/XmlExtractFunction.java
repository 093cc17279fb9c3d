/*
 * Implements XML_EXTRACT, which flattens an XML document through an XPath. The XML and the
 * remaining arguments are handed to one shared XmlFlattener, and its output is returned. getInfo
 * supplies the function's description and parameter list.
 */
package IxriRo;

public class XmlExtractFunction extends FunctionBase implements Formatter{
    /**
     * Static, so a single flattener is shared by every instance.
     */
    private static final XmlFlattener extractor = new XmlFlattener();
    public XmlExtractFunction() {}

    @Override
    public String getInfo() {
        return "<rsb:info title='XML_EXTRACT(xml, xpath [, separator])' " +
                "desc='Extracts an XML document using the specified XPath to flatten the XML. A comma is used to separate the outputs by default, but this can be changed by specifying the third parameter.'>" +
                "<ns prefix=SqlString         name=http://www.scriptformat.example/formatters/string />" +
                "<input name='xml' desc='The XML document to extract.' required='true'/>" +
                "<input name='xpath' desc='The XPath used to select the nodes. The nodes selected will be returned in a token-separated list.' required='true'/>" +
                "<input name='separator' desc='The optional token used to separate the items in the flattened response. If this is not specified, the separator will be a comma.' default=','/>" +
                "<output desc='The result of adding the specified parameter value to the attribute value.' xsi:type='string'/>" +
                "</rsb:info>";
    }

    @Override
    public String evaluate(String[] args) throws CodedException {
        if(args.length < 2) {
            // The error is labelled FLATTENXML, not XML_EXTRACT.
            throw FunctionErrors.create("FLATTENXML", "You must set at least two parameters.", new Object[0]);
        } else {
            // Drops the XML argument. For example, [xml, "/a/b", ";"] gives rest ["/a/b", ";"].
            String[] rest = new String[args.length - 1];

            for(int index = 1; index < args.length; ++index) {
                rest[index - 1] = args[index];
            }

            return extractor.flatten(args[0], rest);
        }
    }
}
