package IxriRo;

/**
 * Interfaces that enable the retrieval of names of entities.
 *
 */
public interface NamesProvider
{
	/**
	 * Returns the entity names as an array. No order is defined here.
	 */
	String[] getNames();
}
