/*
 * A ColumnTypeMapper subclass whose only member is an empty constructor.
 */
package IxriRo;

public class ExtendedColumnTypes extends ColumnTypeMapper{
	
	public ExtendedColumnTypes(){

	}

}
