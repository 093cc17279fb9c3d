package IxriRo;

/**
 * A shared table that no alias has read yet: it knows how many aliases read it and has no rows or
 * columns until one of them loads it (SubStatementWrapper.loadResults).
 */
class PendingMergeJoinTable extends MergeJoinTable {
	private final int count;
	private final ExecOptions settings;

	private PendingMergeJoinTable(int count, ExecOptions settings) {
		super(null);
		this.count = count;
		this.settings = settings;
	}

	public static PendingMergeJoinTable create(int count, ExecOptions settings) {
		return new PendingMergeJoinTable(count, settings);
	}

	public int getCount() {
		return count;
	}

	public ExecOptions getSettings() {
		return settings;
	}
}
