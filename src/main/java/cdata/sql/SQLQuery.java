package cdata.sql;

/** A parsed query handed to a data access layer, with its command type and ids. */
public class SQLQuery {
    private SqlParser query;
    private final int commandType;
    private final Object queryId;
    private final Object batchId;
    private java.util.Hashtable<String, Object> settings;

    public SQLQuery(SqlParser query, int commandType) {
        this(query, commandType, null, null);
    }

    public SQLQuery(SqlParser query, int commandType, Object queryId) {
        this(query, commandType, queryId, null);
    }

    public SQLQuery(SqlParser query, int commandType, Object queryId, Object batchId) {
        this.query = query;
        this.commandType = commandType;
        this.queryId = queryId;
        this.batchId = batchId;
    }

    public SqlParser getQuery() {
        return query;
    }

    public void setQuery(SqlParser query) {
        this.query = query;
    }

    public int getCommandType() {
        return commandType;
    }

    public Object getQueryId() {
        return queryId;
    }

    public Object getBatchId() {
        return batchId;
    }

    public java.util.Hashtable<String, Object> getSettings() {
        return settings;
    }

    public void setSettings(java.util.Hashtable<String, Object> settings) {
        this.settings = settings;
    }

    @Override
    public String toString() {
        return query == null ? "" : query.getOriginal();
    }
}
