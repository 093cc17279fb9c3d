/*
 * Connects to an Informix database through JDBC by adapting the shared JdbcDataAccess flow. It
 * builds an informix-sqli URL from connection properties and narrows JDBC type codes to the set
 * the rest of the code handles. It converts each column metadata row into a ColumnInfo and adds a
 * hint to syntax-error failures raised during queries. It also marks its options as a real
 * database and parses schema information from the source string alone.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.QueryParameterCollection;
import cdata.sql.RealDbOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InformixDataAccess extends JdbcDataAccess {
	public static final String CONNECTION_CLASS_NAME = "com.informix.jdbc.IfxConnection";
	public static final String DRIVER_CLASS_NAME = "com.informix.jdbc.IfxDriver";
	private String dataAccessName;

	/**
	 * A null or empty value gives false; otherwise the test is a case-insensitive substring match,
	 * so any URL or class name that mentions informix passes.
	 */
	public static boolean isInformixUrl(String param) {
		if (!StringUtils.isNullOrEmpty(param)) {
			if (StringUtils.containsIgnoreCase(param, "informix")) {
				return true;
			} else {
				return StringUtils.containsIgnoreCase(param, "com.informix.jdbc.IfxDriver");
			}
		} else {
			return false;
		}
	}

	@Override
	public RealDbOption getRealDbOptions() {
		RealDbOption option = super.getRealDbOptions();
		// The options object comes from the superclass and is changed in place before being
		// returned.
		option.IsRealDb = true;
		return option;
	}

	protected InformixDataAccess(IDataConnection con) {
		// This constructor names the instance "Informix", and getName returns whatever name was
		// given. getDataAccessName, by contrast, always returns the fixed "InformixDataAccess".
		this(con, "Informix");
	}

	public InformixDataAccess(IDataConnection con, String dataAccessName) {
		super(con);
		this.dataAccessName = dataAccessName;
	}

	@Override
	public String getName() {
		return dataAccessName;
	}

	@Override
	public String getDataAccessName() {
		return "InformixDataAccess";
	}

	@Override
	protected String buildConnectionString(HashMap<String, String> connProps) throws Exception {
		StringBuffer strBuf = new StringBuffer();
		String host = (String) connProps.get("host");
		if (host != null && host.length() > 0) {
			strBuf.append("jdbc:informix-sqli://").append(host).append(":");
			host = (String) connProps.get("port");
			// Host and port are the only required values, and each missing one raises its own
			// CodedException. Database, user, password, informixserver and csm are each appended
			// only when they are non-empty.
			if (host != null && host.length() > 0) {
				strBuf.append(host).append("/");
				host = (String) connProps.get("database");
				if (host != null && host.length() > 0) {
					// When database is empty, nothing is written between the slash and the first
					// key, so user or the other keys follow the slash directly.
					strBuf.append(host).append(":");
				}

				host = (String) connProps.get("user");
				if (host != null && host.length() > 0) {
					strBuf.append("user=").append(host).append(";");
				}

				host = (String) connProps.get("password");
				if (host != null && host.length() > 0) {
					strBuf.append("password=").append(host).append(";");
				}

				host = (String) connProps.get("informixserver");
				if (host != null && host.length() > 0) {
					strBuf.append("INFORMIXSERVER=").append(host).append(";");
				}

				host = (String) connProps.get("csm");
				if (host != null && host.length() > 0) {
					// CSM is appended last and, unlike the earlier keys, without a trailing
					// semicolon.
					strBuf.append("CSM=").append(host);
				}

				return strBuf.toString();
			} else {
				throw new CodedException("Informix", "To connect please provide a value for port.");
			}
		} else {
			throw new CodedException("Informix", "To connect please provide a value for host.");
		}
	}

	@Override
	protected int mapDataType(int dataType) {
		// JDBC type codes from java.sql.Types are returned unchanged when they are listed in this
		// first group.
		switch (dataType) {
		case -6:
		case -5:
		case -4:
		case -3:
		case -2:
		case 1:
		case 3:
		case 4:
		case 5:
		case 6:
		case 8:
		case 12:
		case 16:
		case 91:
		case 92:
		case 93:
		case 2000:
		case 2004:
		case 66647:
			return dataType;
		// LONGVARCHAR (-1) and CLOB (2005) both become VARCHAR (12).
		case -1:
		case 2005:
			return 12;
		// NUMERIC (2) becomes DECIMAL (3), and REAL (7) below becomes FLOAT (6).
		case 2:
			return 3;
		case 7:
			return 6;
		// Any other code, including the -99 default that createColumnInfo uses when DATA_TYPE is
		// missing, raises IllegalArgumentException.
		default:
			throw new IllegalArgumentException(
					"[Informix] The column data type '" + dataType + "' is not supported!");
		}
	}

	@Override
	protected DriverInstance getSchemaInfo(String source, String tablePath, HashMap<String, String> connProps)
			throws Exception {
		// The table path and connection properties are ignored; only the source string is parsed.
		return DriverInstance.parse(source);
	}

	@Override
	protected MetadataHandler2 createMetadataHandler() {
		return new InformixMetadataHandler(this, false, true);
	}

	@Override
	protected ColumnInfo createColumnInfo(ResultRow4 meta, List<String> pkList, String catName, String schemaName,
			String tabName) throws Exception {
		int seqId = meta.getInt("ORDINAL_POSITION");
		// JDBC metadata counts ORDINAL_POSITION from 1, so this makes it zero-based. A value of 0
		// or less is left as it is.
		if (seqId > 0) {
			--seqId;
		}

		catName = meta.getString("TABLE_CAT", catName);
		schemaName = meta.getString("TABLE_SCHEM", schemaName);
		tabName = meta.getString("TABLE_NAME", tabName);
		String colName = meta.getString("COLUMN_NAME");
		String typeName = meta.getString("TYPE_NAME");
		int colType = meta.getInt("DATA_TYPE", -99);
		int dsSysType = this.mapDataType(colType);
		// When COLUMN_SIZE is absent, the size defaults to 2000, and the precision is derived from
		// that size and the mapped type.
		int colSize = meta.getInt("COLUMN_SIZE", 2000);
		String searchable = this.getSearchable(colType, "");
		// The list holds alternating name and value pairs: the raw type name, the extended type
		// code and the searchable flag.
		List list = new ArrayList();
		list.add("SystemDataType");
		list.add(typeName);
		list.add("RealDbExtendDataType");
		list.add(this.getExtendDataType(typeName, dsSysType) + "");
		list.add("isSearchable");
		list.add(searchable);
		boolean isComputed = StringUtils.toBoolean(meta.getString("IS_GENERATEDCOLUMN"), false);
		// Nullability comes from the IS_NULLABLE text, falling back to NULLABLE == 1. A column
		// counts as a key only when its exact name is in pkList.
		return new ColumnInfo(seqId, catName, schemaName, tabName, colName, dsSysType, 0, colSize,
				SqlTypes.getPrecision(dsSysType, colSize), meta.getInt("DECIMAL_DIGITS"), isComputed, true, false,
				StringUtils.toBoolean(meta.getString("IS_NULLABLE"), meta.getInt("NULLABLE") == 1),
				meta.getBoolean("ISREADONLY"), pkList.contains(colName),
				StringUtils.toBoolean(meta.getString("IS_AUTOINCREMENT"), false), meta.getString("REMARKS"),
				(String) null, list);
	}

	@Override
	public IResultSet executeQuery(IDataStatement stmt, QueryParameterCollection coll, int fetchSize)
			throws Exception {
		try {
			return super.executeQuery(stmt, coll, fetchSize);
		} catch (Exception ex) {
			// Only failures whose message contains this syntax-error text are replaced with the
			// DELIMIDENT hint. The original exception is kept as the cause, and every other
			// exception is rethrown unchanged.
			if (ex.getMessage() != null && ex.getMessage().contains("A syntax error has occurred")) {
				throw new Exception(
						"Please ensure that the environment variable is set to DELIMIDENT=Y when querypassthrough=False.",
						ex);
			} else {
				throw ex;
			}
		}
	}
}
