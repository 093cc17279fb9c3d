/*
 * Moves rows from a result set into a target table by way of a temporary table. The temp table is
 * recreated, the rows are inserted into it, and it is published to the target. Each of these three
 * phases runs in its own transaction while the connection lock is held. Rows go in through a
 * prepared INSERT, or, when the connection supplies a bulk copy object, addBatch buffers them and
 * executeBatch writes them in one call. Publishing copies rows into an existing target or renames
 * the temp table to the target's name.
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
 * Uses the connection, logger, schemaManager and bulkCopy fields inherited from TableTransferBase.
 */
class TempTableTransfer extends TableTransferBase
{
    /**
     * Rows buffered by addBatch in bulk copy mode; created on first use and cleared after each
     * write in executeBatch.
     */
    private Vector<Vector> pendingRows;

    public TempTableTransfer(JdbcDataAccess connection, ILogger tracer, int timeout)
    {
        super(connection, tracer, timeout);
    }

    @Override
    public RowStatusBuffer transferRows(IResultSet rs, SqlTable table,
                                 ColumnInfo[] columns, Integer[] columnIdxs, ExecutionOptions options) throws Exception
    {
        PreparedStatement insertStatement = null;
        RowStatusBuffer statusBuffer = null;
        String tempTableSuffix = options.tempTableSuffix;

        if (StringUtils.isNullOrEmpty(tempTableSuffix)) {
            tempTableSuffix = "vendor_d_temp";
        }

        String tempTableName = null;
        // With schema sales and table orders the name is sales_orders_vendor_d_temp; without a
        // schema it is orders_vendor_d_temp.
        if (StringUtils.isNullOrEmpty(table.getSchema())) {
            tempTableName = table.getName() + "_" + tempTableSuffix;
        } else {
            tempTableName = table.getSchema() + "_" + table.getName() + "_" + tempTableSuffix;
        }
        // Only the name differs: the temp table keeps the target's catalog and schema.
        SqlTable tempTable = SqlTable.createBuilder(table.getCatalog(), table.getSchema(), tempTableName).build();

        try {
            if (logger != null) {
                logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Begin to transfer rows into the table {0}.", table.getFullName('[', ']'));
            }

            // hold the connection lock for the whole transfer.
            synchronized(connection.getLock()) {

                // Auto-commit is read before each phase and restored in its finally, so the
                // caller's setting survives both success and failure.
                boolean autoCommit = connection.getAutoCommit();

                try {
                    // Table creation and publishing pass true to the transaction helpers, while
                    // the row insert passes false.
                    TableSchemaHelper.beginTransaction(connection, true, options.transactionOptions, logger);
                    // createTempTable can return a different SqlTable, from createTableLike, so
                    // every later step uses the returned value.
                    tempTable = createTempTable(table, tempTable, columns, true, options);
                    TableSchemaHelper.commitTransaction(connection, true, options.transactionOptions, logger);
                } catch(Exception ex) {
                    // A failed creation is rolled back and rethrown, and restoreAutoCommit still
                    // runs.
                    TableSchemaHelper.rollbackTransaction(connection, true, options.transactionOptions, logger, ex);
                    throw ex;
                } finally {
                    TableSchemaHelper.restoreAutoCommit(connection, autoCommit);
                }

                // The insert is prepared against the temp table, not the target.
                insertStatement = prepareInsert(tempTable, columns, columnIdxs, options);

                // The copy is changed so the caller's options keep their batchSize; a negative
                // batch size becomes 0 for this insert.
                ExecutionOptions optionsCopy = options.copy();
                if (optionsCopy.batchSize < 0) {
                    optionsCopy.batchSize = 0;
                }

                // A null bulkCopy keeps the prepared INSERT path; addBatch and executeBatch check
                // this field to choose.
                bulkCopy = connection.createBulkCopy(options.bulkCopyType, options.bulkCopyTimeout);

                if(bulkCopy != null) {
                    bulkCopy.setDestinationTable(tempTable);
                    // These mappings also shape the in-memory result set that executeBatch builds
                    // from the buffered rows.
                    bulkCopy.setColumnMappings(TableSchemaHelper.buildColumnMappings(columns, columnIdxs));

                    if (logger != null) {
                        logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Use the BulkCopy mode to insert data to temporary table {0}", bulkCopy.getDestinationTableName());
                    }
                }

                autoCommit = connection.getAutoCommit();
                try {
                    TableSchemaHelper.beginTransaction(connection, false, options.transactionOptions, logger);

                    try {
                        // endInsert sits in finally, so it follows beginInsert even when
                        // insertRows throws.
                        connection.beginInsert(tempTable, options);

                        // statusBuffer may stay null; the log lines and the final return treat
                        // that as zero rows.
                        statusBuffer = insertRows(insertStatement, rs, columns, columnIdxs, optionsCopy);
                    } finally {
                        connection.endInsert(tempTable, options);
                    }
                    TableSchemaHelper.commitTransaction(connection, false, options.transactionOptions, logger);
                } catch(Exception ex) {
                    TableSchemaHelper.rollbackTransaction(connection, false, options.transactionOptions, logger, ex);
                    throw ex;
                } finally {
                    TableSchemaHelper.restoreAutoCommit(connection, autoCommit);
                }

                if (logger != null) {
                    logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "{0} row(s) is inserted into the temporary table {1}",
                            (statusBuffer == null ? "0" : statusBuffer.count + ""), tempTable.getFullName('[', ']'));
                }

                autoCommit = connection.getAutoCommit();
                try {
                    TableSchemaHelper.beginTransaction(connection, true, options.transactionOptions, logger);

                    // The source result's metadata is passed as the column list, not the columns
                    // argument.
                    publishTempTable(tempTable, table, rs.getMetadata(), options);

                    if (logger != null) {
                        logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "{0} row(s) is inserted into the table {1}.",
                                (statusBuffer == null ? "0" : statusBuffer.count + ""), table.getFullName('[', ']'));
                    }

                    // The drop runs inside the publishing transaction, and a failure there is only
                    // logged at level 2, so it does not roll back the published rows. After a
                    // rename the temp table no longer exists, and the existence check skips the
                    // drop.
                    if (tempTable != null) {
                        // finally drop the temporary table.
                        try {
                            if (TableSchemaHelper.tableExists(((IDataAccess)connection), tempTable))
                                TableSchemaHelper.dropTable(connection, tempTable);

                            if (logger != null) {
                                logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "The temporary table {0} is deleted.", tempTable.getFullName('[', ']'));
                            }
                        } catch(Exception ex) {
                            if (logger != null) {
                                logger.log(2, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Unable to delete the temporary table: {0}. Error: {1}",
                                        tempTable.getFullName('[', ']'), StringUtils.errorMessage(ex));
                            }
                        }
                    }

                    TableSchemaHelper.commitTransaction(connection, true, options.transactionOptions, logger);
                } catch(Exception ex) {
                    TableSchemaHelper.rollbackTransaction(connection, true, options.transactionOptions, logger, ex);
                    throw ex;
                } finally {
                    TableSchemaHelper.restoreAutoCommit(connection, autoCommit);
                }
            }
        } catch(Exception ex) {
            // Any failure is logged and rethrown unchanged; the prepared statement is still closed
            // in finally.
            if (logger != null) {
                logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"),
                        "Unable to transfer rows. " + StringUtils.errorMessage(ex));
            }

            throw ex;
        } finally {
            if(insertStatement != null) {
                insertStatement.close();
            }
        }

        // An empty buffer stands for no rows, so a normal return never yields null.
        if (statusBuffer == null)
            statusBuffer = new RowStatusBuffer();

        return statusBuffer;
    }

    /**
     * Build the insert statement for temporary table transfer mode.
     */
    @Override
    protected String buildInsertSql(SqlTable tempTable, ColumnInfo[] columns, Integer[] columnIdxs, ExecutionOptions options) throws Exception {

        // Columns whose index is -1 are left out, but parameter names keep the position i + 1.
        // With columnIdxs {0,-1,2}, the columns get @p1 and @p3. Each name comes from
        // columns[columnIdxs[i]].
        SqlCollection<SqlGeneralColumn> dataColumns = new SqlCollection<SqlGeneralColumn>();
        for (int i = 0; i < columns.length; i++) {
            if (columnIdxs[i] != -1) {
                dataColumns.add(new SqlGeneralColumn(columns[columnIdxs[i]].getColumnName(), new SqlValueExpression("@p" + (i + 1))));
            }
        }

        SqlInsertStatement insertStatement = new SqlInsertStatement(null);
        insertStatement.setTable(tempTable);
        insertStatement.setColumns(dataColumns);

        // The connection turns the statement object into the SQL text handed to prepareInsert.
        String res = connection.toSql(insertStatement);

        return res;
    }

    @Override
    protected RowStatusBuffer executeBatch(PreparedStatement preparedStatement) throws Exception {
        // Without bulk copy, the base class runs the normal JDBC batch.
        if (bulkCopy == null) {
            return super.executeBatch(preparedStatement);
        }

        RowStatusBuffer statusBuffer = new RowStatusBuffer();

        // With nothing buffered, the result keeps its default count and no server call is made.
        if (pendingRows != null && pendingRows.size() > 0) {
            // Buffered rows are wrapped in an in-memory result set laid out by the bulk copy
            // mappings and passed to writeToServer through a reader.
            IResultSet rows = new EmptyResultSetBuilder((ConnectionContext) connection.context, null).withRows(bulkCopy.getColumnMappings(), pendingRows).build();
            ResultSetReader dataReader = new ResultSetReader(rows, connection.context);

            bulkCopy.writeToServer(dataReader);

            // The count is the number of buffered rows, not a figure reported by the server.
            statusBuffer.count = pendingRows.size();

            // Clearing after the write stops the next batch from sending these rows again; if
            // writeToServer throws, the rows stay buffered.
            pendingRows.clear();
        }

        return statusBuffer;
    }

    @Override
    protected void addBatch(PreparedStatement preparedStatement, Object[] parameters, int[] types) throws Exception {
        // In bulk copy mode, preparedStatement and types are not used, and each row is the
        // parameters in order.
        if (bulkCopy == null) {
            super.addBatch(preparedStatement, parameters, types);
        } else {
            // in bulk copy mode the rows are buffered until the batch is executed
            if (pendingRows == null)
                pendingRows = new Vector<Vector>();

            // Each parameter is copied into a new Vector, so later writes to the caller's array do
            // not change a buffered row.
            Vector row = new Vector();

            for (int i = 0; i < parameters.length; i++) {
                row.add(parameters[i]);
            }

            pendingRows.add(row);
        }
    }

    /**
     * Prepare the temporary table that receives the transferred data.
     * @param table the target table
     * @param tempTable the temporary table
     * @param columns the columns to transfer
     * @param dropTable whether an existing temporary table is dropped first
     * @param options the execution options
     * @return SqlTable The temporary table.
     * @throws Exception
     */
    private SqlTable createTempTable(SqlTable table, SqlTable tempTable,
                                     ColumnInfo[] columns, boolean dropTable, ExecutionOptions options) throws Exception
    {

        // Dropping is best effort: a failure is logged at level 2, and creation still goes ahead.
        if (dropTable) {
            // drop the temporary table if it exists.
            try {
                if (TableSchemaHelper.tableExists(((IDataAccess)connection), tempTable))
                    TableSchemaHelper.dropTable(connection, tempTable);

                if (logger != null) {
                    logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "The temporary table {0} was dropped.", tempTable.getFullName('[', ']'));
                }
            } catch(Exception ex) {
                if (logger != null) {
                    logger.log(2, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Unable to drop the temporary table {0}.", tempTable.getFullName('[', ']'));
                }
            }
        }

        // The temp table copies the target's structure when the schema manager can copy tables,
        // unless option 1 is enabled and allows dropping. In that case it is built from the
        // transferred columns, and publishTempTable then drops the target and renames the temp
        // table in its place.
        if (schemaManager.capabilities.canCopyTable && (!options.isEnabled(1) || !options.canDrop(1))) {
            // create the temporary table from the target table.
            tempTable = connection.createTableLike(table, tempTable, true, options);
        } else {
            // create a temporary table.
            schemaManager.createTable(tempTable, columns, options);
        }

        if (logger != null) {
            logger.log(5, LogTag.TRANSFER.withConnId(connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "The temporary table {0} was created.", tempTable.getFullName('[', ']'));
        }

        return tempTable;
    }


    /**
     * Move the data of the temporary table into the target table: the rows are copied when the
     * target table still exists, otherwise the temporary table is renamed to the target table.
     * @param tempTable
     * @param targetTable
     * @param columns
     * @param options
     */
    private void publishTempTable(SqlTable tempTable, SqlTable targetTable,
                                         ColumnInfo[] columns, ExecutionOptions options) throws Exception {
        ColumnInfo[] newColumns = null;

        // A failed lookup counts as no target table, and so does an empty column list.
        try {
            newColumns = connection.getColumns(targetTable.getCatalog(), targetTable.getSchema(), targetTable.getName(), null);
        } catch (Exception ex) {
            newColumns = null;
        }

        boolean tableExists = newColumns != null && newColumns.length > 0;

        if (tableExists) {
            // Drop under option 1 takes priority over truncation under option 2. A dropped target
            // is later replaced by renaming the temp table; a truncated one is emptied before the
            // copy.
            if (options.isEnabled(1) && options.canDrop(1)) {
                TableSchemaHelper.dropTable(this.connection, targetTable);
                tableExists = false;
                if (logger != null) {
                    logger.log(5, LogTag.TRANSFER.withConnId(this.connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Drop table {0}", targetTable.getFullName('[', ']'));
                }
            } else if (options.isEnabled(2) && options.canTruncate(2)) {
                TableSchemaHelper.truncateTable(this.connection, targetTable);
                if (logger != null) {
                    logger.log(5, LogTag.TRANSFER.withConnId(this.connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Truncate table {0}", targetTable.getFullName('[', ']'));
                }
            }
        }

        // Checked again because the drop above sets tableExists to false.
        if (tableExists) {
            // Only with option 1 enabled are the target's columns brought in line, given both the
            // source columns and the target's current ones.
            if (options.isEnabled(1)) {
                // ensure all columns exist.
                schemaManager.ensureColumns(targetTable, columns, newColumns, options);
            }

            if (logger != null) {
                logger.log(5, LogTag.TRANSFER.withConnId(this.connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Ensure the schema for the table {0}", targetTable.getFullName('[', ']'));
            }

            TableSchemaHelper.copyRows(this.connection, tempTable, targetTable);
            if (logger != null) {
                logger.log(5, LogTag.TRANSFER.withConnId(this.connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Copy table rows from table {0} to {1}", tempTable.getFullName('[', ']'), targetTable.getFullName('[', ']'));
            }
        } else {
            // The temp table itself becomes the target.
            TableSchemaHelper.renameTable(this.connection, tempTable, targetTable);
            if (logger != null) {
                logger.log(5, LogTag.TRANSFER.withConnId(this.connection.getUserConnectionId()).withCode("[Insert Temporary Table Mode]"), "Rename table {0} to {1}", tempTable.getFullName('[', ']'), targetTable.getFullName('[', ']'));
            }
        }
    }
}
