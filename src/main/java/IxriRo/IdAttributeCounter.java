package IxriRo;

/**
 * Counts id attributes whose value matches a target value.
 */
class IdAttributeCounter extends PushXmlReader {

	/**
	 * The id value we are counting.
	 */
	private String targetValue = "";

	/**
	 * Count of times the target has shown up so far.
	 */
	private int matchCount = 0;

	/**
	 * Constructor we just forward to the base class.
	 */
	public IdAttributeCounter(Object pool, Object transaction) {
		super(pool, transaction);
	}

	/**
	 * Sets the id value we want to watch for.  Caller should invoke this before running the scan.
	 */
	public void setTargetValue(String value) {
		// Empty until set.
		targetValue = value;
	}

	/**
	 * Tells whether the target id was seen more than once.
	 */
	public boolean hasDuplicates() {
		// A single match is not a duplicate. The count is never reset, so it keeps accumulating
		// across calls.
		return matchCount > 1;
	}

	/**
	 * Lets the base class process the attribute, then bumps the count
	 * for every id attribute that matches the target.
	 */
	@Override
	public void processAttribute(String name, String value, String namespaceURI, boolean allowChecks) {
		// The base class runs first, so the current attribute is already among the attributes scanned
		// below.
		int start = getAttributes().size();
		super.processAttribute(name, value, namespaceURI, allowChecks);

		// Look at the entries the base class added for this attribute.
		for (int i = start; i < getAttributes().size(); i++) {
			ColumnEntry column = (ColumnEntry) getAttributes().get(i);
			String target = column.getName();

			// Matches "id" or anything ending with ":id".
			if (ByteCodec.textEquals("id", target) || target.endsWith(":id")) {
				if (ByteCodec.textEquals(targetValue, column.getValue())) {
					matchCount++;
				}
			}
		}
	}
}
