package IxriRo;

/**
 * An EdiTranslator that always carries type 1 from construction onward.
 */
public class TypedPair extends EdiTranslator
{
  public TypedPair(Object left, Object right) {
    super(left, right);
    setType(1);
  }
}
