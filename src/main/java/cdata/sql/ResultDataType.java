package cdata.sql;

import java.sql.Types;

/**
 * The type of an expression's result: its JDBC type code with size, precision and scale. A data
 * type of -99 means not known yet.
 */
public class ResultDataType {
	public static final ResultDataType BOOLEAN = new ResultDataType(Types.BOOLEAN, 1, 1, 0);

	public int DataType;
	public int ColumnSize;
	public int Precision;
	public int Scale;

	public ResultDataType(int dataType, int columnSize, int precision, int scale) {
		this.DataType = dataType;
		this.ColumnSize = columnSize;
		this.Precision = precision;
		this.Scale = scale;
	}
}
