/*
 * Formatter that tests whether the attribute value ends with a given substring and returns a
 * caller-chosen result string for each outcome.
 */
package IxriRo;

public class EndsWithFormatter extends BaseFormatter implements Formatter {
    @Override
    public java.lang.String getInfo() {
        return "<rsb:info title='[rss:attr | endswith(substring[, iftrue][, iffalse])]' desc='Determines whether the attribute value ends with the specified parameter. Returns true (or iftrue) if the attribute ends with the value and false (or iffalse) if not.'>"
                + "<ns prefix=String         name=http://www.formatters.example/formatters/string />" + "<input name='substring' desc='The string expected at the end.' required='true' />"
                + "<input name='iftrue' desc='The optional value returned if the attribute value ends with the parameter value.' default= 'true' />"
                + "<input name='iffalse' desc='The optional value returned if the attribute value does not end with the parameter value.' default= 'false' />"
                + "<output desc='The string true/false or iftrue/iffalse as described.'/>" + "</rsb:info>";
    }

    @Override
    public java.lang.String format(java.lang.String value, java.lang.String[] parameters) throws CodedException {
        // The substring is required; the iftrue and iffalse results are optional and default to
        // "true" and "false".
        if (parameters.length < 1) {
            throw new CodedException(Utils.getName(this), "You must set at least one parameter.");
        }

        java.lang.String iftrue = "true";
        java.lang.String iffalse = "false";

        // Each override applies only when its position exists, so passing one extra parameter
        // replaces only the true result.
        if (null != parameters && parameters.length > 1) {
            iftrue = parameters[1];
        }
        if (null != parameters && parameters.length > 2) {
            iffalse = parameters[2];
        }
        // The match uses String.endsWith and is case-sensitive: for "report.csv", [".csv", "yes"]
        // gives "yes", while [".CSV"] gives "false".
        return value.endsWith(parameters[0]) ? iftrue : iffalse;
    }
}
