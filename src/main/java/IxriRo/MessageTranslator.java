package IxriRo;

/**
 * A message catalog: translates an English message text into a language.
 */
public interface MessageTranslator {
	
	/**
	 * Returns the message's text in the language, or the message itself where it has none.
	 */
	public String translate(String language, String message);
}
