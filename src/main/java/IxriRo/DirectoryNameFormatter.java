/*
 * Formatter that returns the directory part of a path-valued attribute, first through
 * Utils.getDirectoryName and, if that throws, by cutting at the last slash or backslash.
 */
package IxriRo;

public class DirectoryNameFormatter extends BaseFormatter implements
    Formatter
{
  @Override
  public java.lang.String getInfo()
  {
    return "<rsb:info title='[rss:attr | " + Utils.getName(this)
        + "()]' desc='Returns the directory name from the path represented by the attribute value.'>"
        + "<ns prefix='Path'           name='http://www.formatters.example/formatters/path' />"
        + "<output desc='The directory name.'/>" + "</rsb:info>";
  }
  
  @Override
  public java.lang.String format(java.lang.String value, java.lang.String[] parameters)
      throws CodedException
  {
    // A null or empty value yields "" before any parsing.
    if (Utils.isNullOrEmpty(value))
      return "";
    
    try
    {
      return Utils.getDirectoryName(value);
    } catch (Exception e)
    {
      // fall back to splitting on the last path separator
    }
    
    // Takes the later of the two separators, so mixed paths work: "a/b\c" cuts at index 3 and
    // gives "a/b".
    int slash = Math.max(value.lastIndexOf("\\"), value.lastIndexOf("/"));
    java.lang.String s = value;
    if (slash >= 0)
      s = value.substring(0, slash);
    // A bare "." or ".." prefix, as from "../x", maps to "".
    if (s.equals("..") || s.equals("."))
      return "";
    return s;
  }
}
