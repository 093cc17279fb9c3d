package IxriRo;

/** Options of listFunctionParameters: requireMatch keeps parameters of hidden functions. */
public class FunctionParameterListOptions extends ListOptions
{
  public boolean requireMatch;
}
