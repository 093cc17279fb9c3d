/*
 * Computes a windowed aggregate over the OVER clause's partition and order. accumulate files each
 * input row into a partition store, which counts rows per partition, and into an ordered row map.
 * produceRows then walks the rows in sort order through processRows, where WindowFrame keeps
 * staggered accumulators and gives each row its frame's value. Without partition or order, one
 * running row takes every input row. Stores are keyed by partition and order names, so a node can
 * adopt stores another node filled, and produceRows publishes its own under those names.
 * initialize must run first, since it moves the partition and order nodes out of the argument
 * list.
 */
package IxriRo;

import cdata.sql.ErrorRecord;
import cdata.sql.ErrorSource;
import cdata.sql.MetaInfo;
import cdata.sql.SqlAnalyticFormulaColumn;
import cdata.sql.SqlExpression;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlFrameClause;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;
import cdata.sql.SqlValueType;
import cdata.sql.WinFrameOption;
import cdata.sql.WinFrameOptionType;
import cdata.sql.WinFrameType;

import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class WindowAggregateNode extends AggregateContext implements WindowAggregate {
	public static final String IGNORE_NULLS = "ignore_nulls";

	/**
	 * Sliding-frame engine. rowBuffer holds accumulator rows used as a ring modulo maxWidth, each
	 * reset at a different position and fed every row since. emitRow either sets a row's result at
	 * once or queues rows until enough following rows have been fed.
	 */
	class WindowFrame {
		/**
		 * Largest accepted N PRECEDING or FOLLOWING. Twice it plus one is 2147483645, which still
		 * fits in an int, so frameLimit cannot overflow.
		 */
		private static final int MAX_BOUNDARY = 1073741822;
		private static final String BOUNDARY_ERROR_MESSAGE = "Boundary value should be a positive number of the integer type in the range 1-1073741822";
		private final AggregateContext source;
		private boolean rowsMode;
		private WinFrameOption startOption;
		private WinFrameOption endOption;
		private final EvaluatorRow emptyRow;
		private final List<EvaluatorRow> rowBuffer = new ArrayList<EvaluatorRow>();
		private int frameIndex;
		private int startOffset = MAX_BOUNDARY + 1;
		private int endOffset = 0;
		private int precedingCount = 0;
		private int followingCount = 0;
		private int frameWidth;
		private int maxWidth;
		private int currentPosition = -1;
		private int frameLimit = MAX_BOUNDARY + 1;
		private int frameSizeValue;
		private boolean firstRow = true;

		/**
		 * Rows fed since the last advance (one peer group in RANGE mode, one row in ROWS mode),
		 * waiting for their result.
		 */
		class RowQueue {
			private Queue<EvaluatorRow> rows = new LinkedList<EvaluatorRow>();

			private RowQueue() {
			}

			void enqueue(EvaluatorRow row) {
				rows.add(row);
			}

			EvaluatorRow dequeue() {
				return rows.poll();
			}
		}

		@SuppressWarnings("serial")
		class RowQueueList extends ArrayDeque<RowQueue> {
			private RowQueue lastQueue;

			private RowQueueList() {
			}

			RowQueue addQueue() {
				lastQueue = new RowQueue();
				add(lastQueue);
				return lastQueue;
			}

			RowQueue currentQueue() {
				return lastQueue;
			}

			RowQueue removeFirstQueue() {
				return poll();
			}

			boolean hasNoQueues() {
				return isEmpty();
			}
		}

		private final RowQueueList pendingQueues = new RowQueueList();

		/**
		 * A null clause leaves both options null and the mode RANGE, which computeBounds reads as
		 * UNBOUNDED PRECEDING to CURRENT ROW.
		 */
		WindowFrame(SqlFrameClause clause, AggregateContext context) throws Exception {
			if (clause != null) {
				this.rowsMode = clause.getType().equals(WinFrameType.ROWS);
				startOption = clause.getStartOption();
				endOption = clause.getEndOption();
			}
			this.source = context;
			frameIndex = 0;
			emptyRow = new SimpleEvaluatorRow(0);
			computeBounds();
		}

		private Exception createBoundaryError() {
			return DriverErrors.toDriverException(new ErrorRecord(ErrorSource.STMT, BOUNDARY_ERROR_MESSAGE));
		}

		/**
		 * Accepts only a value expression. A parameter must be declared INTEGER and hold an
		 * Integer, and a literal is read with getValueAsInt(-1), so an unconvertible one becomes
		 * -1. Anything outside 1..MAX_BOUNDARY raises the boundary error.
		 */
		private int evaluateBoundary(SqlExpression expression) throws Exception {
			if (!(expression instanceof SqlValueExpression)) throw createBoundaryError();

			int intValue;
			SqlValueExpression valueExpr = (SqlValueExpression) expression;
			if (valueExpr.isParameter()) {
				if (valueExpr.getParameterDataType() != Types.INTEGER) throw createBoundaryError();

				Object parameterValue = ((SqlValueExpression) expression).getParameterValue();
				if (!(parameterValue instanceof Integer)) throw createBoundaryError();

				intValue = (Integer) parameterValue;
			} else {
				SqlValue sqlValue = expression.evaluate();
				if (sqlValue == null) throw createBoundaryError();

				intValue = sqlValue.getValueAsInt(-1);
			}

			if (intValue <= 0 || intValue > MAX_BOUNDARY) throw createBoundaryError();

			return intValue;
		}

		private void computeBounds() throws Exception {
			// Unbounded sides become MAX_BOUNDARY and CURRENT ROW becomes 0; e.g. ROWS BETWEEN 2
			// PRECEDING AND 1 FOLLOWING gives startOffset 2, endOffset 1 and frameLimit 4.
			startOffset = startOption == null || startOption.getType().equals(WinFrameOptionType.UNBOUNDED_PRECEDING)
					? MAX_BOUNDARY
					: (startOption.getType().equals(WinFrameOptionType.CURRENT_ROW) ? 0
							: evaluateBoundary(startOption.getExpr()));

			endOffset = endOption == null || endOption.getType().equals(WinFrameOptionType.CURRENT_ROW) ? 0
					: (endOption.getType().equals(WinFrameOptionType.UNBOUNDED_FOLLOWING) ? MAX_BOUNDARY
							: evaluateBoundary(endOption.getExpr()));

			frameLimit = startOffset + endOffset + 1;
			frameSizeValue = frameLimit;
			frameWidth = frameSizeValue;
		}

		/**
		 * Clamps the frame to a partition of size rows: precedingCount takes endOffset and
		 * followingCount takes startOffset. For size 5 and the 2/1 example: precedingCount 1,
		 * followingCount 2, frameWidth 4, maxWidth 4.
		 */
		private void updateBounds(int size) {
			this.frameSizeValue = size;
			precedingCount = Math.min(this.frameSizeValue, endOffset);
			followingCount = Math.min(this.frameSizeValue, startOffset);
			frameWidth = precedingCount + followingCount + 1;
			maxWidth = Math.min(frameLimit, this.frameSizeValue);
		}

		/**
		 * Rows still pending from the finished partition get their results before the counters and
		 * the buffer are cleared for the next one.
		 */
		private void restart(int index) throws Exception {
			flush();
			currentPosition = -1;
			updateBounds(index);
			rowBuffer.clear();
		}

		/**
		 * True when startOffset covers the whole partition, since followingCount then equals size,
		 * as with UNBOUNDED PRECEDING. Slot 0 then accumulates everything and is reset only at the
		 * partition's first row.
		 */
		private boolean isFrameExhausted() {
			return frameWidth > frameSizeValue + precedingCount;
		}

		/**
		 * Slot read as the frame's value; with frameWidth and maxWidth 4, positions 0 to 3 read
		 * slot 0 and position 4 reads slot 1.
		 */
		private int frameStartIndex() {
			return isFrameExhausted() ? 0 : Math.max(0, currentPosition - frameWidth + 1) % maxWidth;
		}

		/**
		 * Slot reset to begin a new span, or -1 for none; with width 4, positions 0 to 3 give -1
		 * and position 4 gives slot 0.
		 */
		private int frameEndIndex() {
			return isFrameExhausted() ? -1 : Math.max(-1, currentPosition - frameWidth) % maxWidth;
		}

		public boolean isRows() {
			return rowsMode;
		}

		public boolean hasFrameOption() {
			return startOption != null || endOption != null;
		}

		/**
		 * Primes the template that new slots are copied from with the row's count and its cell at
		 * index.
		 */
		public void fillBuffer(EvaluatorRow row, int index) {
			emptyRow.clear();
			emptyRow.setCount(row.getCount());
			emptyRow.add(row.valueAt(index));
		}

		/**
		 * Called on each new sort key, or on every row in ROWS mode; reset starts a partition of
		 * index rows. The buffer grows until it covers both the start slot and the look-back span.
		 * Each slot is then rewritten and is reset at position 0 or when it is the end slot.
		 */
		public void advance(boolean reset, int index) throws Exception {
			if (reset) restart(index);

			currentPosition++;
			firstRow = true;
			int lookBack = currentPosition <= 0 || isFrameExhausted() ? 0
					: Math.min(currentPosition, precedingCount + followingCount);
			int startIndex = frameStartIndex();
			int endIndex = frameEndIndex();
			while (Math.max(startIndex, lookBack) >= rowBuffer.size()) {
				rowBuffer.add(emptyRow.copy());
			}

			for (int pos = 0; pos < rowBuffer.size(); pos++) {
				EvaluatorRow row = rowBuffer.get(pos);
				AggregateAccumulator acc = (AggregateAccumulator) row.valueAt(frameIndex);
				if (source.needsCopy()) {
					acc = acc.duplicate();
					source.evaluate(row);
				}

				if (currentPosition == 0 || pos == endIndex) acc.reset();
				setCell(row, frameIndex, acc);
			}
		}

		/**
		 * Takes the start slot's accumulator and duplicates it unless the source already works on
		 * copies, so rows given this value do not hold the live accumulator.
		 */
		private AggregateAccumulator currentCell() throws Exception {
			int pos = frameStartIndex();
			AggregateAccumulator acc = (AggregateAccumulator) rowBuffer.get(pos).valueAt(frameIndex);
			if (!source.needsCopy()) acc = acc.duplicate();
			return acc;
		}

		/**
		 * Without following rows the value is final at once. Otherwise the first row after an
		 * advance opens a queue and its peers join it. Once endOffset queues are already pending,
		 * the oldest queue gets the current value. E.g. with endOffset 1, the first group waits
		 * and gets its value when the second group's first row is emitted.
		 */
		public void emitRow(EvaluatorRow row) throws Exception {
			AggregateAccumulator acc = currentCell();
			if (endOffset <= 0) {
				setCell(row, source.getResultIndex(), acc);
				return;
			}

			RowQueue queue;
			boolean queueNotFull;
			if (firstRow) {
				firstRow = false;
				queueNotFull = pendingQueues.size() < endOffset;
				queue = pendingQueues.addQueue();
			} else {
				queueNotFull = true;
				queue = pendingQueues.currentQueue();
			}

			queue.enqueue(row);
			if (queueNotFull) return;

			queue = pendingQueues.removeFirstQueue();
			while (queue != null) {
				EvaluatorRow buffered = queue.dequeue();
				if (buffered == null) break;

				setCell(buffered, source.getResultIndex(), acc);
			}
		}

		/**
		 * At partition end, queues still pending are settled by stepping currentPosition once per
		 * queue and reading each new start slot. RANGE mode first re-clamps the bounds to the rows
		 * actually seen.
		 */
		public void flush() throws Exception {
			if (source.needsCopy()) {
				for (EvaluatorRow row : rowBuffer) {
					source.evaluate(row);
				}
			}

			if (!pendingQueues.hasNoQueues()) {
				if (!isRows()) updateBounds(currentPosition + 1);

				while (!pendingQueues.hasNoQueues()) {
					currentPosition++;
					AggregateAccumulator acc = currentCell();
					RowQueue queue = pendingQueues.removeFirstQueue();
					while (queue != null) {
						EvaluatorRow buffered = queue.dequeue();
						if (buffered == null) break;

						setCell(buffered, source.getResultIndex(), acc);
					}
				}
			}
		}

		/**
		 * The default frame is none given, or RANGE from UNBOUNDED PRECEDING to CURRENT ROW or to
		 * an unspecified end.
		 */
		public boolean isDefaultFrame() {
			return startOption == null
					|| (!isRows() && startOption.getType().equals(WinFrameOptionType.UNBOUNDED_PRECEDING)
							&& (endOption == null || endOption.getType().equals(WinFrameOptionType.CURRENT_ROW)));
		}

		/**
		 * Returns the live buffer; processRows feeds the current row into each slot through it.
		 */
		public List<EvaluatorRow> getBuffer() {
			return rowBuffer;
		}
	}

	/**
	 * Identity-compared markers: a shared map entry equal to one of these is treated as a store
	 * not yet filled.
	 */
	static final PartitionStore EMPTY_SOURCE = new HashPartitionStore(null);
	static final OrderedRowStore<SortKey, EvaluatorRow> EMPTY_BUFFER = new OrderedRowMap<SortKey, EvaluatorRow>(null);
	private PartitionStore partitionStore;
	private ConditionHolder partitionExpr;
	private OrderedRowStore<SortKey, EvaluatorRow> orderRowMap;
	private ConditionHolder orderExpr;
	private EvaluatorRow currentRow;
	private String orderKey = "";
	private String partitionKey = "";
	private EvaluatorRow outputRow;
	/**
	 * Cell in the fed row where this node's arguments begin when argument values are read without
	 * an output row.
	 */
	private int rowOffset;
	private int currentIndex;
	private int frameSize;
	private boolean ordered;
	private List<EvaluatorRow> bufferedRows;
	private int rowCountLimit;
	private int rowLimit;
	private Hashtable<String, Object> options;
	private WindowFrame frame;
	private boolean hasOrderBy;

	/**
	 * Functions that always need the full frame processing, matched upper-cased.
	 */
	private static HashSet<String> SUPPORTED_FUNCTIONS = new HashSet<String>();
	static {
		SUPPORTED_FUNCTIONS.add(LocalAggregateFunction.NTILE.toUpperCase());
		SUPPORTED_FUNCTIONS.add(LocalAggregateFunction.ROW_NUMBER.toUpperCase());
		SUPPORTED_FUNCTIONS.add(LocalAggregateFunction.RANK.toUpperCase());
		SUPPORTED_FUNCTIONS.add(LocalAggregateFunction.DENSE_RANK.toUpperCase());
		SUPPORTED_FUNCTIONS.add(LocalAggregateFunction.LAG.toUpperCase());
		SUPPORTED_FUNCTIONS.add(LocalAggregateFunction.LEAD.toUpperCase());
	}

	public WindowAggregateNode(SqlFormulaColumn column, SqlFrameClause clause, ConditionHolder parent) throws Exception {
		super(column, parent);
		// LEAD's adapter reads the row its offset ahead (1 by default), so its frame is ROWS BETWEEN
		// CURRENT ROW AND that many FOLLOWING.
		this.frame = new WindowFrame(clause == null && StringUtil.equalsIgnoreCase(column.getColumnName(), LocalAggregateFunction.LEAD)
				? new SqlFrameClause(WinFrameType.ROWS, new WinFrameOption(WinFrameOptionType.CURRENT_ROW, null),
						new WinFrameOption(WinFrameOptionType.FOLLOWING, column.getParameters() != null && column.getParameters().size() > 1
								? column.getParameters().get(1) : new SqlValueExpression(SqlValueType.NUMBER, "1")))
				: clause, this);
		// Frame options without ORDER BY are refused in initialize.
		hasOrderBy = column.getOverClause().getOrderClause() != null
				&& !column.getOverClause().getOrderClause().isEmpty();
		// With no arguments, a constant TRUE reference is supplied so the aggregate still has a
		// value to feed.
		if (column.getParameters() == null || column.getParameters().size() == 0) {
			replaceArgument(null, new ValueColumnReference(SqlValueExpression.getTrueValueInstance(), this, ""));
		}
		if ((column instanceof SqlAnalyticFormulaColumn) && ((SqlAnalyticFormulaColumn) column).isIgnoreNulls()) {
			options = new Hashtable<String, Object>();
			options.put(IGNORE_NULLS, true);
		}
	}

	public WindowAggregateNode(int frameSize, boolean ordered, int rowLimit) {
		super(null);
		this.frameSize = frameSize;
		this.ordered = ordered;
		this.rowLimit = rowLimit;
	}

	private static void setCell(EvaluatorRow row, int index, EvaluatorValue value) {
		row.set(index, value);
	}

	/**
	 * Feeds one row: it binds the slot row, records the context, then computeResult(null) reads
	 * the arguments from outputRow. Fields take the arguments by position: frameSize gets the
	 * third, rowCountLimit the sixth and rowLimit the seventh. processRows passes the key
	 * comparison result, the rows before this partition and the partition size.
	 */
	private void configure(EvaluatorRow outputRow, EvaluatorRow row, int rowOffset, boolean ordered,
			List<EvaluatorRow> bufferedRows, int frameSize, int rowCountLimit) throws Exception {
		bindRow(row, false);
		this.outputRow = outputRow;
		this.frameSize = rowOffset;
		this.ordered = ordered;
		this.bufferedRows = bufferedRows;
		this.rowCountLimit = frameSize;
		this.rowLimit = rowCountLimit;
		computeResult(null);
	}

	@Override
	public List<ConditionHolder> collectNodes(List<ConditionHolder> nodes) {
		if (nodes == null) {
			nodes = new ArrayList<ConditionHolder>();
		}
		nodes.add(0, this);
		int curInd = 1;
		for (ConditionHolder child : getChildren()) {
			if (child.isOrderClause() || child.isPartitionClause()) {
				continue;
			}
			nodes.add(curInd++, child);
		}
		return nodes;
	}

	@Override
	public EvaluatorValue evaluateAt(EvaluatorRow outputRow, EvaluatorRow row, int manyKids) throws Exception {
		this.currentIndex = manyKids;
		setIndex(manyKids);
		bindRow(row, true);
		return computeResult(outputRow);
	}

	@Override
	protected int getIndex() {
		return currentIndex;
	}

	/** The result cell is also the running value's cell outside produceRows. */
	@Override
	public void setPosition(int position) {
		super.setPosition(position);
		currentIndex = position;
	}

	@Override
	protected ColumnValueAdapter createAdapter(ConditionNode node, EvaluatorContext o) throws Exception {
		MetaInfo meta = node.getMetaInfo(-1, 0);
		if (StringUtil.equalsIgnoreCase(getFunctionName(), LocalAggregateFunction.RANK)) {
			return new RankAdapter(this, meta, o, false);
		} else if (StringUtil.equalsIgnoreCase(getFunctionName(), LocalAggregateFunction.DENSE_RANK)) {
			return new RankAdapter(this, meta, o, true);
		} else if (StringUtil.equalsIgnoreCase(getFunctionName(), LocalAggregateFunction.ROW_NUMBER)) {
			return new RowNumberAdapter(this, meta, o);
		} else if (StringUtil.equalsIgnoreCase(getFunctionName(), LocalAggregateFunction.NTILE)) {
			return new NtileAdapter(this, meta, o);
		} else if (StringUtil.equalsIgnoreCase(getFunctionName(), LocalAggregateFunction.LAG)) {
			return new LagAdapter(this, meta, o);
		} else if (StringUtil.equalsIgnoreCase(getFunctionName(), LocalAggregateFunction.LEAD)) {
			return new LeadAdapter(this, meta, o);
		}
		return super.createAdapter(node, o);
	}

	@Override
	public boolean attachShared(Hashtable<String, PartitionStore> partitionMap,
			Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderRowMap) {
		boolean partitionComputed = partitionExpr == null;
		if (partitionExpr != null && partitionMap.containsKey(partitionKey)) {
			PartitionStore partitionStore = partitionMap.get(partitionKey);
			if (partitionStore != EMPTY_SOURCE) {
				if (orderExpr == null) {
					return false;
				}
				this.partitionStore = partitionStore;
				partitionComputed = true;
			}
		}
		if (orderExpr != null && orderRowMap.containsKey(orderKey)) {
			OrderedRowStore<SortKey, EvaluatorRow> orderSampleMap = orderRowMap.get(orderKey);
			if (orderSampleMap != EMPTY_BUFFER) {
				this.orderRowMap = orderSampleMap;
				return partitionComputed;
			}
		}
		return false;
	}

	@Override
	public void accumulate(EvaluatorRow outputRow, int rowLimit, Hashtable<String, PartitionStore> partitionMap,
			Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderRowMap) throws Exception {
		// No partition and no order: one running row, the first output row, takes every input row,
		// and its current result is copied to the output row.
		if (partitionExpr == null && orderExpr == null) {
			prepare();
			if (currentRow == null) {
				currentRow = outputRow;
			}
			configure(outputRow, currentRow, 0, false, null, 0, rowLimit);
			setCell(outputRow, getResultIndex(), currentRow.valueAt(getResultIndex()));
			return;
		}
		if (partitionExpr != null) {
			boolean firstOccurence = orderExpr == null;
			boolean first = !partitionMap.containsKey(partitionKey)
					|| (partitionMap.get(partitionKey) == EMPTY_SOURCE);
			// Runs when there is no order clause, or when no filled store is registered under this
			// partition name.
			if (firstOccurence || first) {
				prepare();
				PartitionKey key = (PartitionKey) partitionExpr.evaluate(outputRow);
				key.setLookup(true);
				EvaluatorRow clone = partitionStore.find(key);
				if (clone == null) {
					// A new partition's first row becomes its partition row, with count 0 raised
					// to 1 below. Without an order clause it is also fed straight to the
					// aggregate.
					outputRow.setCount(0);
					partitionStore.put(key, (PartitionRow) outputRow);
					if (firstOccurence) {
						configure(outputRow, outputRow, 0, true, null, 0, rowLimit);
					}
					clone = outputRow;
				} else if (firstOccurence) {
					configure(outputRow, clone, 0, false, null, 0, rowLimit);
					setCell(outputRow, getResultIndex(), clone.valueAt(getResultIndex()));
				}
				clone.setCount(clone.getCount() + 1);
			}
		}
		// Rows go into the ordered map unless a filled shared one exists under this order name.
		if (orderExpr != null && !(orderRowMap.containsKey(orderKey)
				&& orderRowMap.get(orderKey) != EMPTY_BUFFER)) {
			SortKey key = (SortKey) orderExpr.evaluate(outputRow);
			key.setComparing(false);
			this.orderRowMap.put(key, outputRow);
		}
	}

	@Override
	public List<EvaluatorRow> produceRows(EvaluatorContext o, int rowLimit,
			Hashtable<String, PartitionStore> partitionMap,
			Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderRowMap) throws Exception {
		prepare();
		// A registered name means the store is shared: this node's store replaces the entry so
		// others can attach, and the store is then not cleared.
		boolean partitionComputed = partitionMap.containsKey(partitionKey);
		if (partitionComputed) {
			partitionMap.put(partitionKey, partitionStore);
		}
		if (orderExpr == null) {
			if (partitionExpr == null) {
				evaluate(currentRow);
				return null;
			}
			for (PartitionRow row : partitionStore.values()) {
				evaluate(row);
			}
			if (!partitionComputed) {
				partitionStore.clear();
			}
			return null;
		}
		boolean orderComputed = orderRowMap.containsKey(orderKey);
		if (orderComputed) {
			orderRowMap.put(orderKey, this.orderRowMap);
		}
		// currentIndex is 0 while rows are fed and is set back to the result cell afterwards.
		currentIndex = 0;
		// Unbatched runs take every row in frame mode in one pass; batched runs record compare
		// results and reprocess each partition separately.
		List<EvaluatorRow> sampleList = processRows(!isBatched(), this.orderRowMap.sortedKeys(),
				this.orderRowMap.values(), new ArrayList<EvaluatorRow>(), 0, this.orderRowMap.sortedKeys().size(),
				isBatched() ? new ArrayList<Integer>() : null, partitionExpr, o, rowLimit);
		currentIndex = getResultIndex();

		if (!orderComputed) {
			this.orderRowMap.clear();
		}
		return sampleList;
	}

	private List<EvaluatorRow> processRows(boolean frameMode, Collection<SortKey> keys,
			Collection<EvaluatorRow> rows, List<EvaluatorRow> output, int startSize, int frameSize,
			List<Integer> compareResults, ConditionHolder partitionExpr, EvaluatorContext o, int rowLimit)
			throws Exception {
		// There are two modes. Frame mode feeds rows through the frame. Otherwise rows are
		// gathered per partition in samples, together with their compare results, and each batch
		// is reprocessed in frame mode with keys null, reading those results back by curKey.
		PartitionRow prevPartition = null;
		SortKey previousKey = null;
		int partitionSize = frameSize;
		int contextSize = startSize;
		List<EvaluatorRow> samples = frameMode ? null : new ArrayList<EvaluatorRow>();
		Iterator<SortKey> iterator = keys != null ? keys.iterator() : null;
		int curKey = 0;
		boolean rowOffset = true;
		boolean ordered = false;
		for (Iterator<EvaluatorRow> rowIterator = rows.iterator(); rowIterator.hasNext() && !ordered;) {
			EvaluatorRow sampleRow = rowIterator.next();
			frame.fillBuffer(sampleRow, getResultIndex());
			if (output != rows) {
				output.add(sampleRow);
			}
			int compareResult;
			if (iterator != null) {
				SortKey key = iterator.next();
				// compareResult 0 marks a peer of the previous key; the first row and every row in
				// ROWS mode count as new.
				if (previousKey == null || frame.isRows()) {
					previousKey = key;
					compareResult = 1;
				} else {
					key.setComparing(true);
					try {
						if ((compareResult = key.compareWith(previousKey, o)) != 0) {
							previousKey = key;
						}
					} finally {
						key.setComparing(false);
					}
				}
				if (compareResults != null) {
					compareResults.add(compareResult);
				}
			} else {
				compareResult = compareResults.get(curKey);
			}
			// Partition changes are looked for only on non-peer rows. A change flushes the
			// gathered batch, sets rowOffset so this row's advance restarts the frame, and takes
			// the new partition's row count.
			if (compareResult != 0 && partitionExpr != null) {
				PartitionKey partitionKey = (PartitionKey) partitionExpr.evaluate(sampleRow);
				partitionKey.setLookup(true);
				EvaluatorRow partitionValue = partitionStore.find(partitionKey);
				if (partitionValue != prevPartition) {
					if (!frameMode && samples.size() > 0) {
						processRows(true, null, samples, samples, 0, samples.size(),
								compareResults.subList(curKey - samples.size(), curKey), null, o, Integer.MAX_VALUE);
						samples.clear();
						contextSize += partitionSize;
					}
					rowOffset = true;
					// ordered ends the loop only at a partition start, after that row, once output
					// holds rowLimit rows.
					ordered = output.size() >= rowLimit;
					prevPartition = (PartitionRow) partitionValue;
					partitionSize = partitionValue.getCount();
				}
			}
			if (frameMode) {
				if (compareResult != 0) {
					frame.advance(rowOffset, partitionSize);
				}
				for (EvaluatorRow bufferedRow : frame.getBuffer()) {
					configure(sampleRow, bufferedRow, compareResult, rowOffset, output, contextSize, partitionSize);
				}
				frame.emitRow(sampleRow);
				// Only the first row, and the first row of each new partition, carry rowOffset
				// true.
				rowOffset = false;
			} else {
				samples.add(sampleRow);
			}
			curKey++;
		}
		if (frameMode) {
			frame.flush();
		} else {
			processRows(true, null, samples, samples, 0, samples.size(),
					compareResults.subList(curKey - samples.size(), curKey), null, o, Integer.MAX_VALUE);
		}
		return output;
	}

	@Override
	public boolean requiresFullFrame() {
		// Ranking and offset functions, or any non-default frame, need the full frame processing.
		return SUPPORTED_FUNCTIONS.contains(getFunctionName().toUpperCase()) || !frame.isDefaultFrame();
	}

	@Override
	public String getPartitionKey() {
		return partitionKey;
	}

	@Override
	public String getOrderKey() {
		return orderKey;
	}

	@Override
	public void clearStores() {
		if (partitionStore != null) {
			partitionStore.clear();
		}
		if (orderRowMap != null) {
			orderRowMap.clear();
		}
	}

	@Override
	public List<ConditionNode> getChildren() {
		return super.getChildren();
	}

	@Override
	public void initialize(EvaluatorContext o) throws Exception {
		super.initialize(o);
		List<ConditionNode> argTreeNodes = getArguments();
		if (argTreeNodes != null) {
			List<ConditionNode> clone = new ArrayList<ConditionNode>();
			clone.addAll(argTreeNodes);
			// Iterates over a copy because replaceArgument changes the argument list. Partition
			// and order nodes are removed from the arguments and get fresh stores, and their names
			// become the sharing keys.
			for (ConditionNode argTreeNode : clone) {
				if (argTreeNode.isPartitionClause()) {
					partitionStore = new HashPartitionStore(o);
					partitionExpr = argTreeNode;
					if (argTreeNode instanceof GroupOrderNode) {
						partitionKey = ((GroupOrderNode) argTreeNode).getPartitionName();
					}
				} else if (argTreeNode.isOrderClause()) {
					orderRowMap = new OrderedRowMap<SortKey, EvaluatorRow>(o);
					orderExpr = argTreeNode;
					if (argTreeNode instanceof GroupOrderNode) {
						orderKey = ((GroupOrderNode) argTreeNode).getOrderName();
					}
				} else {
					continue;
				}
				replaceArgument(argTreeNode, (ConditionNode) null);
			}
		}
		if (frame.hasFrameOption() && !hasOrderBy) {
			ColumnValueAdapter.requireOrderBy(getFunctionName());
		}
		setWindow(partitionExpr, orderExpr, frame.isRows());
		complete();
	}

	@Override
	protected List<EvaluatorValue> argumentValues(EvaluatorRow output) throws Exception {
		if (output != null) {
			return super.argumentValues(output);
		}
		// Without an output row the values come from outputRow's consecutive cells after
		// rowOffset, one per argument; the result is null when there are no arguments.
		List<EvaluatorValue> input = null;
		if (getArguments() != null) {
			input = new ArrayList<EvaluatorValue>();
			for (int i = 0, start = rowOffset + 1; i < getArguments().size(); i++, start++) {
				input.add(outputRow.valueAt(start));
			}
		}
		return input;
	}

	@Override
	protected EvaluatorValue argumentValue(EvaluatorRow output) throws Exception {
		if (output != null) {
			return super.argumentValue(output);
		}
		// The single argument sits at rowOffset in the fed row.
		return outputRow.valueAt(rowOffset);
	}

	/** The value of argument n (LAG's and LEAD's offset and default) in the row being fed; null without one. */
	Object argumentAt(int n) throws Exception {
		List<ConditionNode> args = getArguments();
		return args != null && args.size() > n ? args.get(n).getValue(outputRow).getValue() : null;
	}

	public int getFrameSize() throws Exception {
		return frameSize;
	}

	public boolean isOrdered() throws Exception {
		return ordered;
	}

	public List<EvaluatorRow> getBufferedRows() throws Exception {
		return bufferedRows;
	}

	public int getRowCountLimit() throws Exception {
		return rowCountLimit;
	}

	public int getRowLimit() throws Exception {
		return rowLimit;
	}

	/** The row count of the current row's partition. */
	public int getPartitionRowCount() throws Exception {
		return rowLimit;
	}

	/** The current row's number in its partition, from 1: the rows so far less those before it. */
	public int getCurrentRowNumber() throws Exception {
		return bufferedRows.size() - rowCountLimit;
	}

	@Override
	public void setRowOffset(int w) {
		rowOffset = w;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	@Override
	public boolean isScalar() {
		return false;
	}

	@Override
	public boolean isPushable() {
		return false;
	}

	@Override
	public boolean isWindowed() {
		return true;
	}

	public Hashtable<String, Object> getOptions() {
		return options;
	}
}
