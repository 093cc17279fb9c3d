package IxriRo;

/**
 * Combines two strings into a single string.
 */
public interface Combiner {
	
	/**
	 * Returns the combination of the two strings.
	 */
	public String combine(String a1, String a2);
}
