/*
 * Copies rows into a per-table scratch table and then merges them into the target. transferRows
 * works in phases under the data-access lock, each phase in its own transaction. It creates the
 * scratch table (rebuilt from the source's column metadata, or shaped like the target), inserts
 * the rows, merges them into the target when any were inserted, and finally drops the scratch
 * table. When the data access supplies a bulk-copy object, addBufferedRow collects rows in memory
 * and flushBufferedRows sends them in one bulk write; otherwise both defer to the base class.
 * Subclasses can override isMergeEnabled and mergeIntoTable to change the merge phase.
 */
package IxriRo;

import cdata.sql.ColumnInfo;
import cdata.sql.IDataAccess;
import cdata.sql.ILogger;
import cdata.sql.IResultSet;
import cdata.sql.SqlCollection;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlInsertStatement;
import cdata.sql.SqlTable;
import cdata.sql.SqlValueExpression;

import java.sql.PreparedStatement;
import java.util.Vector;

/**
 * Writer writes the data into the temporary table. After all data is inserted,
 * then merge the data into the target table.
 */
class TempTableWriter extends TableTransferBase {

	public TempTableWriter(JdbcDataAccess access, ILogger logger, int mode) {
		super(access, logger, mode);
	}

	// buffer the rows if use BulkCopy
	private Vector<Vector> bufferedRows = null;

