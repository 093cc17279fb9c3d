package IxriRo;

/** The ignoretypes connection property of the ODBC layer. */
public class TypeOptions {
	/** Set when the comma-separated list names UUID or uniqueidentifier (any case). */
	public boolean ignoreTypes;

	public void parse(String value) {
		if (!StringUtils.isNullOrEmpty(value)) {
			for (String name : StringUtils.split(value, ',')) {
				if (StringUtils.equalsIgnoreCase(name.trim(), "UUID") || StringUtils.equalsIgnoreCase(name.trim(), "uniqueidentifier")) {
					ignoreTypes = true;
					break;
				}
			}
		}
	}
}
