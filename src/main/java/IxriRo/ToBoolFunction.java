/*
 * Formats a boolean attribute as one of two caller-chosen strings. The input is parsed as a
 * boolean, and the matching half of the "false,true" format argument is returned.
 */
package IxriRo;

public class ToBoolFunction extends BaseFormatter implements Formatter{
    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | tobool([outputformat])]' desc='Returns the boolean as a string specified by the parameter outputformat.'>" + 
            "<input name='outputformat' desc='The output format specifier. <false value>,<true value> . e.g. yes,no'/>" +
            "<output desc='The boolean value of the attribute formatted as specified.'/>" +
            "</rsb:info>";
    }

    @Override
    public String format(String input, String[] args) throws CodedException {
        try {
            String outputFormat = null;

            if(args != null) {
                if(args.length > 0) {
                    outputFormat = args[0];
                } else {
                    // An empty argument list falls back to the literal strings "false" and "true".
                    outputFormat = "false,true";
                }
            }

            // Input that cannot be read as a boolean is treated as false.
            boolean boolVal = StringUtils.toBoolean(input, false);

            String[] parts = outputFormat.split(",");

            if(parts.length < 2) {
                throw new CodedException(
                        StringUtils.nameOf(this),
                        "The outputformat argument of tobool must be a comma separated string of <false value>,<true value>");
            }

            // The first part is the false value and the second is the true value, and extra parts
            // are ignored. For example, "no, yes" with true input gives "yes".
            return boolVal ? parts[1].trim() : parts[0].trim();
        } catch (Exception e) {
            // Every failure, including the one thrown above, is rethrown as a CodedException
            // carrying this formatter's name.
            throw new CodedException(StringUtils.nameOf(this), StringUtils.getMessage(e));
        }
    }
}
