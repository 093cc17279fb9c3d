/*
 * Holds the English templates for data access errors and log messages, and turns them into
 * localized text or coded exceptions. Each public constant is a template with numbered
 * placeholders such as {0} and {1}, which are filled from detailValues in order. The static format
 * and createException methods hand the shared INSTANCE to LocalizedMessages. That path ends up
 * calling translate, which returns the table's text when the requested language is the default
 * one. For any other language, and for any text not in the table, the message comes back
 * unchanged.
 */
package IxriRo;

import java.util.Hashtable;

public class DataAccessErrorMessages implements MessageTranslator {
	/**
	 * These constants double as lookup keys in the translations table, so callers should pass the
	 * constant itself as the message argument.
	 */
	public static final String CONNECTION_NOT_OPENED = "The '{0}' connection is not opened";
	public static final String CONNECTION_NOT_SET = "The IDataConnection must be set.";
	public static final String CONNECTION_OPEN_FAILED = "The '{0}' connection open failed: {1}";
	public static final String DATA_TYPE_NOT_SUPPORTED = "The '{0}' data type is not supported.";
	public static final String EMPTY_QUERY = "The query string is empty.";
	public static final String MERGE_NOT_SUPPORTED = "The merge operation is not supported in {0} data base.";
	public static final String DROP_TABLE_NOT_SUPPORTED = "The drop table operation is not supported in {0} data base.";
	public static final String CREATE_TEMP_TABLE_NOT_SUPPORTED = "The create temp table operation is not supported in {0} data base.";
	public static final String OPERATION_NOT_SUPPORTED = "'{0}' operation is not supported in '{1}' database.";
	public static final String TEMP_TABLE_CREATE_FAILED = "Failed to create the temp table '{0}'. Error message: [{1}].";
	public static final String TEMP_TABLE_MERGE_FAILED = "Failed to merge temp table '{0}' to table '{1}'. Error message: [{2}].";
	public static final String DROP_TABLE_EXECUTED = "Executed query: DROP TABLE [{0}].";
	public static final String DROP_TABLE_FAILED = "Failed to drop table [{0}]. Error message: [{1}].";
	public static final String VALUE_NOT_SUITABLE = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";
	public static final String PREPARED_PARAMETERS = "Prepared Parameters: {0}.";
	public static final String PARAMETER_COLUMN = "[Parameter Column:{0}, DataType:{1}, Value:{2}]";
	public static final String TRANSACTION_STARTED = "Started transaction";
	public static final String TRANSACTION_ENDED = "Ended transaction";
	public static final String MERGE_EXECUTING = "Executing merge from [{0}] to [{1}]";
	public static final String BATCH_NOT_SUPPORTED = "Cache server or cache driver does not support batch operations. Using single statements.";
	public static final String COLUMN_NAME_MISMATCH = "Column name \'{0}\' does not match the name \'{1}\' found in the cache.";
	public static final String COLUMN_TYPE_MISMATCH = "Column {0} datatype \'{1}\' does not match the datatype found in the cache.";
	public static final String COLUMN_SIZE_MISMATCH = "Column {0} size ({1}) does not match the column size found in the cache ({2}).";
	public static final String DDL_TYPE_NOT_SUPPORTED = "The data type {0} is not supported in DDL statement.";
	public static final String DATE_OUT_OF_RANGE = "Data time [{0}] does not fall within the expected range.";
	public static final String PROVIDER_DROP_NOT_SUPPORTED = "Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.";
	public static final String SYSTEM_TABLE_NOT_SUPPORTED = "The \'{0}\' system table does not support.";
	public static final String METADATA_QUERY_NOT_SUPPORTED = "The \'{0}\' metadata query does not support. Such as SELECT * FROM sys_datatypes.";
	/**
	 * This template has no placeholders, so any detail values passed with it have nothing to fill.
	 */
	public static final String SYNAPSE_COLUMN_LIMIT = "Azure Synapse does not support merging with column counts over 1020.";
	public static final String MERGE_COLUMNS_EMPTY = "Columns of merge statement cannot be null or empty.";
	public static final String MERGE_CRITERIA_EMPTY = "Column criteria of merge statement cannot be null or empty";
	/**
	 * Shared instance that format and createException pass to LocalizedMessages; the constructor
	 * is protected, so other code outside the package reaches the table only through this instance
	 * or through a subclass.
	 */
	public static DataAccessErrorMessages INSTANCE = new DataAccessErrorMessages();
	/**
	 * Built once in the constructor and only read afterwards by translate.
	 */
	private Hashtable<String, String> translations = null;

