package IxriRo;

/** A column appended after the driver's columns in OdbcResultSetMetaData. */
public class ExtraColumn {
	public String name;
	public String label;
	/** java.sql.Types code. */
	public int type;
	public int displaySize;

	public ExtraColumn(String name, String label, int type, int displaySize) {
		this.name = name;
		this.label = label;
		this.type = type;
		this.displaySize = displaySize;
	}
}
