package IxriRo;

/**
 * Every method except tracePacket takes an int[] requestId as its last argument, and read is
 * the only one that returns a value.
 */
interface SftpFileOperations {
	void getAttributes(String path, boolean recursive, int filter, SftpAttributes info, int[] requestId);

	void setAttributes(String path, boolean recursive, SftpAttributes info, int[] requestId);

	void makeDirectory(String path, SftpAttributes info, int[] requestId);

	void closeHandle(String path, int[] requestId);

	void openDirectory(String name, String[] values, int[] requestId);

	void openFile(String path, int length, int count, SftpAttributes info, String[] names, int[] requestId);

	void removeFile(String path, int[] requestId);

	int read(String path, long offset, int length, byte[] buffer, int[] requestId);

	/**
	 * The offset is a long, while lengths elsewhere stay int.
	 */
	void write(String path, byte[] buffer, long offset, int[] requestId);

	void rename(String path, String id, int csm, int[] requestId);

	void removeDirectory(String path, int[] requestId);

	void tracePacket(WireBuffer info, boolean appendMode);
}
