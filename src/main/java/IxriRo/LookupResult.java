package IxriRo;

import cdata.sql.SqlCollection;
import cdata.sql.SqlColumn;

import java.util.List;

/**
 * An execution tip on a criteria over a lookup column: the source answers an equality probe on the
 * column, so the engine may read the table by key values instead of whole. Ultimate: the keys are a
 * literal list, known at once. EvaluativeIn: the keys come from a sub-query that runs first. The
 * keys go to the source in IN clauses of at most getBatchSize() keys (-1: all in one clause).
 */
public class LookupResult {
	public enum LookupMode {
		Ultimate,
		EvaluativeIn
	}

	private final LookupMode mode;
	private final int batchSize;
	private List<SqlCollection<SqlColumn>> slices;

	public LookupResult(LookupMode mode) {
		this(mode, -1);
	}

	public LookupResult(LookupMode mode, int batchSize) {
		this.mode = mode;
		this.batchSize = batchSize;
	}

	public LookupMode getMode() {
		return mode;
	}

	public boolean isSupported() {
		return mode != null;
	}

	/**
	 * The keys are known without running anything first.
	 */
	public boolean isImmediate() {
		return mode == LookupMode.Ultimate;
	}

	public boolean isMultiple() {
		return true;
	}

	public boolean useInClause() {
		return true;
	}

	public int getBatchSize() {
		return batchSize;
	}

	/**
	 * The column groups the table is read in (vertical slices), or null when it is read whole.
	 */
	public List<SqlCollection<SqlColumn>> getSlices() {
		return slices;
	}

	public boolean isSliceable() {
		return slices != null && slices.size() > 1;
	}
}
