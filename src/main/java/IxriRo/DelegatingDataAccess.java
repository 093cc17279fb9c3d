/*
 * Forwards each IDataAccess operation to the next layer given to the constructor and returns that
 * layer's result unchanged. When that layer is null, the methods that must produce a value
 * (auto-commit, isolation level, metadata lookups, statement creation, preparation and execution)
 * throw a CORE-source "Feature is not supported." error. In the same case, setters, transaction
 * calls, cancellation and disconnect do nothing. Only connect and testConnection do work of their
 * own: connect runs prepareConnect first, and testConnection marks the call with beginCall and can
 * retry after an authentication failure by rewriting the oauthexpiresin property.
 */
package IxriRo;

import cdata.sql.CatalogInfo;
import cdata.sql.ColumnInfo;
import cdata.sql.ErrorSource;
import cdata.sql.ForeignKeyInfo;
import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;
import cdata.sql.IDataStatement;
import cdata.sql.IResultSet;
import cdata.sql.IndexInfo;
import cdata.sql.PreparedResult;
import cdata.sql.PrimaryKeyInfo;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SQLQuery;
import cdata.sql.SchemaInfo;
import cdata.sql.SpInfo;
import cdata.sql.SpParameterInfo;
import cdata.sql.TableInfo;

public final class DelegatingDataAccess extends BaseDataAccess2 implements IDataAccess {
    /**
     * Downstream layer that receives every forwarded call; it may be null, and it is set only in
     * the constructor.
     */
    private IDataAccess next;

    /**
     * dataConnection goes to the base class; next may be null, and that switches every method to
     * its fallback described below.
     */
    public DelegatingDataAccess(IDataConnection dataConnection, IDataAccess next) {
        super(dataConnection);
        this.next = next;
    }

    @Override
    public boolean getAutoCommit() throws Exception {
        // A getter cannot make up a value without a delegate, so it throws instead of returning a
        // default.
        if (null != next) {
            return next.getAutoCommit();
        } else {
            throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
        }
    }

    /**
     * With no delegate the requested mode is dropped, and a later getAutoCommit still throws
     * rather than report it.
     */
    @Override
    public void setAutoCommit(boolean autoCommit) throws Exception {
        if (null != next) {
            next.setAutoCommit(autoCommit);
        }
    }

    /**
     * Begin, commit and rollback return normally when next is null, so the caller sees success
     * although no delegate took any action.
     */
    @Override
    public void beginTransaction() throws Exception {
        if (null != next) {
            next.beginTransaction();
        }
    }

    @Override
    public void commitTransaction() throws Exception {
        if (null != next) {
            next.commitTransaction();
        }
    }

    @Override
    public void rollbackTransaction() throws Exception {
        if (null != next) {
            next.rollbackTransaction();
        }
    }

    /**
     * Returns the delegate as stored, possibly null, so callers can step through the chain of
     * IDataAccess layers.
     */
    @Override
    public IDataAccess getNext() throws Exception {
        return next;
    }

