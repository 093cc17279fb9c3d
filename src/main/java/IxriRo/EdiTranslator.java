package IxriRo;

public class EdiTranslator
  extends EdiTranslatorBase
{
  public EdiTranslator(Object sink, Object parent)
  {
    super(sink, parent);
    // Runs after the base constructor, so the translator always starts in state 0.
    setState(0);
  }
}
