package cdata.jdbc.jdbcodbc;

import IxriRo.DriverConfig;
import IxriRo.PropertyTableCursor;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The driver: registered with java.sql.DriverManager (also through META-INF/services), it accepts
 * URLs that start with DriverConfig.urlPrefix ("jdbc:jdbcodbc:") followed by connection properties
 * ("Driver=...;DatabaseName=..." or "DSN=...;User=...").
 */
public class JDBCODBCDriver implements Driver {
	static {
		try {
			DriverManager.registerDriver(new JDBCODBCDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) throws SQLException {
		return url != null && url.regionMatches(true, 0, DriverConfig.urlPrefix, 0, DriverConfig.urlPrefix.length());
	}

	/** null for a URL of another driver, as DriverManager expects. */
	public Connection connect(String url, Properties info) throws SQLException {
		return acceptsURL(url) ? new JDBCODBCConnection(url, url.substring(DriverConfig.urlPrefix.length()), info) : null;
	}

	/** The connection properties (DriverConfig's property table), each with its description, default and given value. */
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		Properties given = JDBCODBCConnection.parse(acceptsURL(url) ? url.substring(DriverConfig.urlPrefix.length()) : "", info);
		List<DriverPropertyInfo> list = new ArrayList<>();
		PropertyTableCursor properties = DriverConfig.load(null);
		while (properties.next()) {
			String name = properties.get(0);
			String value = given.getProperty(name);
			for (String key : given.stringPropertyNames()) {
				if (key.equalsIgnoreCase(name)) {
					value = given.getProperty(key);
				}
			}
			DriverPropertyInfo property = new DriverPropertyInfo(name, value != null ? value : properties.get(3));
			property.description = properties.get(5);
			list.add(property);
		}
		return list.toArray(new DriverPropertyInfo[0]);
	}

	/** From the product version, "25.0.9539.0". */
	public int getMajorVersion() {
		return Integer.parseInt(DriverConfig.getMetadataValue("Version").split("\\.")[0]);
	}

	public int getMinorVersion() {
		return Integer.parseInt(DriverConfig.getMetadataValue("Version").split("\\.")[1]);
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
