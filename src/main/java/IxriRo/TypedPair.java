package IxriRo;

/**
 * An ObjectPair that always carries type 1 from construction onward.
 */
public class TypedPair extends ObjectPair
{
  public TypedPair(Object left, Object right) {
    super(left, right);
    setType(1);
  }
}
