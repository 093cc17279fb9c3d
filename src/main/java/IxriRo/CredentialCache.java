/*
 * Wraps a delegate data access so that calls first bring the credentials held in the connection
 * context up to date, and a call that fails with a credential-file error is made again when the
 * authenticator wants a refresh. refreshCredentials runs under one JVM-wide lock: it loads stored
 * values from the context's CredentialStore and classifies them with getAuthState. If they are not
 * Valid, it takes a lease in the store, rereads, optionally waits, then fetches a new or refreshed
 * token through the authenticator's feed sources and writes the result back. persistKeys decides
 * which properties are saved to the store and which result columns a token response is copied
 * from.
 */
package IxriRo;

import cdata.sql.ErrorSource;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class CredentialCache extends BaseScriptDataAccess
	implements cdata.sql.INextPageWatcher
{
	/**
	 * Object waited on while refreshCredentials sits out the lease time.
	 */
	private static final Object waitMonitor = new Object();
	public static final String credentialsKey = "credentials";
	public static final String tokenKey = "credentialstoken";
	public static final String expiresInKey = "credentialsexpiresin";
	public static final String locationKey = "credentialslocation";
	public static final String persistPrefix = "_persist_";
	public static final String persistTokenKey = "_persist_" + tokenKey;
	public static final String persistExpiresInKey = "_persist_expiresin";
	public static final String persistTimestampKey = "_persist_credentials_timestamp";
	
	public static final Hashtable<String, String> pendingValues = new Hashtable<String, String>();

	/**
	 * Connection property giving, in milliseconds, how long refreshCredentials waits after taking
	 * the lease; it is parsed with defaultLeaseMs as the fallback value.
	 */
	public static final String leaseTimeKey = "CredentialFileLeaseTime";

	public enum AuthState {Valid, Expired, Expiring, Unknown, NotFound};
	private static final int defaultLeaseMs = 2000;
	/**
	 * Static, so every instance in the JVM shares it and only one refreshCredentials body runs at
	 * a time across connections.
	 */
	private static final Object lock = new Object();

	/**
	 * Nothing in this class sets it to false, so store read and write failures are wrapped in a
	 * CORE error and rethrown.
	 */
	private boolean throwOnError = true;

	/**
	 * Read from EncryptOAuthSettings with a default of true; when true, writeToken encrypts even
	 * if OAuthEncryptKey is empty.
	 */
	private boolean encryptSettings = true;

	private AuthFlow authenticator = null;

	/**
	 * Maps each context property saved to the store to the token-response column it is filled
	 * from. The persisted token comes from credentialstoken, the persisted expiry from
	 * credentialsexpiresin, and the timestamp from a column of its own name.
	 */
	protected Hashtable<String, String> persistKeys;

	public CredentialCache(IDataConnection driver, IDataAccess dataAccess, AuthFlow authenticator){
		super((EngineConnectionContext) driver, dataAccess);
		this.authenticator = authenticator;
		encryptSettings = context.getBooleanSetting("EncryptOAuthSettings", true);
		persistKeys = new Hashtable<String, String>();
		persistKeys.put(persistTokenKey, tokenKey);
		persistKeys.put(persistExpiresInKey, expiresInKey);
		persistKeys.put(persistTimestampKey, persistTimestampKey);
	}

	/**
	 * Only errors DriverErrors recognizes as credential-file refresh errors qualify, and only if
	 * the authenticator still wants a refresh. Setting expires-in to 1 second means fewer than
	 * 10000 ms can ever remain, so getAuthState classifies the token as Expiring or Expired unless
	 * that value is replaced first.
	 */
	private boolean retryOnError(CodedException cex){
		if(DriverErrors.asRefreshCredentialFileError(cex) != null){
			//Retry if we were able to re-auth, otherwise re-throw
			if(authenticator.shouldRefresh(context)){
				context.putProperty(expiresInKey, "1");
				return true;
			}
		}
		return false;

	}

	@Override
	public boolean getAutoCommit() throws Exception
	{
		// Same pattern as the other delegating calls. It refreshes credentials if due, then calls
		// the delegate, or returns a default when there is none. On a CodedException that
		// retryOnError accepts, it calls this method again from the top, which repeats the refresh
		// check before the second attempt.
		refreshForCall(CallType.CALL_TABLE_META);
		boolean returnValue;
		try{
			if (delegate == null)
				returnValue = true;
			else
				returnValue = delegate.getAutoCommit();
		}catch(CodedException cex){
			if(retryOnError(cex)){
				returnValue = getAutoCommit();
			}else{
				throw cex;
			}
		}
		return returnValue;
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws Exception
	{ 
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate == null)
				return;
			delegate.setAutoCommit(autoCommit);
		}catch(CodedException cex){
			if(retryOnError(cex)){
				setAutoCommit(autoCommit);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public void beginTransaction() throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate == null)
				return;
			delegate.beginTransaction();
		}catch(CodedException cex){
			if(retryOnError(cex)){
				beginTransaction();
			}else{
				throw cex;
			}
		}
	}

	@Override
	public void commitTransaction() throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate == null)
				return;
			delegate.commitTransaction();
		}catch(CodedException cex){
			if(retryOnError(cex)){
				commitTransaction();;
			}else{
				throw cex;
			}
		}
	}

	@Override
	public void rollbackTransaction() throws Exception
	{ 
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate == null)
				return;
			delegate.rollbackTransaction();
		}catch(CodedException cex){
			if(retryOnError(cex)){
				rollbackTransaction();
			}else{
				throw cex;
			}
		}
	}

	@Override
	public int getIsolationLevel() throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_META);
		int res;
		try{
			if (delegate != null)
				res = delegate.getIsolationLevel();
			else
				res = -1;
		}catch(CodedException cex){
			if(retryOnError(cex)){
				res = getIsolationLevel();
			}else{
				throw cex;
			}
		}
		return res;
	}

	@Override
	public void setIsolationLevel(int isolationLevel) throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate == null)
				return;
			delegate.setIsolationLevel(isolationLevel);
		}catch(CodedException cex){
			if(retryOnError(cex)){
				setIsolationLevel(isolationLevel);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public void reset() throws Exception
	{
	}

	@Override
	public cdata.sql.CatalogInfo[] getCatalogs() throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_META);
		// Unlike the table calls, catalog and schema listing have no retry, so a credential error
		// here reaches the caller directly.
		if (delegate != null)
			return delegate.getCatalogs();
		else
			return new cdata.sql.CatalogInfo[0];
	}

	@Override
	public cdata.sql.SchemaInfo[] getSchemas(String catalog) throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_META);
		if (delegate != null)
			return delegate.getSchemas(catalog);
		else
			return new cdata.sql.SchemaInfo[0];
	}

	@Override
	public cdata.sql.TableInfo[] getTables(String catalog, String schema, String baseTableName, String[] tableTypes) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try
		{
			if (delegate != null)
				return delegate.getTables(catalog, schema, baseTableName, tableTypes);
			else
				return new cdata.sql.TableInfo[0];
		}catch(CodedException cex){
			if(retryOnError(cex)){
				return getTables(catalog, schema, baseTableName, tableTypes);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.ColumnInfo[] getColumns(String catalog, String schema, String baseTableName, String columnNamePattern) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate != null)
				return delegate.getColumns(catalog, schema, baseTableName, columnNamePattern);
			else
				return new cdata.sql.ColumnInfo[0];
		}catch(CodedException cex){
			if(retryOnError(cex)){
				return getColumns(catalog, schema, baseTableName, columnNamePattern);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception 
	{
		// Neither refreshes credentials nor retries, and returns null rather than an empty array
		// when there is no delegate; getForeignKeys behaves the same way.
		if (delegate != null)
			return delegate.getPrimaryKeys(catalog, schema, table);
		else
			return null;
	}

	@Override
	public cdata.sql.ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int typeFlags) throws Exception 
	{
		if (delegate != null)
			return delegate.getForeignKeys(catalog, schema, table, typeFlags);
		else
			return null;
	}

	@Override
	public cdata.sql.IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate != null)
				return delegate.getIndexes(catalog, schema, table);
			else
				return new cdata.sql.IndexInfo[0];
		}catch (CodedException cex){
			if(retryOnError(cex)){
				return getIndexes(catalog, schema, table);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.SpInfo[] getProcedures(String catalog, String schema, String procedureName) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate != null)
				return delegate.getProcedures(catalog, schema, procedureName);
			else
				return new cdata.sql.SpInfo[0];
		}catch(CodedException cex){
			if(retryOnError(cex)){
				return getProcedures(catalog, schema, procedureName);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.SpParameterInfo[] getProcedureParameters(String catalog, String schema, String procedureName) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate != null)
				return delegate.getProcedureParameters(catalog, schema, procedureName);
			else
				return new cdata.sql.SpParameterInfo[0];
		}catch (CodedException cex){
			if(retryOnError(cex)){
				return getProcedureParameters(catalog, schema, procedureName);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.SpInfo[] getFunctions(String catalog, String schema, String functionName) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate != null)
				return delegate.getFunctions(catalog, schema, functionName);
			else
				return new cdata.sql.SpInfo[0];
		}catch(CodedException cex){
			if(retryOnError(cex)){
				return getFunctions(catalog, schema, functionName);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.SpParameterInfo[] getFunctionParameters(String catalog, String schema, String functionName) throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_META);
		try{
			if (delegate != null)
				return delegate.getFunctionParameters(catalog, schema, functionName);
			else
				return new cdata.sql.SpParameterInfo[0];
		}catch(CodedException cex){
			if(retryOnError(cex)){
				return getFunctionParameters(catalog, schema, functionName);
			}else{
				throw cex;
			}
		}
	}

	@Override
	public cdata.sql.IResultSet executeQuery(cdata.sql.IDataStatement statement, cdata.sql.QueryParameterCollection parameters, int maxRows) throws Exception
	{
		refreshForCall(CallType.CALL_TABLE_DATA);
		cdata.sql.IResultSet result = null;
		try{
			if (delegate != null)
			{
				result = delegate.executeQuery(statement, parameters, maxRows);
				// Registering this cache as a page watcher makes onNextPage run as later pages are
				// fetched, so long reads can refresh credentials between pages. Without a delegate
				// the result stays null.
				result.addNextPageWatcher(this);
			}
		}catch(CodedException cex){
			if(retryOnError(cex)){
				result = executeQuery(statement, parameters, maxRows);
			}else{
				throw cex;
			}
		}
		return result;
	}

	@Override
	public void testConnection() throws Exception 
	{
		refreshForCall(CallType.CALL_TABLE_DATA);
		try{
			if (delegate != null)
				delegate.testConnection();
		}catch(CodedException cex){
			if(retryOnError(cex)){
				testConnection();
			}else{
				throw cex;
			}
		}
	}

	@Override
	public void connect() throws Exception {
		// Checks the same refresh condition as refreshForCall, without the call-type test.
		ensureFresh();
		try{
			if(delegate != null){
				delegate.connect();
			}
		}catch(CodedException cex){
			if(retryOnError(cex)){
				connect();
			}else{
				throw cex;
			}
		}
	}


	@Override
	public void disconnect() throws Exception {
		// Disconnect does no credential work, matching refreshForCall's exclusion of
		// CALL_DISCONNECT.
		if(delegate != null){
			delegate.disconnect();
		}
	}

	public void ensureFresh() throws Exception{
		if (needsRefresh())
			refreshCredentials();
	}


	@Override
	public void onNextPage(Object token) throws Exception{
		// Base page handling runs first; the refresh then happens before the next page is read.
		super.onNextPage(token);
		if(authenticator.shouldRefresh(context)){
			refreshCredentials();
		}
	}

	@Override
	public void onPageEnd(cdata.sql.PageInfo pageInfo) throws Exception{

	}

	public void refreshForCall(CallType call) throws Exception{
		if(call != CallType.CALL_DISCONNECT && needsRefresh()){
			refreshCredentials();
		}
	}


	protected boolean needsRefresh() throws Exception{
		return authenticator.shouldRefresh(context);
	}


	/**
	 * Does nothing when there is no store or it holds no credentialsKey entry. Stored text is
	 * decoded with OAuthEncryptKey and each stored setting is copied into the context. The
	 * persisted token is then split on ';' into key=value entries, each cut at its first '=', so
	 * "a=1;b=x=y" sets a to 1 and b to x=y. An entry without '=' makes substring throw.
	 */
	private void readToken(CredentialStore store) throws Exception{
		if (store == null)
			return;
		else if (!store.hasKey(credentialsKey))
			return;

		//read current values from the store
		String rawContent = null;
		try{
			long startTime = System.currentTimeMillis();
			rawContent = store.getValue(credentialsKey);
			long operationTime = System.currentTimeMillis() - startTime;

			context.logMessage(4, LogTag.AUTH, "readToken operation took {0} ms", new Object[]{operationTime}); 
		}catch(Exception ex){
			// With throwOnError false the failure would be swallowed and rawContent would stay
			// null, so nothing would be applied.
			if(throwOnError)
				throw ErrorFactory.createErrorWithCause(ErrorSource.CORE, ex, "An error was encountered when reading the credentials file: [{0}]", new Object[]{StringUtils.getErrorMessage(ex)});
		}
		if(!StringUtils.isNullOrEmpty(rawContent)){
			Hashtable currentValues = CryptoUtil.readSettings(rawContent, getProperty("OAuthEncryptKey"), new String[1]);

			//Apply the stored values
			Enumeration keys = currentValues.keys();
			while(keys.hasMoreElements()){
				String key = (String) keys.nextElement();
				context.putProperty(key, currentValues.get(key));
			}

			String persistedValues = getProperty(persistTokenKey);

			if(persistedValues.length() > 0){
				String[] persistedTokens = StringUtils.split(persistedValues, true, ';');
				for(String persistedToken : persistedTokens){
					String key = persistedToken.substring(0, persistedToken.indexOf('='));
					String value = persistedToken.substring(persistedToken.indexOf('=') + 1);
					context.putProperty(key, value);
				}
			}
		}

	}	

	/**
	 * Skips writing when there is no store or no credentialsKey entry, the same condition
	 * readToken checks.
	 */
	private void writeToken(CredentialStore store) throws Exception{
		if (store == null)
			return;
		else if (!store.hasKey(credentialsKey))
			return;

		String encryptionKey = getProperty("OAuthEncryptKey");
		Cipher2 enc = null;
		// A cipher is used when encryption is enabled or a key is given, producing "encrypted:" +
		// cipher parameters + ":" + ciphertext. dispose runs in finally even if encryption throws.
		if(encryptSettings || !StringUtils.isNullOrEmpty(encryptionKey)){
			enc = CryptoUtil.createCipher("AES256PKNEW", encryptionKey);
		}
		String fileContents = buildTokenString();
		String useContent = null;

		if(enc != null){
			try{
				useContent = "encrypted:" + enc.getParameters() + ":" + enc.encrypt(fileContents);
			}finally{
				enc.dispose();
			}
		}else{
			useContent = fileContents;
		}


		try{
			// An empty token string, meaning no persisted property is set, is not written, leaving
			// the stored value unchanged.
			if(useContent.length() > 0){
				long startTime = System.currentTimeMillis();
				store.putValue(credentialsKey, useContent);
				long operationTime = System.currentTimeMillis() - startTime;
				context.logMessage(4, LogTag.AUTH, "writeToken operation took {0} ms", new Object[]{operationTime});	
			}
		}catch(Exception ex){
			if(throwOnError)
				throw ErrorFactory.createErrorWithCause(ErrorSource.CORE, ex, "An error was encountered when writing the credentials file to disk: [{0}]", new Object[]{StringUtils.getErrorMessage(ex)});

		}
	}


	/**
	 * Emits one key=value line per persistKeys entry whose property is non-empty, separated by the
	 * platform line separator with \r\n as the fallback. Line order follows Hashtable enumeration,
	 * not insertion.
	 */
	private String buildTokenString(){
		StringBuilder sb  = new StringBuilder();
		String newLine = StringUtils.getSystemProperty("line.separator", "\r\n"); 
		Enumeration keys = persistKeys.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			if(!StringUtils.isNullOrEmpty(getProperty(key)))
				sb.append(key).append("=").append(getProperty(key)).append(newLine);
		}
		return sb.toString();

	}
	/**
	 * Stored values are loaded and the state re-checked inside the lock, so a token already
	 * refreshed by another connection makes this call apply it and skip any request.
	 */
	public void refreshCredentials() throws Exception{
		long startTime;
		long operationTime;
		synchronized(lock){
			CredentialStore store = context.getCredentialStore();
			//Read the current values, then re-evaluate under the lock
			readToken(store);

			AuthState state = getAuthState();
			if(state != AuthState.Valid){
				//Without a usable credential store, handle the state without locking
				if(store == null || !store.hasKey(credentialsKey)){
					handleState(state, store);
					return;
				}

				// The lease length is the connection timeout converted from seconds to ms; a
				// 30-second timeout stores 30000 under credentialsKey.
				int leaseTimeInMs = context.getTimeout() * 1000;
				String leaseTimeValue = getProperty(leaseTimeKey);
				int leaseTime = StringUtils.toInt(leaseTimeValue, defaultLeaseMs);			//Wait for the lease time after acquiring a lease so that clients
				// access the credential store sequentially instead of in parallel
				startTime = System.currentTimeMillis();
				store.putNumber(credentialsKey, leaseTimeInMs);
				operationTime = System.currentTimeMillis() - startTime;

				context.logMessage(4, LogTag.AUTH, "acquireLock operation took {0} ms", new Object[]{operationTime}); 
				try{
					// Reread after the lease is taken, since another client may have written a
					// fresh token between the first read and the lease.
					readToken(store);
					state = getAuthState();


					// For Expiring or Unknown, the loop keeps calling waitFor on waitMonitor until
					// leaseTime ms have passed since the wait began, two seconds with the default.
					// The state computed before the wait is what handleState then acts on.
					if(state == AuthState.Expiring || state == AuthState.Unknown){
						long waitStartTime = System.currentTimeMillis();
					
						while((System.currentTimeMillis() - waitStartTime) < leaseTime){
							StringUtils.waitFor(waitMonitor, 50, true);	
						}
					
					}
					if(state != AuthState.Valid)
						handleState(state, store);
				}
				finally{
					// Release is in finally so the lease entry is removed even when fetching or
					// writing the token throws.
					long releaseStartTime = System.currentTimeMillis();
					store.remove(credentialsKey);
					long releaseOperationTime = System.currentTimeMillis() - releaseStartTime;
					context.logMessage(4, LogTag.AUTH, "releaseLock operation took {0} ms", new Object[]{releaseOperationTime});

				}
			}
			// Reached on the Valid path and after a leased refresh, while the no-store branch has
			// already returned. It re-expands the persisted token's key=value entries into the
			// context the same way readToken does.
			String persistedValues = getProperty(persistTokenKey);
			if(persistedValues.length() > 0){
				String[] persistedTokens = StringUtils.split(persistedValues, true, ';');
				for(String persistedToken : persistedTokens){
					String key = persistedToken.substring(0, persistedToken.indexOf('='));
					String value = persistedToken.substring(persistedToken.indexOf('=') + 1);
					context.putProperty(key, value);
				}
			}
			return;
		}
	}


	/**
	 * NotFound gets a brand-new token. Expired and Expiring get a refresh when a refresh source
	 * exists and otherwise a new token. Unknown and Valid fall through with no request and no
	 * write.
	 */
	private void handleState(AuthState state, CredentialStore store) throws Exception{
		boolean writeToken = false;
		if(state == AuthState.NotFound){
			//Request fresh refresh token
			acquireNewToken();
			writeToken = true;
		}else if(state == AuthState.Expired || state == AuthState.Expiring){
			if(authenticator.getRefreshSource() != null){
				//Attempt to exchange the refresh token
				refreshAccessToken();
				writeToken = true;
			}else{
				//Request fresh refresh token
				acquireNewToken();
				writeToken = true;
			}
		}
		else if(state == AuthState.Unknown){
			return;
		}
		if(writeToken)
			writeToken(store);

	}

	/**
	 * Any refresh failure is logged at level 1 and replaced by a full new-token request, whose own
	 * failure propagates.
	 */
	private void refreshAccessToken() throws Exception{
		//Try to refresh token. If it fails, try to acquire a new token
		try{
			refreshToken();
		}catch(Exception ex){
			context.getLogger().log(1, LogTag.AUTH, ex);
			context.logLine(1, LogTag.AUTH, "Failed refreshing access token, attempting to get a new token.");
			acquireNewToken();
		}

	}

	private String getCredentialsLocation(){
		return getProperty("CredentialsLocation");
	}

	private String getPersistedToken(){
		return getProperty("_persist_" + tokenKey);
	}

	/**
	 * When the live expires-in is empty, the persisted one is used and copied into the live key,
	 * so later reads find it directly.
	 */
	private String getExpiresIn(){
		String expiresIn = getProperty(expiresInKey);
		if(expiresIn.length() <= 0){
			expiresIn = getProperty(persistExpiresInKey);
			context.putProperty(expiresInKey, expiresIn);
		}
		return expiresIn;
	}

	/**
	 * Null becomes "" so callers can test length() without null checks.
	 */
	private String getProperty(String key){
		String val = context.getConnectionProperty(key);
		return val == null ? "" : val;
	}

	private void acquireNewToken() throws Exception{
		requestToken(authenticator.getTokenSource());
	}
	private void refreshToken() throws Exception{
		requestToken(authenticator.getRefreshSource());
	}
	private void requestToken(FeedSource feedSource) throws Exception{
		Object currentPager = null;
		// The timestamp is taken before the feed runs, so getAuthState measures a token's age from
		// when it was requested.
		context.setConnectionProperty(persistTimestampKey, "" + System.currentTimeMillis());	
		List<ResultRow> rows = this.executeFeed(null, null, null, 0, feedSource, new Hashtable(), 0, CallType.CALL_TABLE_DATA);
		// Only the first returned row is applied; an empty result leaves every property unchanged.
		if(rows.size() > 0)
			applyRow(rows.get(0));
	}

	/**
	 * For each persistKeys entry, a non-empty column value is stored under the persisted key and
	 * also under the column name. The token column is the exception: its value is split into
	 * ';'-separated key=value entries stored individually, so "access=abc;refresh=def" sets access
	 * to abc and refresh to def. Empty or missing values leave the previous property in place.
	 */
	private void applyRow(ResultRow row) throws CodedException{
		Enumeration keys = persistKeys.keys();
		while(keys.hasMoreElements()){
			String key = (String)keys.nextElement();
			String column = persistKeys.get(key);
			String value = row.getValue(column);
			if(!StringUtils.isNullOrEmpty(value)){
				context.putProperty(key, value);
				if(!tokenKey.equals(column)){
					context.putProperty(column, value);
				}else{
					String[] persistedTokens = StringUtils.split(value, true, ';');
					for(String persistedToken : persistedTokens){
						String tkKey = persistedToken.substring(0, persistedToken.indexOf('='));
						String tkValue = persistedToken.substring(persistedToken.indexOf('=') + 1);
						context.putProperty(tkKey, tkValue);
					}

				}

			}
		}

	}

	/**
	 * Age is judged against the stored lifetime. For expires-in 3600 the lifetime is 3600000 ms
	 * and the threshold is 90% of it, 3240000 ms: an elapsed 1000000 ms is Valid, 3300000 is
	 * Expiring, and from 3602000 on it is Expired. An expires-in of -1 is always Valid. A missing
	 * expiry or timestamp gives Unknown, and non-numeric values make parseLong throw.
	 */
	protected AuthState getAuthState(){
		String token = getPersistedToken();
		if(token.length() <= 0)
			return AuthState.NotFound;
		String expiresInStr = getExpiresIn();
		String timestampStr = getProperty(persistTimestampKey);
		if(expiresInStr.length() > 0 && timestampStr.length() > 0){
			long expiresInSeconds = Long.parseLong(expiresInStr);
			if(expiresInSeconds == -1)
				return AuthState.Valid;
			long timestamp = Long.parseLong(timestampStr);
			long elapsed = System.currentTimeMillis() - timestamp;
			long expiresInMs = (expiresInSeconds * 1000);
			double tenPercentTime = expiresInMs * .9;
			// Fewer than 10000 ms remaining also triggers the check, so a lifetime of 10 seconds
			// or less stops being Valid as soon as any time has elapsed.
			long oneMinuteLeft = expiresInMs - elapsed;
			//Apply some buffer if it's coming up on 'expiration'
			if(elapsed > tenPercentTime || oneMinuteLeft < 10000)
				if(elapsed >= expiresInMs + 2000){ //Expired once two seconds past the expiry time
					return AuthState.Expired;
				}else{
					return AuthState.Expiring;
				}
			else
				return AuthState.Valid;
		}else{
			return AuthState.Unknown;
		}

	}


}
