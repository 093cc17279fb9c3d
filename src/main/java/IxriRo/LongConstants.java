/*
 * Shared long values for zero, minus one and one.
 */
package IxriRo;

class LongConstants
{
	public static long ZERO = 0, MINUS_ONE = -1, ONE = 1;
}
