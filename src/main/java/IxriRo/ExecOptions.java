package IxriRo;

/**
 * Options of one ExecModel: the page size it reads with and which optimizations it applies.
 * DEFAULT is what ExecModel uses unless it is given others.
 */
public class ExecOptions {
	public static final ExecOptions DEFAULT = new ExecOptions();

	private int pageSize = -1;
	private boolean mergeOptimizationDisabled;
	private boolean postProcessingEnabled = true;
	private boolean cancellationSupported;
	private boolean allTablesAllowed;
	private boolean limitPushdown = true;
	private boolean autoThreading;
	private boolean skipped;
	private boolean nativeQueryEnabled;
	private boolean deduplicateColumns;
	private boolean nativeFlag;
	private boolean notNullFilterEnabled;

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public boolean isMergeOptimizationDisabled() {
		return mergeOptimizationDisabled;
	}

	public void setMergeOptimizationDisabled(boolean disabled) {
		this.mergeOptimizationDisabled = disabled;
	}

	/**
	 * Whether the result of a decomposed query gets the formatting pass on top.
	 */
	public boolean isPostProcessingEnabled() {
		return postProcessingEnabled;
	}

	public void setPostProcessingEnabled(boolean enabled) {
		this.postProcessingEnabled = enabled;
	}

	/**
	 * Whether a cancel is handed to the next access point rather than only stopping the local
	 * operators.
	 */
	public boolean supportsCancellation() {
		return cancellationSupported;
	}

	public void setCancellationSupported(boolean supported) {
		this.cancellationSupported = supported;
	}

	public boolean isAllTablesAllowed() {
		return allTablesAllowed;
	}

	public void setAllTablesAllowed(boolean allowed) {
		this.allTablesAllowed = allowed;
	}

	public boolean supportsLimitPushdown() {
		return limitPushdown;
	}

	public void setLimitPushdown(boolean supported) {
		this.limitPushdown = supported;
	}

	public boolean isAutoThreading() {
		return autoThreading;
	}

	public void setAutoThreading(boolean autoThreading) {
		this.autoThreading = autoThreading;
	}

	public boolean isSkipped() {
		return skipped;
	}

	public void setSkipped(boolean skipped) {
		this.skipped = skipped;
	}

	/**
	 * Whether a table-valued function may carry a native query that is passed to the source as is.
	 */
	public boolean isNativeQueryEnabled() {
		return nativeQueryEnabled;
	}

	public void setNativeQueryEnabled(boolean enabled) {
		this.nativeQueryEnabled = enabled;
	}

	/**
	 * Whether a star leaves out a column whose name and table alias an earlier column already has.
	 */
	public boolean isDeduplicateColumns() {
		return deduplicateColumns;
	}

	public void setDeduplicateColumns(boolean deduplicate) {
		this.deduplicateColumns = deduplicate;
	}

	/**
	 * Whether the statements planned for a table are marked merged, so their rows are taken as
	 * one result.
	 */
	public boolean useNativeFlag() {
		return nativeFlag;
	}

	public void setNativeFlag(boolean nativeFlag) {
		this.nativeFlag = nativeFlag;
	}

	/**
	 * Whether a nullable join column of an inner join gets an IS NOT NULL filter in its table's
	 * query.
	 */
	public boolean isNotNullFilterEnabled() {
		return notNullFilterEnabled;
	}

	public void setNotNullFilterEnabled(boolean enabled) {
		this.notNullFilterEnabled = enabled;
	}
}
