/*
 * Formatter that wraps the attribute value in an HTML span whose style attribute is the first
 * parameter; format throws a CodedException when no parameter is given.
 */
package IxriRo;

public class StyleFormatter extends BaseFormatter implements Formatter {
    public StyleFormatter() {
    }

    @Override
    public String getInfo() {
        return (new StringBuilder("<rsb:info title='[rss:attr | ")).append(StringUtils.nameOf(this)).append("(style)]' desc='Adds style to the string represented by the attribute value.'>").append("<ns prefix=HTML             name=http://www.vendor.example/formatters/html />").append("<input  name='style' desc='The style to apply to the string represented by the attribute value.' required='true' /><output desc='The string after the style was added.' /></rsb:info>").toString();
    }

    @Override
    public String format(String s, String as[]) throws CodedException {
        // Extra parameters are ignored. For example, style "color:red" with value "Hi" gives <span
        // style="color:red">Hi</span>.
        if(as.length < 1)
            throw new CodedException(StringUtils.nameOf(this), "You must set one parameter.");
        else
            return (new StringBuilder("<span style=\"")).append(as[0]).append("\">").append(s).append("</span>").toString();
    }
}
