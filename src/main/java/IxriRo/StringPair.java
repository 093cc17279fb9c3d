package IxriRo;

/**
 * A pair of string values.
 */
public class StringPair
{
	/**
	 * The first string value in the string pair
	 */
    public String first;
    
	/**
	 * The second string value in the string pair
	 */
    public String second;
}
