/*
 * URL-encodes an attribute value, either whole as a component or, when the first option is false,
 * only the names and values of its query string.
 */
package IxriRo;

import java.util.Vector;

public class UrlEncodeFormatter extends BaseFormatter implements Formatter {
  @Override
  public String getInfo() {
    return "<rsb:info title='[rss:attr | urlencode([isurlcomponent])]' desc='Converts the attribute value to a URL encoded string.'><ns prefix=HTML             name=http://www.vendor.example/formatters/html /><input name='isurlcomponent' desc='The optional boolean value that specifies whether the attribute value is URL component or full URL. Default is true, an URL component.' values='true, false' def='true'/><output desc='The result of URL encoding.'/></rsb:info>"; //$NON-NLS-1$
  }

  @Override
  public String format(String attrValue, String[] opt) throws CodedException {
    boolean isurlcomponent = true;
    // The option defaults to true, so a missing or empty option array encodes the whole value.
    if (opt != null && opt.length > 0)
      isurlcomponent = StringUtils.toBoolean(opt[0], isurlcomponent);

    if (isurlcomponent)
      return StringUtils.urlEncode(attrValue);

    // Parse Query Parameters from URL
    int pos = attrValue.indexOf("?"); //$NON-NLS-1$
    // Without a '?', or with nothing after it, the input is returned unchanged.
    if (pos <= -1)
      return attrValue;

    // url keeps the '?', so the rebuilt query can be appended directly.
    String url = attrValue.substring(0, pos + 1);
    String query = attrValue.substring(pos + 1);

    if (StringUtils.isNullOrEmpty(query))
      return attrValue;

    // Get Query Values from Url Query
    Vector names = new Vector();
    Vector values = new Vector();
    StringUtils.parseQueryString(query, names, values);

    // Build the Query
    StringBuilder queryBuilder = new StringBuilder();
    for (int i = 0; i < names.size(); i++) {
      if (queryBuilder.length() > 0)
        queryBuilder.append('&');

      queryBuilder.append(StringUtils.urlEncode((String)names.get(i)));

      // Pairs are rejoined with '&', and a name whose value is missing or empty is written without
      // '='.
      if (values.size() > i && !StringUtils.isNullOrEmpty((String)values.get(i)))
        queryBuilder.append('=').append(StringUtils.urlEncode((String)values.get(i)));
    }

    return url + queryBuilder.toString();
  }
}
