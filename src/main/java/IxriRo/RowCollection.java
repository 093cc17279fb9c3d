package IxriRo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Rows kept in the order they were added, with a lookup by value: two rows are the same when each
 * pair of cells holds equal values (strings compared without case when the evaluation ignores
 * case). takeRow hands them back first in, first out.
 */
public class RowCollection {
	private final EvaluatorContext options;
	private final LinkedList<EvaluatorRow> rows = new LinkedList<>();
	private final HashMap<List<Object>, Integer> counts = new HashMap<>();

	public RowCollection(EvaluatorContext options) {
		this.options = options;
	}

	private List<Object> keyOf(EvaluatorRow row) {
		boolean ignoreCase = options != null && options.isCaseInsensitive();
		List<Object> key = new ArrayList<>(row.size());
		for (int i = 0; i < row.size(); i++) {
			EvaluatorValue cell = row.valueAt(i);
			Object value = cell == null ? null : cell.getValue();
			if (value instanceof String && ignoreCase)
				value = ((String) value).toLowerCase(Locale.ROOT);
			// PlainEvaluatorValue compares numbers by value, so 1 and 1.0 are one key.
			key.add(value instanceof String || value == null ? value : new PlainEvaluatorValue(value));
		}
		return key;
	}

	public void addRow(EvaluatorRow row) {
		rows.add(row);
		counts.merge(keyOf(row), 1, Integer::sum);
	}

	public boolean containsRow(EvaluatorRow row) {
		return counts.containsKey(keyOf(row));
	}

	public boolean contains(EvaluatorRow row) {
		return containsRow(row);
	}

	/**
	 * Removes and returns the first row added, or null when none is left.
	 */
	public EvaluatorRow takeRow() {
		if (rows.isEmpty())
			return null;
		EvaluatorRow row = rows.removeFirst();
		List<Object> key = keyOf(row);
		int left = counts.get(key) - 1;
		if (left == 0)
			counts.remove(key);
		else
			counts.put(key, left);
		return row;
	}

	public int size() {
		return rows.size();
	}

	public void clear() {
		rows.clear();
		counts.clear();
	}
}
