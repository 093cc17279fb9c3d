package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.INextPageWatcher;
import cdata.sql.IResultSet;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;

/**
 * The engine's cursor over a java.sql.ResultSet (columns from 0), or over the update count of a
 * statement that gave no rows. Closing it closes the attached statement and connection too.
 */
public class ResultSetWrapper implements IResultSet {
	private final ResultSet resultSet;
	private final int rowsAffected;
	private ColumnInfo[] metadata;
	private Statement statement;
	private Connection connection;
	private boolean moved;

	public ResultSetWrapper(ResultSet resultSet) {
		this(resultSet, -1);
	}

	public ResultSetWrapper(ResultSet resultSet, int rowsAffected) {
		this.resultSet = resultSet;
		this.rowsAffected = rowsAffected;
	}

	/** The statement and connection that the result belongs to, closed with it (either may be null). */
	public void attach(Statement statement, Connection connection) {
		this.statement = statement;
		this.connection = connection;
	}

	public boolean previous() throws Exception {
		moved = true;
		return resultSet != null && resultSet.previous();
	}

	public boolean next() throws Exception {
		moved = true;
		return resultSet != null && resultSet.next();
	}

	/** Rows count from 0 and -1 is before the first (java.sql: from 1, 0 before the first); an unmoved cursor is there already. */
	public boolean absolute(int row) throws Exception {
		if (row == -1 && !moved) {
			return resultSet != null;
		}
		moved = true;
		return resultSet != null && resultSet.absolute(row + 1);
	}

	public void close() throws Exception {
		try {
			if (resultSet != null) {
				resultSet.close();
			}
		} finally {
			try {
				if (statement != null) {
					statement.close();
				}
			} finally {
				if (connection != null) {
					connection.close();
				}
			}
		}
	}

	public ColumnInfo[] getMetadata() throws Exception {
		if (metadata == null) {
			ResultSetMetaData md = resultSet == null ? null : resultSet.getMetaData();
			metadata = new ColumnInfo[md == null ? 0 : md.getColumnCount()];
			for (int i = 0; i < metadata.length; i++) {
				int c = i + 1;
				metadata[i] = new ColumnInfo(i, md.getCatalogName(c), md.getSchemaName(c), md.getTableName(c), null,
						md.getColumnName(c), md.getColumnLabel(c), md.getColumnType(c), 0, md.getColumnDisplaySize(c), md.getPrecision(c),
						md.getScale(c), false, false, false, md.isNullable(c) != ResultSetMetaData.columnNoNulls, md.isReadOnly(c), false,
						md.isAutoIncrement(c), null, null, null);
			}
		}
		return metadata;
	}

	public Object getValue(int column) throws Exception {
		return resultSet.getObject(column + 1);
	}

	/** The value read as the given java.sql.Types type where the source can convert it. */
	public Object getValue(int column, int expectedType) throws Exception {
		Object value;
		switch (expectedType) {
			case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR: case Types.NVARCHAR: case Types.LONGNVARCHAR:
				value = resultSet.getString(column + 1);
				break;
			case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER:
				value = resultSet.getInt(column + 1);
				break;
			case Types.BIGINT:
				value = resultSet.getLong(column + 1);
				break;
			case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
				value = resultSet.getDouble(column + 1);
				break;
			case Types.NUMERIC: case Types.DECIMAL:
				value = resultSet.getBigDecimal(column + 1);
				break;
			case Types.BIT: case Types.BOOLEAN:
				value = resultSet.getBoolean(column + 1);
				break;
			case Types.TIMESTAMP:
				value = resultSet.getTimestamp(column + 1);
				break;
			default:
				return getValue(column);
		}
		return resultSet.wasNull() ? null : value;
	}

	public int getColumnCount() {
		try {
			return getMetadata().length;
		} catch (Exception e) {
			return 0;
		}
	}

	public int getRowsAffected() throws Exception {
		return rowsAffected;
	}

	/** A java.sql.ResultSet comes in one piece: there is no next page to watch for. */
	public void addNextPageWatcher(INextPageWatcher watcher) {
	}
}
