/*
 * Pair of two objects handed to the base, marked as type 5.
 */
package IxriRo;

public class TypedPair extends EdiTranslatorBase
{
	public TypedPair(final Object f, final Object s)
	{
		super(f,s);
		setType(5);
	}
}
