package IxriRo;

/** Options of listIndexes: requireMatch keeps hidden tables when expanding, sortResults sorts. */
public class IndexListOptions extends ListOptions
{
  public boolean requireMatch;
  public boolean sortResults;
  public boolean uniqueOnly;
  public boolean approximate;
}
