/*
 * Supplies Oracle-specific answers to the DriverInstance framework: column type names, type and
 * value mappings, a MERGE statement builder and a ROWNUM-based paging wrapper. All of these go
 * through one shared OracleDialect instance. Booleans are stored as integers: mapSqlType turns
 * BOOLEAN into INTEGER and convertValue turns true and false into 1 and 0, so the two methods must
 * change together. The driver class name is held per instance and carried over by copy.
 */
package IxriRo;

import cdata.sql.Dialect;
import cdata.sql.OracleDialect;
import cdata.sql.RebuildOptions;
import cdata.sql.SqlBuilder;
import cdata.sql.SqlParser;
import cdata.sql.SqlQueryStatement;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

class OracleDialectImpl extends DriverInstance {
	public static final Dialect oracleDialect = new OracleDialect();
	public static final String defaultDriver = "oracle.jdbc.OracleDriver";
	public static final String altDriver = "oracle.jdbc.OracleDriver";
	public static final String fallbackDriver = "oracle.jdbc.OracleDriver";
	private String driverClass;

	public OracleDialectImpl() {
		this(defaultDriver);
	}

	public OracleDialectImpl(String driverClass) {
		this.driverClass = driverClass;
	}

	@Override
	public Dialect getDialect() {
		return oracleDialect;
	}

	@Override
	public String getDateType() {
		return "DATE";
	}

	@Override
	public String getTimestampType() {
		return "TIMESTAMP";
	}

	@Override
	public String getDatetimeType() {
		return "TIMESTAMP";
	}

	@Override
	public String getDecimalType() {
		return "Number";
	}

	@Override
	public int getMaxPrecision() {
		return 31;
	}

	@Override
	public String getIntegerType() {
		return "Number";
	}

	@Override
	public String getBigIntType() {
		return "Number";
	}

	@Override
	public String getSmallIntType() {
		return "Number";
	}

	@Override
	public String getFloatType() {
		return "Number";
	}

	@Override
	public String getTextType() {
		return "CLOB";
	}

	/**
	 * A non-output parameter longer than 4000 characters becomes CLOB, so size 5000 gives CLOB and
	 * size 100 gives VARCHAR2(100 CHAR). Output parameters always get the VARCHAR2 form.
	 */
	@Override
	public String getVarcharType(boolean outParam, int size) {
		if (outParam == false && size > 4000) {
			return "CLOB";
		}
		return "VARCHAR2(" + size + " CHAR)";
	}

	@Override
	public String getParameterMarker() {
		return "?";
	}

	@Override
	public int mapSqlType(int type) {
		if (type == Types.BOOLEAN) {
			return Types.INTEGER;
		} else {
			return type;
		}
	}