	@Override
	public RowStatusBuffer transferRows(IResultSet rows, SqlTable table, ColumnInfo[] columns, Integer[] mapping,
			ExecutionOptions options) throws Exception {

		PreparedStatement statement = null;
		RowStatusBuffer result = null;
		SqlTable tempTable = null;
		try {

			if (logger != null) {
				logger.log(5, LogCategory.TRANSFER.withConnId(dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
						"Begin to transfer rows into the table {0}.", table.getFullName('[', ']'));
			}

			// Everything from creating the scratch table to merging holds the data-access lock;
			// the drop in the finally block runs after the lock is released.
			synchronized (this.dataAccess.getLock()) {
				// create a temporary table
				String suffix = options.tempTableSuffix;
				if (StringUtils.isNullOrEmpty(suffix)){
					suffix = "app_d_temp";
				}
				String name = null;
				// Naming example: schema 'dbo', table 'Orders' and no suffix give
				// 'dbo_Orders_app_d_temp'; without a schema the name is 'Orders_app_d_temp'. The
				// target's catalog and schema are kept.
				if (StringUtils.isNullOrEmpty(table.getSchema())) {
					name = table.getName() + "_" + suffix;
				} else {
					name = table.getSchema() + "_" + table.getName() + "_" + suffix;
				}

				// From this assignment on, the finally block will try to drop the table, even if
				// creating it fails.
				tempTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), name).build();

				tempTable = this.dataAccess.normalizeTable(tempTable, true);

				if (options.useSourceMetadata) {

					// Source-metadata path: the scratch table's columns come from the source
					// result set, so column i of the source feeds column i of the table through
					// identityMapping, and the caller's columns and mapping are not used.
					ColumnInfo[] rcInfos = TableSchemaHelper.toColumnInfos(rows.getMetadata(), this.dataAccess);

					// create a temporary table
					boolean autoCommit = this.dataAccess.getAutoCommit();
					// Auto-commit is captured before the transaction so restoreAutoCommit can put
					// the connection back however the phase ends; the same pattern guards every
					// phase.
					try {
						TableSchemaHelper.beginTransaction(this.dataAccess, true, options.transactionSettings, logger);
						tempTable = recreateTempTable(tempTable, rcInfos, options);
						TableSchemaHelper.commitTransaction(this.dataAccess, true, options.transactionSettings, logger);
					} catch (Exception ex) {
						TableSchemaHelper.rollbackTransaction(this.dataAccess, true, options.transactionSettings, logger, ex);
						// Rethrown after rollback so the outer handler logs it and the finally
						// block still drops the scratch table.
						throw ex;
					} finally {
						TableSchemaHelper.restoreAutoCommit(this.dataAccess, autoCommit);
					}

					if (logger != null) {
						logger.log(2, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
								"The temporary table {0} was created by source metadata. ",
								tempTable.getFullName('[', ']'));
					}

					statement = prepareInsert(tempTable, rcInfos, identityMapping(rcInfos), options);

					// Works on a copy, so filling in the bulk batch size does not change the
					// caller's options; for example, a batchSize of 100 with a negative
					// bulkBatchSize gives 50000.
					ExecutionOptions batchOptions = options.copy();

					if (batchOptions.bulkBatchSize < 0) {
						batchOptions.bulkBatchSize = batchOptions.batchSize * 500;
					}

					// A null bulk-copy object leaves bulkCopy null, which makes addBufferedRow and
					// flushBufferedRows fall back to the base class.
					this.bulkCopy = this.dataAccess.createBulkCopy(options.bulkCopyMode, options.batchSize);
					if (this.bulkCopy != null) {
						this.bulkCopy.setDestinationTable(tempTable);
						this.bulkCopy.setColumnMappings(rcInfos);

						if (logger != null) {
							logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
									"Use the BulkCopy mode to insert data to temporary table {0}",
									this.bulkCopy.getDestinationTableName());
						}
					}

					// insert the rows into temporary table
					boolean autoCommit2 = this.dataAccess.getAutoCommit();
					try {
						TableSchemaHelper.beginTransaction(this.dataAccess, false, options.transactionSettings, logger);

						try {
							// restoreTableAfterInsert sits in a finally, so the table is restored
							// even when an insert fails, before the rollback runs.
							this.dataAccess.prepareTableForInsert(tempTable, options);
							result = insertRows(statement, rows, rcInfos, identityMapping(rcInfos), batchOptions);
						} finally {
							this.dataAccess.restoreTableAfterInsert(tempTable, options);
						}

						TableSchemaHelper.commitTransaction(this.dataAccess, false, options.transactionSettings, logger);
					} catch (Exception ex) {
						TableSchemaHelper.rollbackTransaction(this.dataAccess, false, options.transactionSettings, logger, ex);
						throw ex;
					} finally {
						TableSchemaHelper.restoreAutoCommit(this.dataAccess, autoCommit2);
					}

				} else {

					// create a temporary table
					boolean autoCommit = this.dataAccess.getAutoCommit();
					try {
						TableSchemaHelper.beginTransaction(this.dataAccess, true, options.transactionSettings, logger);
						// Destination-metadata path: the scratch table copies the target's shape,
						// so the caller's columns and mapping drive both the insert and the
						// bulk-copy column mappings.
						tempTable = this.dataAccess.createTableLike(table, tempTable, true, options);
						TableSchemaHelper.commitTransaction(this.dataAccess, true, options.transactionSettings, logger);
					} catch (Exception ex) {
						TableSchemaHelper.rollbackTransaction(this.dataAccess, true, options.transactionSettings, logger, ex);
						throw ex;
					} finally {
						TableSchemaHelper.restoreAutoCommit(this.dataAccess, autoCommit);
					}

					if (logger != null) {
						logger.log(2, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
								"The temporary table {0} was created by destination metadata. ",
								tempTable.getFullName('[', ']'));
					}

					statement = prepareInsert(tempTable, columns, mapping, options);

					ExecutionOptions batchOptions = options.copy();

					if (batchOptions.bulkBatchSize < 0) {
						batchOptions.bulkBatchSize = batchOptions.batchSize * 500;
					}

					this.bulkCopy = this.dataAccess.createBulkCopy(options.bulkCopyMode, options.batchSize);
					if (this.bulkCopy != null) {
						this.bulkCopy.setDestinationTable(tempTable);
						this.bulkCopy.setColumnMappings(TableSchemaHelper.mapColumns(columns, mapping));

						if (logger != null) {
							logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
									"Use the BulkCopy mode to insert data to temporary table {0}",
									this.bulkCopy.getDestinationTableName());
						}
					}

					// insert the rows into temporary table
					boolean autoCommit2 = this.dataAccess.getAutoCommit();
					try {
						TableSchemaHelper.beginTransaction(this.dataAccess, false, options.transactionSettings, logger);

						try {
							this.dataAccess.prepareTableForInsert(tempTable, options);
							result = insertRows(statement, rows, columns, mapping, batchOptions);
						} finally {
							this.dataAccess.restoreTableAfterInsert(tempTable, options);
						}

						TableSchemaHelper.commitTransaction(this.dataAccess, false, options.transactionSettings, logger);
					} catch (Exception ex) {
						TableSchemaHelper.rollbackTransaction(this.dataAccess, false, options.transactionSettings, logger, ex);
						throw ex;
					} finally {
						TableSchemaHelper.restoreAutoCommit(this.dataAccess, autoCommit2);
					}
				}

