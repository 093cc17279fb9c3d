package IxriRo;

/**
 * <p>Exception class thrown when an error occurs involving connection clusters.</p>
 */
public class ClusterException extends Exception {

	private String clusterName;
	private String clusterMessage;
		
	private static final long SERIAL_VERSION = 1L;

	/**
	 * <p>Create a new ClusterException with the given cluster name and message.</p>
	 *
	 * @param dataSource the cluster name
	 * @param messageSource the error message
	 */
	public ClusterException (String dataSource, String messageSource) {
		super(messageSource);
		
		this.clusterName = dataSource;
		// A null name becomes "". For example, ("db1", "timeout") gives "db1 -- timeout" and
		// (null, "x") gives " -- x".
		clusterMessage = (dataSource == null ? "" : dataSource) + " -- " + messageSource;		
	}
	
	/**
	 * <p>Create a new ClusterException with the given cluster name, message
	 * and parent exception.</p>
	 * 
	 * @param dataSource the cluster name
	 * @param messageSource the error message
	 * @param parent the cause
	 */
	public ClusterException (String dataSource, String messageSource, Throwable parent) {
		super(messageSource, parent);
		
		this.clusterName = dataSource;
		clusterMessage = (dataSource == null ? "" : dataSource) + " -- " + messageSource;	
	}
	
	public String getFullMessage () {
		return this.clusterMessage;
	}
	
	/**
	 * Replaces only the full message. getMessage and toString still use the constructor's message.
	 */
	public void setFullMessage (String fullMessage) {
		this.clusterMessage = fullMessage;
	}

	/**
	 * @return the cluster name
	 */
	public String getClusterName() {
		return (clusterName);
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// A null or empty name drops the prefix. Otherwise the result looks like "[db1] Cluster
		// error: timeout".
		if (StringUtils.isNullOrEmpty(clusterName)) {			
			return "Cluster error: " + this.getMessage();
		}
		
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(clusterName);
		sb.append("] Cluster error: ");				

        sb.append(this.getMessage());			
		return sb.toString();
	}

}
