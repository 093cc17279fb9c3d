package IxriRo;

/** Which whitespace around a field's value is dropped. */
public enum TrimMode
{
  FALSE, TRUE, LEADING, TRAILING
}
