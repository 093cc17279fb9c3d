package IxriRo;

/**
 * [attr | startswith(prefix[, iftrue][, iffalse])]: iftrue (default "true") when the value starts
 * with the prefix, else iffalse (default "false"). The match is case-sensitive.
 */
public class StartsWithFormatter extends BaseFormatter implements Formatter {
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | startswith(substring[, iftrue][, iffalse])]' desc='Determines whether the attribute value starts with the specified parameter.'>"
        + "<input name='substring' desc='The string expected at the start.' required='true' />"
        + "<output desc='The string true/false or iftrue/iffalse as described.'/></rsb:info>";
  }

  @Override
  public String format(String value, String[] params) throws EngineException {
    if (params.length < 1) {
      throw new EngineException(StringUtils.nameOf(this), "You must set at least one parameter.");
    }
    String iftrue = params.length > 1 ? params[1] : "true";
    String iffalse = params.length > 2 ? params[2] : "false";
    return value != null && params[0] != null && value.startsWith(params[0]) ? iftrue : iffalse;
  }
}
