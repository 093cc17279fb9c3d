package IxriRo;

/**
 * Every method except setFileFlag takes an int[] requestId as its last argument, and readBytes is
 * the only one that returns a value.
 */
interface SftpFileOperations {
	void sendFileInfo(String path, boolean recursive, int filter, SftpAttributes info, int[] requestId);

	void sendFileSettings(String path, boolean recursive, SftpAttributes info, int[] requestId);

	void sendSettings(String path, SftpAttributes info, int[] requestId);

	void sendCounts(String path, int[] requestId);

	void sendNameList(String name, String[] values, int[] requestId);

	void sendBatch(String path, int length, int count, SftpAttributes info, String[] names, int[] requestId);

	void requestCounts(String path, int[] requestId);

	int readBytes(String path, long offset, int length, byte[] buffer, int[] requestId);

	/**
	 * The offset is a long, while lengths elsewhere stay int.
	 */
	void writeBlock(String path, byte[] buffer, long offset, int[] requestId);

	void sendTextCounts(String path, String id, int csm, int[] requestId);

	void requestSizes(String path, int[] requestId);

	void setFileFlag(ByteReader2 info, boolean appendMode);
}