				if (logger != null) {
					logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
							"{0} row(s) is inserted into the temporary table {1}",
							result == null ? "0" : result.count + "", tempTable.getFullName('[', ']'));
				}

				// The merge is skipped when nothing was inserted, e.g. an empty source, so the
				// target is left untouched.
				if (result != null && result.count > 0) {

					// This class always returns false; a subclass may return true, and the value
					// is passed as the flag to each of the merge phase's transaction calls.
					boolean mergeEnabled = isMergeEnabled(options);

					// merge the changes to the target table
					boolean autoCommit3 = this.dataAccess.getAutoCommit();
					try {
						TableSchemaHelper.beginTransaction(this.dataAccess, mergeEnabled, options.transactionSettings, logger);

						mergeIntoTable(tempTable, table, options);

						TableSchemaHelper.commitTransaction(this.dataAccess, mergeEnabled, options.transactionSettings, logger);
					} catch (Exception ex) {
						TableSchemaHelper.rollbackTransaction(this.dataAccess, mergeEnabled, options.transactionSettings, logger, ex);
						throw ex;
					} finally {
						TableSchemaHelper.restoreAutoCommit(this.dataAccess, autoCommit3);
					}

					if (logger != null) {
						logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
								"Merge rows from table {0} to {1}", tempTable.getFullName('[', ']'),
								table.getFullName('[', ']'));
					}
				} else {
					if (logger != null) {
						logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
								"No changes found in source table. Skip merging rows.");
					}
				}

			}

			if (logger != null) {
				logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
						"{0} row(s) is inserted/updated into the table {1}.",
						result == null ? "0" : result.count + "", table.getFullName('[', ']'));
			}
		} catch (Exception ex) {
			if (logger != null) {
				logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
						"Unable to transfer rows. " + StringUtils.errorMessage(ex));
			}

			throw ex;
		} finally {
			// Drop the temporary table
			if (tempTable != null) {
				// Dropping runs in its own transaction. Any failure, including the rethrow inside,
				// is caught by the handler below and logged at level 2 without propagating, so a
				// failed drop does not replace the transfer's own result or exception.
				try {

					boolean autoCommit = this.dataAccess.getAutoCommit();
					try {
						TableSchemaHelper.beginTransaction(this.dataAccess, true, options.transactionSettings, logger);
						TableSchemaHelper.dropTable(this.dataAccess, tempTable);
						TableSchemaHelper.commitTransaction(this.dataAccess, true, options.transactionSettings, logger);
					} catch (Exception ex) {
						TableSchemaHelper.rollbackTransaction(this.dataAccess, true, options.transactionSettings, logger, ex);
						throw ex;
					} finally {
						TableSchemaHelper.restoreAutoCommit(this.dataAccess, autoCommit);
					}
					if (logger != null) {
						logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
								"The temporary table {0} is deleted.", tempTable.getFullName('[', ']'));
					}
				} catch (Exception ex) {
					if (logger != null) {
						logger.log(2, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
								"Unable to delete the temporary table: {0}. Error: {1}",
								tempTable.getFullName('[', ']'), StringUtils.errorMessage(ex));
					}
				}
			}

			// statement stays null when a failure happens before prepareInsert.
			if (statement != null) {
				statement.close();
			}

		}

		// A transfer with no insert result still returns an empty buffer rather than null.
		if (result == null) {
			result = new RowStatusBuffer();
		}

		return result;
	}

	@Override
	protected String buildInsertSql(SqlTable table, ColumnInfo[] columns, Integer[] mapping, ExecutionOptions options) throws Exception {

		SqlCollection columnList = new SqlCollection<>();
		// Parameters are numbered by source position. With mapping {0, -1, 2}, the statement binds
		// columns[0] to @p1 and columns[2] to @p3, and @p2 is left out.
		for (int i = 0; i < columns.length; i++) {

			if (mapping[i] != -1) {

				columnList.add(
						new SqlGeneralColumn(columns[mapping[i]].getColumnName(), new SqlValueExpression("@p" + (i + 1))));
			}
		}

		SqlInsertStatement sqlStatement = new SqlInsertStatement(
				null);
		sqlStatement.setTable(table);
		sqlStatement.setColumns(columnList);

		// The returned SQL is the data access's rendering of this statement.
		return this.dataAccess.getTableMap(sqlStatement);
	}

	@Override
	protected RowStatusBuffer flushBufferedRows(PreparedStatement statement) throws Exception {

		if (this.bulkCopy == null) {
			return super.flushBufferedRows(statement);
		} else {
			RowStatusBuffer result = new RowStatusBuffer();

			if (this.bufferedRows != null && this.bufferedRows.size() > 0) {

				// Buffered rows are wrapped as an in-memory result set whose columns follow the
				// bulk-copy mappings, then read through a FeedReader for the bulk write.
				IResultSet rs = new EmptyResultSetBuilder((ConnectionBase) this.dataAccess.connection, null)
						.addRows(this.bulkCopy.getColumnMappings(), this.bufferedRows).build();

				FeedReader reader = new FeedReader(rs, this.dataAccess.connection);

				this.bulkCopy.writeToServer(reader);

				// Counts the rows sent in this flush; with an empty or missing buffer nothing is
				// written, and the new buffer's count is left as constructed.
				result.count = this.bufferedRows.size();

				this.bufferedRows.clear();
			}

			return result;
		}
	}

	@Override
	protected void addBufferedRow(PreparedStatement statement, Object[] values, int[] types) throws Exception {
		if (this.bulkCopy == null) {
			super.addBufferedRow(statement, values, types);
		} else {
			// Created on first use and cleared after each flush; it is filled only in bulk-copy
			// mode.
			if (this.bufferedRows == null) {
				this.bufferedRows = new Vector<Vector>();
			}

			// Each row is copied into a new vector, so later changes to the values array do not
			// reach the buffer; the column types are not used in bulk mode.
			Vector row = new Vector();
			for (int i = 0; i < values.length; i++) {
				row.add(values[i]);
			}

			this.bufferedRows.add(row);
		}
	}

	protected boolean isMergeEnabled(ExecutionOptions options) throws Exception {
		return false;
	}

	protected void mergeIntoTable(SqlTable source, SqlTable target, ExecutionOptions options) throws Exception {

		// Fails the merge when history mode is requested; otherwise the data access merges source
		// into target.
		if(options.historyMode) {
			throw new Exception("History mode is no longer supported in Replicate version 1");
		}
		
		this.dataAccess.mergeTable(source, target, options);

	}

	/**
	 * Delete old temporary table and recreate a new temporary table by source
	 * metadata
	 */
	private SqlTable recreateTempTable(SqlTable table, ColumnInfo[] columns, ExecutionOptions options) throws Exception {
		// A failed existence check or drop is only logged at level 2, so creation is still
		// attempted.
		try {

			// delete the temporary table
			if (TableSchemaHelper.tableExists((IDataAccess) this.dataAccess, table)) {
				TableSchemaHelper.dropTable(this.dataAccess, table);
			}

			if (logger != null) {
				logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
						"The temporary table {0} was dropped.", table.getFullName('[', ']'));
			}

		} catch (Exception ex) {
			if (logger != null) {
				logger.log(2, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
						"Unable to drop the temporary table {0}.", table.getFullName('[', ']'));
			}
		}

		// create the temporary table by source metadata
		String tableOptions = options.useTableOptions ? this.dataAccess.getTableOptions(false) : "";
		TableSchemaHelper.createTable(this.dataAccess, table, columns, tableOptions, null, options);

		if (logger != null) {
			logger.log(5, LogCategory.TRANSFER.withConnId(this.dataAccess.getUserConnectionId()).withCode("[Temporary Table Mode]"),
					"The temporary table {0} was created.", table.getFullName('[', ']'));
		}

		// Returns the same table object it was given.
		return table;
	}

	/**
	 * Builds {0, 1, ..., n-1}, e.g. {0, 1, 2} for three columns, so each column maps to itself.
	 */
	private Integer[] identityMapping(ColumnInfo[] columns) {
		Integer[] identity = new Integer[columns.length];
		for (int i = 0; i < columns.length; i++) {
			identity[i] = i;
		}

		return identity;
	}
}
