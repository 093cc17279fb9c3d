/*
 * Joins every attribute value into one string, placing the caller's delimiter, or a comma by
 * default, between neighbours but not after the last; getInfo returns a markup description of that
 * input and output.
 */
package IxriRo;

public class AttributeJoinFormatter implements Formatter {
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | print([delim])]' desc='Returns a string with all the values of the attribute concatenated using the specified delimiter.'>" +
                "<ns prefix=String " +
                "        name=http://www.formatters.example/formatters/string />" +

                "<input name='delim' desc='The optional delimiter to separate values with. Default is a comma.' default=','/>" +

                "<output desc='The concatenated values.'/>" +

                "</rsb:info>";
    }

    @Override
    public String format(String[] attributes, String[] args) throws CodedException {
        // Null or empty input is an error rather than an empty result.
        if (attributes == null || attributes.length < 1) {
            throw new CodedException(StringUtils.nameOf(this), "Attribute value is required.");
        }

        String delim = ",";
        // Only the first argument is read; an empty delimiter is allowed and gives plain
        // concatenation.
        if (args != null && args.length > 0) {
            delim = args[0];
        }

        String buffer = "";
        for (int i = 0; i < attributes.length; i++) {
            // The delimiter is skipped after the last index, so [a, b, c] with '|' gives a|b|c; a
            // null element appears as the text null.
            buffer += (attributes[i] + (i == attributes.length - 1 ? "" : delim));
        }

        return buffer;
    }
}
