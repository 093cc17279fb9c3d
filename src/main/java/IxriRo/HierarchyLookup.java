package IxriRo;

/**
 * A lookup tip whose table is read as a hierarchy of rows (the rows of a TableRowsStatement).
 */
public class HierarchyLookup extends LookupResult {
	private final String[][] hierarchy;

	public HierarchyLookup(LookupMode mode, String[][] hierarchy) {
		super(mode);
		this.hierarchy = hierarchy;
	}

	public String[][] getHierarchy() {
		return hierarchy;
	}
}
