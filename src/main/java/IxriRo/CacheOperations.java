/*
 * Declares the operations an implementer must provide to add, remove, update, flag and count cache
 * records and entries, and to write byte or text content. Every method returns nothing. All of
 * them except clearEntries and flushEntries take a location string first, and many also take an
 * isNew flag, an int[] of options and a String[] of values. Because the interface extends
 * CertificateListener, an implementer must also provide that interface's methods.
 */
package IxriRo;

public interface CacheOperations extends CertificateListener {
	/**
	 * No method here declares a checked exception, so an implementation has to handle or wrap any
	 * checked exception it meets rather than throw it.
	 */
	void addRecord(String location, int recordIndex, String value);

	void addRecordWithKey(String location, int recordIndex, String key, String value);

	void removeRecord(String location, int recordIndex, String criteria);

	void addFileList(String location, String filePath, String fileName, String[] values);

	void addFileWithFlags(String location, String filePath, String fileName, boolean isNew, int[] options,
			String[] values);

	void addEntry(String location, String table, boolean isNew, int[] options, String[] values);

	void addFullEntry(String location, String table, String recordSeparator, boolean isNew, String[] targetFields,
			String[] dataSourceFields, int[] options, String[] values);

	void removeEntry(String location, String table, boolean isNew, int[] options, String[] values);

	void updateEntry(String location, String filePath, boolean isNew, int[] options, String[] values);

	void addTimedEntry(String location, String table, long timestamp, boolean isNew, String[] dataSourceFields,
			int[] options, String[] values);

	void addGroupEntry(String location, String table, boolean isNew, String[] dataSourceFields, int[] options,
			String[] values);

	void removeGroupEntry(String location, String table, boolean isNew, String[] dataSourceFields, int[] options,
			String[] values);

	void removeKeyedEntry(String location, String table, String sourceType, boolean isNew, int[] options,
			String[] values);

	void addExtendedEntry(String location, String table, long timestamp, boolean isNew, boolean isLast,
			boolean isWide, String[] dataSourceFields, int[] options, String[] values);

	void addTypedEntry(String location, String table, int rowCount, String duplicateMode, String recordSeparator,
			String[] dataSourceFields, String[] values, boolean[] isNewFlags);

	/**
	 * Unlike the location-based methods, this one and flushEntries are addressed only by a
	 * schema-qualified table name or a schema name.
	 */
	void clearEntries(String tableNameWithSchema);

	void flushEntries(String schemaName);

	void setFlags(String location, int recordIndex, boolean[] flags);

	void setCount(String location, String table, int count);

	/**
	 * The offset is a long here, but writeText takes an int offset.
	 */
	void writeBytes(String location, String table, int length, long offset, byte[] buffer);

	void writeText(String location, String table, int length, int offset, String table2);
}
