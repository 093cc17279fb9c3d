package cdata.sql;

/**
 * A parameter of a statement that the data source has prepared: its name, direction (Mode), JDBC
 * type, size, precision, scale and nullability.
 */
public class PreparedParameterInfo {
	public String Name;
	public int Mode;
	public int Type;
	public int Size;
	public int Precision;
	public int Scale;
	public boolean IsNullable;

	public PreparedParameterInfo(String name, int mode, int type, int size, int precision, int scale,
			boolean isNullable) {
		this.Name = name;
		this.Mode = mode;
		this.Type = type;
		this.Size = size;
		this.Precision = precision;
		this.Scale = scale;
		this.IsNullable = isNullable;
	}
}