	/**
	 * Keys must equal the constant texts exactly, because translate looks them up by the message
	 * string. An escaped apostrophe in these literals is the same character as a plain one, so the
	 * keys match the constants above. When a constant's text changes, its key here must change
	 * with it, or that message just passes through untranslated.
	 */
	protected DataAccessErrorMessages() {
		// A raw Hashtable is assigned to the typed field, so the compiler checks only the put
		// calls, not the construction.
		this.translations = new Hashtable();
		// This is the only entry whose value differs from its key: it capitalizes "Connection".
		// Every other entry below maps a template to identical text, so translating those in the
		// default language leaves them as they are.
		this.translations.put("The \'{0}\' connection is not opened", "The \'{0}\' Connection is not opened");
		this.translations.put("The IDataConnection must be set.", "The IDataConnection must be set.");
		this.translations.put("The \'{0}\' connection open failed: {1}",
				"The \'{0}\' connection open failed: {1}");
		this.translations.put("The \'{0}\' data type is not supported.", "The \'{0}\' data type is not supported.");
		this.translations.put("The query string is empty.", "The query string is empty.");
		this.translations.put("The merge operation is not supported in {0} data base.",
				"The merge operation is not supported in {0} data base.");
		this.translations.put("The drop table operation is not supported in {0} data base.",
				"The drop table operation is not supported in {0} data base.");
		this.translations.put("The create temp table operation is not supported in {0} data base.",
				"The create temp table operation is not supported in {0} data base.");
		this.translations.put("\'{0}\' operation is not supported in \'{1}\' database.",
				"\'{0}\' operation is not supported in \'{1}\' database.");
		this.translations.put("Failed to create the temp table \'{0}\'. Error message: [{1}].",
				"Failed to create the temp table \'{0}\'. Error message: [{1}].");
		this.translations.put("Failed to merge temp table \'{0}\' to table \'{1}\'. Error message: [{2}].",
				"Failed to merge temp table \'{0}\' to table \'{1}\'. Error message: [{2}].");
		this.translations.put("Executed query: DROP TABLE [{0}].", "Executed query: DROP TABLE [{0}].");
		this.translations.put("Failed to drop table [{0}]. Error message: [{1}].",
				"Failed to drop table [{0}]. Error message: [{1}].");
		this.translations.put("The value [{0}] for column [{1}] is not suitable for type: [{2}].",
				"The value [{0}] for column [{1}] is not suitable for type: [{2}].");
		this.translations.put("Prepared Parameters: {0}.", "Prepared Parameters: {0}.");
		this.translations.put("[Parameter Column:{0}, DataType:{1}, Value:{2}]",
				"[Parameter Column:{0}, DataType:{1}, Value:{2}]");
		this.translations.put("Started transaction", "Started transaction");
		this.translations.put("Ended transaction", "Ended transaction");
		this.translations.put("Executing merge from [{0}] to [{1}]", "Executing merge from [{0}] to [{1}]");
		this.translations.put(
				"Cache server or cache driver does not support batch operations. Using single statements.",
				"Cache server or cache driver does not support batch operations. Using single statements.");
		this.translations.put("Column name \'{0}\' does not match the name \'{1}\' found in the cache.",
				"Column name \'{0}\' does not match the name \'{1}\' found in the cache.");
		this.translations.put("Column {0} datatype \'{1}\' does not match the datatype found in the cache.",
				"Column {0} datatype \'{1}\' does not match the datatype found in the cache.");
		this.translations.put("Column {0} size ({1}) does not match the column size found in the cache ({2}).",
				"Column {0} size ({1}) does not match the column size found in the cache ({2}).");
		this.translations.put("Data time [{0}] does not fall within the expected range.",
				"Data time [{0}] does not fall within the expected range.");
		this.translations.put("The data type {0} is not supported in DDL statement.",
				"The data type {0} is not supported in DDL statement.");
		this.translations.put(
				"Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.",
				"Drop Table is not supported in Provider Access. Please use the With Truncate option instead or drop the table from the database.");
		this.translations.put("The \'{0}\' system table does not support.", "The \'{0}\' system table does not support.");
		this.translations.put(
				"The \'{0}\' metadata query does not support. Such as SELECT * FROM sys_datatypes.",
				"The \'{0}\' metadata query does not support. Such as SELECT * FROM sys_datatypes.");
		this.translations.put("Azure Synapse does not support merging with column counts over 1020.",
				"Azure Synapse does not support merging with column counts over 1020.");
		this.translations.put("Columns of merge statement cannot be null or empty.",
				"Columns of merge statement cannot be null or empty.");
		this.translations.put("Column criteria of merge statement cannot be null or empty",
				"Column criteria of merge statement cannot be null or empty");
	}

	@Override
	public String translate(String language, String message) {
		String result = message;
		// The language must not be null, because equals is called on it. Any language other than
		// the default one skips the lookup entirely.
		if (language.equals(LocalizedMessages.DEFAULT_LANGUAGE)) {
			// Hashtable.get throws NullPointerException for a null key, so a null message only
			// passes through when the language is not the default.
			String translated = this.translations.get(message);
			// A missing key gives null, and both null and an empty translation keep the original
			// message.
			if (!StringUtils.isNullOrEmpty(translated)) {
				result = translated;
			}
		}

		return result;
	}

	/**
	 * The message's text in the current language with the detail values filled in; unlike
	 * createException, it takes no data access name.
	 */
	public static String format(String message, Object... detailValues) {
		return LocalizedMessages.localize(INSTANCE, message, detailValues);
	}

	public static CodedException createException(String dataAccessName, String message, Object... detailValues) {
		// The name gets a suffix: "Informix" becomes "InformixDataAccess" before LocalizedMessages
		// builds the exception.
		return LocalizedMessages.createException(INSTANCE, dataAccessName(dataAccessName), message, detailValues);
	}

	private static String dataAccessName(String dataAccessName) {
		// Plain concatenation, so a null name becomes "nullDataAccess".
		return dataAccessName + "DataAccess";
	}
}
