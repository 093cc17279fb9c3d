/*
 * Reads and writes settings through a remote operation, keeping a static cache of settings rows
 * that every instance shares, keyed by the session's port id. Reads go through fetchSettings,
 * which sends GET when nothing is cached for the key or GETIFNEW when something is, then returns a
 * copy of what the cache holds. Writes send SET or DELETE and then evict the key, so the next read
 * asks with GET. loadFrom fills the cache without contacting the server. Each request that pairs
 * with a cache change runs under one static lock.
 */
package IxriRo;

import java.util.HashMap;
import java.util.Vector;

/**
 * The Settings class stores and modifies the settings item in connection.
 * 
 */
public class SettingsStore extends ItemBase implements FeedHandler {

	public SettingsStore(SessionState connection) {
		this.connection = connection;
		super.itemName = SETTINGS_PREFIX;
	}

	public static final String SETTINGS_PREFIX = "_settings";
	private static final String SETTINGS_NAME = "settings";
	private static final Object lock = new Object();

	/**
	 * Shared across instances and sessions: one row per port id, or one ':GLOBAL:' row for
	 * sessions without one.
	 */
	private static HashMap<String, RowEntry> cache = new HashMap<String, RowEntry>();

	private static String cachedPortId = null;

	private SessionState connection = null;

	@Override
	public RowEntry newSettings(String name, boolean flag) throws CodedException {
		return new SettingsStore(this.connection);
	}

	/**
	 * Get the attribute from the object.
	 * 
	 * @throws CodedException
	 *             thrown when cannot get attribute
	 */
	@Override
	public String getAttribute(String name, boolean flag) throws CodedException {
		// skip the index for the child attribute
		if (!StringUtils.isNullOrEmpty(name)) {
			// Splits 'timeout#2' into name 'timeout' and index 2; without a '#' part, or when the
			// index fails to parse, the index stays 1.
			String[] pair = StringUtils.split(name, true, '#');
			name = pair[0];
			int index = 1;
			if (pair.length > 1) {
				try {
					index = StringUtils.parseInt(pair[1], 1);
				} catch (Exception ex) {
				}
			}

			return getAttributeValue(name, flag, index);
		}

		return getAttributeValue(name, flag, 1);
	}

	@Override
	public String getAttributeValue(String name, boolean flag, int index) throws CodedException {
		RowEntry settings = fetchSettings(this.connection, this);
		// Indexes are 1-based, as setAllAttributes reads them with i + 1.
		return settings.getValueAt("settings:" + name, index);
	}

	@Override
	public Vector getAttributeValues(String name, boolean flag) {
		Vector values = null;
		try {
			RowEntry settings = fetchSettings(this.connection, this);
			values = settings.getAttributeValues("settings:" + name, flag);
		} catch (CodedException e) {
			// A failed fetch yields null rather than an empty vector.
			values = null;
		}

		return values;
	}

	@Override
	public void setAttribute(String name, String value) throws CodedException {
		RowEntry request = this.connection.createItem();
		request.setAttribute("action", "SET");
		request.setAttribute("settings:" + name, value);
		// Sending and evicting under the lock keeps fetchSettings, which holds the same lock, from
		// sending GETIFNEW against the stale row in between.
		synchronized (lock) {
			sendSettingsRequest(this.connection, request, this);
			evictCache(cacheKey(this.connection));
		}
	}

	@Override
	public Vector listAttributes(String pattern, boolean flag) {
		Vector vec = new Vector();
		if (StringUtils.isNullOrEmpty(pattern)) {
			pattern = "*";
		}
		try {
			RowEntry settings = fetchSettings(this.connection, this);
			Vector keys = settings.getAttributeNames("settings:" + pattern);
			for (Object key : keys) {
				// Cuts the 'settings:' prefix, 9 characters, so 'settings:timeout' becomes
				// 'timeout'.
				String stKey = ((String) key).substring(SETTINGS_NAME.length() + 1);
				vec.add(stKey);
			}
		} catch (Exception ex) {
			// Errors are logged and the names gathered so far are returned.
			LogService logService = (LogService) this.connection.getService("log.service");
			logService.log(ex);
		}

		return vec;

	}

