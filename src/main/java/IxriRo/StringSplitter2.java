package IxriRo;

/**
 * Splits one line into fields by pattern; ignore is handed to the implementation as is.
 */
public interface StringSplitter2 {
	public String[] split(String line, String pattern, String ignore);
}
