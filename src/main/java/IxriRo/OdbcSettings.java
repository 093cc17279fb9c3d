/*
 * Wraps a ConnectionSettings3 object, created in the constructor, and exposes its scalar
 * properties, its key-value, column, table and filter lists, its single DSN entry and its actions.
 * Property setters and actions forward to settings and rethrow any ProtocolException as the
 * unchecked SettingsRuntimeException, while plain getters and list operations forward without that
 * wrapping. The instance itself is handed to ConnectionSettings3 as its ConnectionInfo, and each
 * ConnectionInfo callback, plus notifyString, is passed on to an optional SettingsListener and
 * ignored when none is set. Indexed accessors cast list elements to specific entry types, so each
 * list must hold only the type its add methods insert.
 */
package IxriRo;

import java.io.InputStream;
import java.io.OutputStream;

public class OdbcSettings implements ConnectionInfo {

	/**
	 * Created once in the constructor; every member except setListener and the callbacks reads
	 * through it.
	 */
	private ConnectionSettings3 settings = null;
	/**
	 * May be null; every forwarding method checks it first, so callbacks are simply dropped
	 * without a listener.
	 */
	private SettingsListener listener = null;


	/**
	 * Both shorter constructors chain down to the three-argument one with null for whatever is
	 * missing.
	 */
	public OdbcSettings() {
		this(null);
	}	
	public OdbcSettings(SettingsListener listener) {
		this(listener, null);
	}	
	public OdbcSettings(SettingsListener listener, Object data) {
		this.listener = listener;
		
		try {
			// When no data object is given, this instance is passed as the second argument as well
			// as the first.
			settings = new ConnectionSettings3(this, (data != null) ? data : this);
			
			// initializing is raised while defaults are applied and lowered again at the end, also
			// when a ProtocolException cuts the defaults short.
			settings.initializing = true;
			settings.setDirty(false);
			settings.setEnabled(true);
			// Defaults: enabled, not read-only and caching on, with every text property set to an
			// empty string.
			settings.setName("");
			settings.setDescription("");
			settings.setDriver("");
			settings.setLocation("");
			settings.setReadOnly(false);
			settings.setCaching(true);
			settings.setScope("");
			settings.setAccount("");
			settings.setCredential("");
			settings.setOptions("");
			settings.setTarget("");
			
		} catch (ProtocolException xx) {
			// defaults are best effort; errors are ignored
		}
		settings.initializing = false;
	}

	/**
	 * Can replace or clear the listener at any time; later callbacks use the new value.
	 */
	public void setListener(SettingsListener listener) {
		this.listener = listener;
	}


	public boolean isEnabled() {
		return settings.isEnabled();
	}

