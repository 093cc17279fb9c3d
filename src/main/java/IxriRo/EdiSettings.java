package IxriRo;

/** Settings of EDI documents that are read or written: for now the delimiters in use. */
public class EdiSettings
{
  private final EdiDelimiters delimiters;

  public EdiSettings()
  {
    this(new EdiDelimiters());
  }

  public EdiSettings(EdiDelimiters delimiters)
  {
    this.delimiters = delimiters;
  }

  public EdiDelimiters getDelimiters()
  {
    return delimiters;
  }
}