	@Override
	public void deleteAttribute(String name) throws CodedException {
		// A name containing ':' is rejected, so each call deletes one plain setting name.
		if (name.indexOf(':') > -1) {
			throw new CodedException("clearAttr", "The Settings item only supports delete one attribute at one time.");
		}

		RowEntry request = this.connection.createItem();
		request.setAttribute("action", "DELETE");
		request.setAttribute("settings:" + name, "");
		synchronized (lock) {
			sendSettingsRequest(this.connection, request, this);
			evictCache(cacheKey(this.connection));
		}
	}

	@Override
	public void setAllAttributes(RowEntry source, boolean flag) throws CodedException {
		RowEntry request = this.connection.createItem();
		request.setAttribute("action", "SET");
		Vector keys = source.getAttributeNames("*");
		for (Object key : keys) {
			String k = key.toString();
			for (int i = 0; i < source.getValueCount(k); i++) {
				String v = source.getValueAt(key.toString(), i + 1);
				// Every value of every source attribute becomes its own 'settings:<name>#' entry
				// on the request, read with 1-based indexes.
				request.setAttribute("settings:" + k + "#", v);
			}
		}

		// synchronize with the get/remove required for caching
		synchronized (lock) {
			sendSettingsRequest(this.connection, request, this);
			evictCache(cacheKey(this.connection));
		}
	}

	/**
	 * Get the values count of the setting.
	 * 
	 * @throws CodedException
	 *             thrown when cannot get values count
	 */
	@Override
	public int countAttributes(String name, boolean flag) throws CodedException {
		RowEntry settings = fetchSettings(this.connection, this);
		return settings.getValueCount("settings:" + name);
	}

	/**
	 * Preloads attribute values from a source RowEntry in to the settings cache.
	 * No comms with the server.
	 */
	@Override
	public void loadFrom(SessionState session, RowEntry values) throws CodedException {

		synchronized (lock) {
			RowEntry row = this.connection.createItem();
			row.setAllAttributes(values, false);
			// The row is stored under the given session's key, which may differ from this store's
			// own connection.
			cache.put(cacheKey(session), row);
		}
	}

	// get the settings item in session
	private static RowEntry fetchSettings(SessionState session, FeedHandler handler) throws CodedException {
		synchronized (lock) {
			RowEntry request = session.createItem();
			String nextAction = "GET";
			if (getCached(cacheKey(session)) != null) {
				nextAction = "GETIFNEW";
			}

			request.setAttribute("action", nextAction);

			sendSettingsRequest(session, request, handler);
			// The result is not taken from invoke: it is a copy of whatever the cache holds for
			// the key after the request, so callers cannot alter the cached row. When no settings
			// operation is configured, no request is sent and the cache is read as is.
			return RowEntry.copy(getCached(cacheKey(session)), false);
		}
	}

	private static void sendSettingsRequest(SessionState session, RowEntry request, FeedHandler handler) throws CodedException {
		if (!StringUtils.isNullOrEmpty(Operations.settingsOperation)) {
			session.invoke(Operations.settingsOperation, request, handler, session.createItem(), null);
		}
	}

	private static String cacheKey(SessionState session) throws CodedException {
		String portId = session.getContext().getValue("connect:portid");
		// Sessions without a port id all share the ':GLOBAL:' entry.
		return StringUtils.valueOrDefault(portId, ":GLOBAL:");
	}

	private static void evictCache(String key) {
		synchronized (lock) {
			cache.remove(key);
		}
	}

	private static RowEntry getCached(String key) {
		RowEntry re = null;
		if (cache.containsKey(key)) {
			re = cache.get(key);
		}
		return re;
	}

}