    @Override
    public int getIsolationLevel() throws Exception {
        if (null != next) {
            return next.getIsolationLevel();
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    /**
     * Like setAutoCommit, the level is discarded when there is no delegate, and getIsolationLevel
     * then throws.
     */
    @Override
    public void setIsolationLevel(int level) throws Exception {
        if (null != next) {
            next.setIsolationLevel(level);
        }
    }

    @Override
    public void cancelQuery(IDataStatement statement) throws Exception {
        if (null != next) {
            next.cancelQuery(statement);
        }
    }

    /**
     * Does nothing, and unlike the other methods it does not pass the reset on to next.
     */
    @Override
    public void reset() throws Exception {
    }

    /**
     * Each metadata lookup from here down passes its arguments through untouched and returns the
     * delegate's array as is, so patterns and null arguments are interpreted only by the delegate.
     */
    @Override
    public CatalogInfo[] getCatalogs() throws Exception {
        if (null != next) {
            return next.getCatalogs();
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public SchemaInfo[] getSchemas(String catalog) throws Exception {
        if (null != next) {
            return next.getSchemas(catalog);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public TableInfo[] getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws Exception {
        if (null != next) {
            return next.getTables(catalog, schemaPattern, tableNamePattern, types);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public ColumnInfo[] getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws Exception {
        if (null != next) {
            return next.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public PrimaryKeyInfo[] getPrimaryKeys(String catalog, String schema, String table) throws Exception {
        if (null != next) {
            return next.getPrimaryKeys(catalog, schema, table);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    /**
     * The int argument is passed through unchanged; this class gives it no meaning of its own.
     */
    @Override
    public ForeignKeyInfo[] getForeignKeys(String catalog, String schema, String table, int i) throws Exception {
        if (null != next) {
            return next.getForeignKeys(catalog, schema, table, i);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public IndexInfo[] getIndexes(String catalog, String schema, String table) throws Exception {
        if (null != next) {
            return next.getIndexes(catalog, schema, table);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public SpInfo[] getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        if (null != next) {
            return next.getProcedures(catalog, schemaPattern, procedureNamePattern);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public SpParameterInfo[] getProcedureParameters(String catalog, String schemaPattern, String procedureNamePattern) throws Exception {
        if (null != next) {
            return next.getProcedureParameters(catalog, schemaPattern, procedureNamePattern);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public SpInfo[] getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
        if (null != next) {
            return next.getFunctions(catalog, schemaPattern, functionNamePattern);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public SpParameterInfo[] getFunctionParameters(String catalog, String schemaPattern, String functionNamePattern) throws Exception {
        if (null != next) {
            return next.getFunctionParameters(catalog, schemaPattern, functionNamePattern);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    /**
     * Creating, preparing and executing statements all require the delegate, so without one each
     * step throws the same unsupported error.
     */
    @Override
    public IDataStatement createStatement(SQLQuery query) throws Exception {
        if (null != next) {
            return next.createStatement(query);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public PreparedResult prepareQuery(IDataStatement statement) throws Exception {
        if (null != next) {
            return next.prepareQuery(statement);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    @Override
    public IResultSet executeQuery(IDataStatement statement, QueryParameterCollection queryParameterCollection, int i) throws Exception {
        if (null != next) {
            return next.executeQuery(statement, queryParameterCollection, i);
        }
        throw ErrorFactory.createErrorWithSource(ErrorSource.CORE, "Feature is not supported.");
    }

    /**
     * Succeeds without doing anything when next is null; otherwise it lets the delegate test the
     * link and may rerun the whole method after an authentication error.
     */
    @Override
    public void testConnection() throws Exception {
        // Runs before the try block, so every rerun from the retry path below calls beginCall
        // again.
        beginCall(CallType.CALL_TABLE_DATA);

        try {
            if (null != next) {
                next.testConnection();
            }
        } catch (CodedException e) {
            // Only errors that ErrorFactory classifies as authentication failures can lead to a
            // retry; any other CodedException falls through to the rethrow.
            Object oauth = ErrorFactory.getAuthenticationError(e);

            if (null != oauth) {
                long expiresIn = getOAuthExpiresIn();

                // A zero expiry skips the retry; any other value, for example 3600, sets
                // oauthexpiresin to "1" and reruns this method from the top. Whether that rerun
                // repeats again depends on what getOAuthExpiresIn returns after the property
                // changes.
                if (0 != expiresIn) {
                    // reset oauthexpiresin and retry
                    properties.put("oauthexpiresin", (Object) "1");
                    testConnection();
                    // Returning here keeps the first exception from being rethrown once the
                    // retried call has completed.
                    return;
                }
            }
            // Rethrows the original exception unchanged, including authentication errors whose
            // expiry was zero.
            throw e;
        }
    }

    /**
     * prepareConnect runs even when next is null, so the local setup happens whether or not a
     * delegate exists.
     */
    @Override
    public void connect() throws Exception {
        prepareConnect();

        if (null != next) {
            next.connect();
        }
    }

    /**
     * Only the delegate is told to disconnect; nothing here undoes the work of prepareConnect.
     */
    @Override
    public void disconnect() throws Exception {
        if (null != next) {
            next.disconnect();
        }
    }
}