	/**
	 * Setters like this one convert ProtocolException to SettingsRuntimeException so callers need
	 * not declare the checked type.
	 */
	public void setEnabled(boolean value) {
		try {
			settings.setEnabled(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public String getName() {
		return settings.getName();
	}

	public void setName(String value) {
		try {
			settings.setName(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public String getDescription() {
		return settings.getDescription();
	}

	public void setDescription(String value) {
		try {
			settings.setDescription(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * Index-based; what happens for an index outside 0 to getKeyValueCount() - 1 is up to the list
	 * returned by getKeyValues().
	 */
	public void removeKeyValueAt(int i) {
		settings.getKeyValues().remove(i);
	}

	public void clearKeyValues() {
		settings.getKeyValues().clear();
	}

	/**
	 * Appends an empty entry; fill it through setKeyValueName and setKeyValueValue at index
	 * getKeyValueCount() - 1, e.g. index 2 after adding to a list of two.
	 */
	public void addKeyValue() {
		settings.getKeyValues().add(new KeyValueEntry());
	}

	public void addKeyValue(String key, String value) {
		settings.getKeyValues().add(new KeyValueEntry(key, value));
	}

	public int getKeyValueCount() {
		return settings.getKeyValues().size();
	}

	public String getKeyValueName(int i) {
		// The cast requires the element to be a KeyValueEntry; the add methods above insert only
		// that type.
		KeyValueEntry e = (KeyValueEntry) settings.getKeyValues().get(i);
		return e.getKey();
	}

	public void setKeyValueName(int i, String value) {
		try {
			KeyValueEntry e = (KeyValueEntry) settings.getKeyValues().get(i);
			// Only this call is inside the try; a bad index or cast still fails with its own
			// unchecked exception.
			e.setKey(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public String getKeyValueValue(int i) {
		KeyValueEntry e = (KeyValueEntry) settings.getKeyValues().get(i);
		return e.getValue();
	}

	public void setKeyValueValue(int i, String value) {
		try {
			KeyValueEntry e = (KeyValueEntry) settings.getKeyValues().get(i);
			e.setValue(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getDriver() {
		return settings.getDriver();
	}

	public void setDriver(String value) {
		try {
			settings.setDriver(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public String getLocation() {
		return settings.getLocation();
	}

	public void setLocation(String value) {
		try {
			settings.setLocation(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public boolean isReadOnly() {
		return settings.isReadOnly();
	}

	public void setReadOnly(boolean value) {
		try {
			settings.setReadOnly(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public boolean isCaching() {
		return settings.isCaching();
	}

	public void setCaching(boolean value) {
		try {
			settings.setCaching(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * Columns can be added, removed and read here, but their fields have no setters in this class.
	 */
	public void removeColumnAt(int i) {
		settings.getColumns().remove(i);
	}

	public void clearColumns() {
		settings.getColumns().clear();
	}

	/**
	 * Appends a blank ColumnEntry whose name, type, size and detail are read back by index below.
	 */
	public void addColumn() {
		settings.getColumns().add(new ColumnEntry());
	}

	public int getColumnCount() {
		return settings.getColumns().size();
	}

	public String getColumnName(int i) {
		ColumnEntry e = (ColumnEntry) settings.getColumns().get(i);
		return e.getName();
	}

	public String getColumnType(int i) {
		ColumnEntry e = (ColumnEntry) settings.getColumns().get(i);
		return e.getType();
	}

	public String getColumnSize(int i) {
		ColumnEntry e = (ColumnEntry) settings.getColumns().get(i);
		return e.getSize();
	}

	public String getColumnDetail(int i) {
		ColumnEntry e = (ColumnEntry) settings.getColumns().get(i);
		return e.getDetail();
	}


	/**
	 * Tables follow the same pattern as columns: add blank, remove by index, read fields.
	 */
	public void removeTableAt(int i) {
		settings.getTables().remove(i);
	}

	public void clearTables() {
		settings.getTables().clear();
	}

	public void addTable() {
		// Holds SchemaNodeElement values, which the table getters below cast back to.
		settings.getTables().add(new SchemaNodeElement());
	}

	public int getTableCount() {
		return settings.getTables().size();
	}

	public String getTableName(int i) {
		SchemaNodeElement e = (SchemaNodeElement) settings.getTables().get(i);
		return e.getName();
	}

	public String getTableSchema(int i) {
		SchemaNodeElement e = (SchemaNodeElement) settings.getTables().get(i);
		return e.getSchema();
	}

	public String getTableCatalog(int i) {
		SchemaNodeElement e = (SchemaNodeElement) settings.getTables().get(i);
		return e.getCatalog();
	}

	public String getTableRemarks(int i) {
		SchemaNodeElement e = (SchemaNodeElement) settings.getTables().get(i);
		return e.getRemarks();
	}	


	/**
	 * Filters hold StringEntry values that, unlike columns and tables, can be edited by index.
	 */
	public void removeFilterAt(int i) {
		settings.getFilters().remove(i);
	}

	public void clearFilters() {
		settings.getFilters().clear();
	}

	public void addFilter() {
		settings.getFilters().add(new StringEntry());
	}

	public void addFilter(String value) {
		settings.getFilters().add(new StringEntry(value));
	}

	public int getFilterCount() {
		return settings.getFilters().size();
	}

	public String getFilterValue(int i) {
		StringEntry e = (StringEntry) settings.getFilters().get(i);
		return e.getValue();
	}

	public void setFilterValue(int i, String value) {
		try {
			StringEntry e = (StringEntry) settings.getFilters().get(i);
			e.setValue(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getScope() {
		return settings.getScope();
	}

	public void setScope(String value) {
		try {
			settings.setScope(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * The DSN entry is a single value, replaced on each add rather than appended; clearing sets it
	 * to null.
	 */
	public void clearDsnEntry() {
		try {	
			settings.setDsnEntry((DsnEntry) null);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public void addDsnEntry() {
		try {
			settings.setDsnEntry(new DsnEntry());
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public void addDsnEntry(String server, String dsn, boolean local) {
		try {
			settings.setDsnEntry(new DsnEntry(server, dsn, local));
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * The DSN getters and setters read through getDsnEntry(), so an entry must be added first.
	 */
	public String getDsnServer() {
		return settings.getDsnEntry().getServer();
	}

	public void setDsnServer(String value) {
		try {
			settings.getDsnEntry().setServer(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public boolean isDsnLocal() {
		return settings.getDsnEntry().isLocal();
	}

	public void setDsnLocal(boolean value) {
		try {
			settings.getDsnEntry().setLocal(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getDsnName() {
		return settings.getDsnEntry().getDsn();
	}

	public void setDsnName(String value) {
		try {
			settings.getDsnEntry().setDsn(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getAccount() {
		return settings.getAccount();
	}

	public void setAccount(String value) {
		try {
			settings.setAccount(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getCredential() {
		return settings.getCredential();
	}

	/**
	 * Separate from getCredential; both forward to their own ConnectionSettings3 method.
	 */
	public String getCredentialText() {
		return settings.getCredentialText();
	}

	public void setCredential(String value) {
		try {
			settings.setCredential(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getOptions() {
		return settings.getOptions();
	}

	public void setOptions(String value) {
		try {
			settings.setOptions(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String getTarget() {
		return settings.getTarget();
	}

	public String getTargetText() {
		return settings.getTargetText();
	}

	public void setTarget(String value) {
		try {
			settings.setTarget(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * Forwards the value to settings and returns its result, converting ProtocolException like the
	 * setters.
	 */
	public String decryptString(String value) {
		try {
			return settings.decryptString(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * The run*Action methods forward one call each and share the same exception conversion.
	 */
	public void runConnectAction() {
		try {
			settings.runConnectAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public void runDisconnectAction() {
		try {
			settings.runDisconnectAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public String resolveString(String value) {
		try {
			return settings.resolveString(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public boolean hasStringFlag(String flag) {
		try {
			return settings.hasStringFlag(flag);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setProfile(String value) {
		try {
			settings.setProfile(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setSection(String value) {
		try {
			settings.setSection(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void runResetAction() {
		try {
			settings.runResetAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	/**
	 * addTriple and setTriple take the same three strings and forward to their own
	 * ConnectionSettings3 methods.
	 */
	public void addTriple(String name, String args, String value) {
		try {
			settings.addTriple(name, args, value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setMode(String value) {
		try {
			settings.setMode(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setFormat(String value) {
		try {
			settings.setFormat(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setTriple(String name, String args, String value) {
		try {
			settings.setTriple(name, args, value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setEncoding(String value) {
		try {
			settings.setEncoding(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setLanguage(String value) {
		try {
			settings.setLanguage(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setRegion(String value) {
		try {
			settings.setRegion(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void runCloseAction() {
		try {
			settings.runCloseAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void runFlushAction() {
		try {
			settings.runFlushAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void runCommitAction() {
		try {
			settings.runCommitAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void runRollbackAction() {
		try {
			settings.runRollbackAction();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}


	public void setDirectory(String value) {
		try {
			settings.setDirectory(value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	/**
	 * Stream loading and saving go through settings; the streams are not closed here.
	 */
	public void loadFromStream(InputStream is) {
		try {
			settings.loadFromStream(is);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public void saveToStream(OutputStream os) {
		try {
			settings.saveToStream(os);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	/**
	 * putKeyValue and hasKeyValue go through settings by key, unlike the index-based key-value
	 * methods above.
	 */
	public void putKeyValue(String key, String value) {
		try {
			settings.putKeyValue(key, value);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public boolean hasKeyValue(String key) {
		try {
			return settings.hasKeyValue(key);
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}

	public void closeSettings() {
		try {
		// Tolerates a null settings field, so closing is a no-op when none was created.
		if (settings != null)
			settings.close();
		} catch (ProtocolException px) {
			throw new SettingsRuntimeException(px);
		}
	}



	//
	//
	// ConnectionInfo callbacks, forwarded to the listener
	//
	@Override
	public void onQuery(String sql) {
		// Each callback below forwards its arguments unchanged to the matching listener method.
		if (listener != null)
			listener.onQuery(sql);
	}


	@Override
	public void onStatement(String sql) {
		if (listener != null)
			listener.onStatement(sql);
	}


	@Override
	public void onEntry(String command, String table, String column, boolean remove) {
		if (listener != null)
			listener.onEntry(command, table, column, remove);
	}


	@Override
	public void onCommand(String command) {
		if (listener != null)
			listener.onCommand(command);
	}


	@Override
	public void onIndexed(int index, String defaultValue) {
		// Forwards both the index and the default value to the listener.
		if (listener != null)
			listener.onIndexed(index, defaultValue);
	}


	@Override
	public void onArray(String name, String[] values) {
		if (listener != null)
			listener.onArray(name, values);
	}


	@Override
	public void onCommandStarted(String command) {
		if (listener != null)
			listener.onCommandStarted(command);
	}


	@Override
	public void onCommandFinished(String command) {
		if (listener != null)
			listener.onCommandFinished(command);
	}


	@Override
	public void onCommandFailed(String command) {
		if (listener != null)
			listener.onCommandFailed(command);
	}


	@Override
	public void onPair(String key, String value) {
		if (listener != null)
			listener.onPair(key, value);
	}


	@Override
	public void onEntryUpdated(String command, String table, String column, boolean remove) {
		if (listener != null)
			listener.onEntryUpdated(command, table, column, remove);
	}


	@Override
	public void onPairUpdated(String key, String value) {
		if (listener != null)
			listener.onPairUpdated(key, value);
	}


	/**
	 * Not part of ConnectionInfo; it is the only public entry point here that reaches the
	 * listener's onValue.
	 */
	public void notifyString(String value) {
		if (listener != null)
			listener.onValue(value);
	}
}
