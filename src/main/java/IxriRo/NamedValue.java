/*
 * Mutable pair binding a name to a ConnectionBase value.
 */
package IxriRo;

final class NamedValue
{

	public String name;
	public ConnectionBase value;

	NamedValue( )
	{
	}
}