	@Override
	public Object convertValue(Object o, int sqlType) throws SQLException {
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		} else
			return super.convertValue(o, sqlType);
	}

	@Override
	public DriverInstance copy() {
		return new OracleDialectImpl(driverClass);
	}

	@Override
	public String getVersion() throws Exception {
		return "9.0.0";
	}

	/**
	 * keys lists every column of the query, and keyPositions holds the indexes in keys that form
	 * the match key. Key columns go into the ON condition, the other columns into the UPDATE list,
	 * and every column into the INSERT. For keys [id, name] and keyPositions [0], the statement
	 * joins on A.id=B.id, updates A.name=B.name and inserts both columns from B, each identifier
	 * passed through quoteIdentifier.
	 */
	@Override
	public String buildMergeStatement(String tableName, String selectString,
			List<String> keys, int[] keyPositions) throws Exception {

		StringBuilder on = new StringBuilder();
		StringBuilder update = new StringBuilder();
		StringBuilder insertColumns = new StringBuilder();
		StringBuilder insertValues = new StringBuilder();

		for (int i = 0; i < keys.size(); i++) {
			String column = keys.get(i);
			if (insertColumns.length() > 0)
				insertColumns.append(",");
			insertColumns.append(quoteIdentifier(column));

			boolean isKey = false;
			for (int j = 0; j < keyPositions.length; j++) {
				if (keyPositions[j] == i) {
					isKey = true;
					break;
				}
			}
			if (isKey == true) {
				if (on.length() > 0)
					on.append(" AND ");
				on.append("A.").append(quoteIdentifier(column)).append("=B.")
						.append(quoteIdentifier(column));
			} else {
				if (update.length() > 0)
					update.append(",");
				update.append("A.").append(quoteIdentifier(column)).append("=B.")
						.append(quoteIdentifier(column));
			}
			if (insertValues.length() > 0)
				insertValues.append(",");
			insertValues.append("B.").append(quoteIdentifier(column));

		}
		StringBuilder sb = new StringBuilder();
		sb.append("MERGE INTO ").append(tableName).append(" A USING ")
				.append(selectString).append(" B ON (").append(on.toString())
				.append(")");
		// When every column is a key there is nothing to update, so the WHEN MATCHED branch is
		// left out.
		if (update.length() > 0) {
			sb.append(" WHEN MATCHED THEN UPDATE SET ").append(
					update.toString());
		}
		sb.append(" WHEN NOT MATCHED THEN INSERT (")
				.append(insertColumns.toString()).append(") VALUES (")
				.append(insertValues.toString()).append(")");
		return sb.toString();
	}

	@Override
	public String formatLiteral(String literal) {
		// Only non-empty text is escaped before being placed into the dialect's literal pattern.
		if (!StringUtils.isNullOrEmpty(literal)) {
			literal = StringUtils.escapeLiteral(literal);
		}
		return String.format(getLiteralPattern(), literal);
	}

	@Override
	public String escape(String statement, String escapeChar) throws Exception {
		return EscapeUtil.escape(statement, escapeChar);
	}

	@Override
	public boolean supportsSchemaNames() {
		return false;
	}

	@Override
	public boolean supportsUpsert() {
		return false;
	}

	@Override
	public boolean supportsCatalogs() {
		return false;
	}

	@Override
	public boolean supportsAnsiJoin() {
		return true;
	}

	@Override
	public String buildPagedQuery(SqlParser parser) throws Exception {
		return buildPagedQuery(parser, getRebuildOptions(), getDialect());
	}

	/*
	* offset, limit -> filter on ROW_NUMBER
	* 0,      0     -> pass through
	* 0,      >0    -> <= limit
	* >0,     0     -> > offset
	* >0,     >0    -> > offset and <= offset+limit
	*/
	static String buildPagedQuery(SqlParser parser, RebuildOptions options, Dialect dialect) throws Exception{
		// ROWNUM is numbered in an inner select and filtered in the outer one. For offset 10 and
		// limit 5 the filter is > 10 and ROW_NUMBER <= 15, which keeps rows 11 to 15. When the
		// parser has no SELECT, the statement is built without the wrapper.
		SqlQueryStatement s = parser.getSelect();
		SqlBuilder b = SqlBuilder.createBuilder(dialect);
		b.setBuildOptions(options);

		if (s != null) {
			String pqTemplate = "SELECT * FROM ( SELECT \"SQL\".*, ROWNUM \"ROW_NUMBER\" FROM ({0}) \"SQL\" ) WHERE \"ROW_NUMBER\" {1}";
			String pqClause;
			if(s.getLimit()>0&&s.getOffset()>0) {
				pqClause = "> " + s.getOffset() +" and \"ROW_NUMBER\" <= " + (s.getLimit()+s.getOffset());
			} else if (s.getLimit()>0||s.getOffset()>0) {
				if(s.getOffset()>0) {
					pqClause = "> " +s.getOffset();
				} else {
					pqClause = "<= " + s.getLimit();
				}
			} else {
				return b.build(parser.getStatement());
			}
			return StringUtils.format(pqTemplate, new String[]{b.build(parser.getStatement()), pqClause});
		}
		return b.build(parser.getStatement());
	}

	@Override
	public String getDriverClass() {
		return driverClass;
	}

	@Override
	public String getAutoIncrementSuffix(){
		return " INTEGER Primary Key";
	}

	@Override
	public boolean supportsIdentityColumns(){
		return false;
	}
}
