package IxriRo;

/** The key columns of a DELETE by default: the key columns of its table. */
public class DefaultDeleteKeyColumnProvider extends DefaultUpdateKeyColumnProvider implements DeleteKeyProvider
{
}
