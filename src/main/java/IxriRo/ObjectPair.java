package IxriRo;

public class ObjectPair
  extends PairBase
{
  public ObjectPair(Object first, Object second)
  {
    super(first, second);
    // Runs after the base constructor, so the pair always starts in state 0.
    setState(0);
  }
}
