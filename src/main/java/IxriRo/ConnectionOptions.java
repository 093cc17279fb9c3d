/*
 * Holds one connection's settings as public fields plus three mutable containers, and keeps a
 * process-wide set of up to 64 boolean flags in one static long. copyOf builds a new instance
 * field by field, giving the copy its own savepoint stack, property table and batch-row vector
 * filled with the source's elements. The flags are shared by every instance. setFlag and isFlagSet
 * store and read each flag relative to a per-flag default, and the static initializer sets several
 * flags when the class loads.
 */
package IxriRo;

import java.lang.management.ManagementFactory;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

public class ConnectionOptions {

	public boolean useCache = false;

	public ExtensionRegistry connectionFactory;

	public String url;
	public String database;
	public String host;
	public String port;
	public String user;
	public byte[] keyBytes;
	public boolean readOnly;
	public boolean autoCommit;

	public String schema;
	public String catalog;

	public boolean useProxy;
	public String proxyHost;
	public boolean useKerberos;
	public boolean useSsl;
	public boolean verifyPeer = true;
	public String sslCertificate;
	public String charset;
	public String locale;
	public String label;
	public String pool;
	public String application;
	public String proxyUser;
	public String proxyPassword;
	public String tenant;
	public String region;
	public String authScheme;
	public String token;
	public String secret;
	public int timeout = -1;
	public String hint;
	public boolean strict;
	
	/**
	 * Each instance creates its own containers here, so copyOf fills fresh ones instead of sharing
	 * the source's; the elements themselves are shared.
	 */
	public Stack savepoints = new Stack();
	public Hashtable properties = new Hashtable();
	public Vector batchRows = new Vector();
	
	public static ConnectionOptions copyOf(ConnectionOptions source) {
		ConnectionOptions copy = new ConnectionOptions();
		copy.url = source.url;
		copy.useCache = source.useCache;
		copy.connectionFactory = source.connectionFactory;
		copy.database = source.database;
		copy.host = source.host;
		copy.port = source.port;
		copy.user = source.user;
		copy.keyBytes = ByteArrayUtils.copy(source.keyBytes);
		copy.readOnly = source.readOnly;
		copy.autoCommit = source.autoCommit;

		copy.schema = source.schema;
		copy.catalog = source.catalog;

		copy.useProxy = source.useProxy;
		copy.proxyHost = source.proxyHost;
		copy.useKerberos = source.useKerberos;
		copy.useSsl = source.useSsl;
		copy.verifyPeer = source.verifyPeer;
		copy.sslCertificate = source.sslCertificate;
		copy.charset = source.charset;
		copy.locale = source.locale;
		copy.label = source.label;
		copy.pool = source.pool;
		copy.application = source.application;
		copy.proxyUser = source.proxyUser;
		copy.proxyPassword = source.proxyPassword;
		copy.tenant = source.tenant;
		copy.region = source.region;
		copy.authScheme = source.authScheme;
		copy.token = source.token;
		copy.secret = source.secret;

		copy.hint = source.hint;
		copy.strict = source.strict;

		copy.timeout = source.timeout;

		// Pushing from index 0 upward keeps the source's bottom-to-top order, so the copy's top is
		// the same savepoint as the source's.
		for (int i = 0; i < source.savepoints.size(); ++i) {
			copy.savepoints.push(source.savepoints.get(i));
		}

		for (Enumeration keys = source.properties.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			copy.properties.put(key, source.properties.get(key));
		}

		copy.batchRows.addAll(source.batchRows);

		return copy;
	}

	private static final Object flagLock = new Object();
	// one bit per flag, stored relative to the flag's default
	private static long flagBits;

	static {
		// Sets flag 1 when the JVM input arguments contain the JDWP agent option, and sets flags
		// 2, 3 and FLAG_OTEL_DISABLED to false; any Throwable is swallowed, leaving the remaining
		// bits as they were.
		synchronized (flagLock) {
			try {
				String str = ManagementFactory.getRuntimeMXBean().getInputArguments().toString();
				if (StringUtils.contains(str, "-agentlib:jdwp", true)) {
					setFlag(1, true);
				}

				setFlag(ConnectionOptions.FLAG_OTEL_DISABLED, false);
				setFlag(2, false);
				setFlag(3, false);
			} catch (Throwable th) {
				// ignore...
			}
		}
	}

	/**
	 * A bit is cleared when value differs from the flag's default and set when it matches. For
	 * example, setFlag(2, false) sets bit 2 because flag 2's default is false. Flags 64 and above
	 * are ignored.
	 */
	public static void setFlag(int flag, boolean value) {
		if (flag >= 64) {
			return;
		}

		synchronized (flagLock) {
			if (value ^ isDefaultFlag(flag)) {
				flagBits &= ~(1L << flag);
			} else {
				flagBits |= 1L << flag;
			}
		}
	}

	public static boolean isFlagSet(int flag) {
		if (flag >= 64) {
			return false;
		}

		// Reverses setFlag's encoding: a set bit yields the default and a clear bit yields its
		// opposite. Because flagBits starts at zero, a flag never passed to setFlag reads as the
		// opposite of its default, e.g. true for flag 4 and false for flag 0.
		return (((flagBits >> flag) & 1) == 0L) ^ isDefaultFlag(flag);
	}

	private static boolean isDefaultFlag(int flag) {
		if (flag >= 64) {
			return false;
		}

		return (flag == 1 || flag == 0);
	}

	public static final int FLAG_0 = 0;

	public static final int FLAG_1 = 1;

	public static final int FLAG_2 = 2;

	public static final int FLAG_3 = 3; 

	public static final int FLAG_4 = 4;
	
	public static final int FLAG_OTEL_DISABLED = 10;

	public static final int FLAG_40 = 40;

	public static final int FLAG_41 = 41;
	
	public static final int FLAG_55 = 55;

}
