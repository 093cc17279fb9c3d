/*
 * Base for handlers that open one column of a row as a stream. Subclasses implement openStream and
 * call createSession to get a script session bound to the connection. The session is flagged as
 * internal and has the connection stored in its "connection" variable.
 */
package IxriRo;

import cdata.sql.ColumnInfo;

import java.io.InputStream;

public abstract class AbstractStreamReader implements BinaryDataHandler {

    protected JdbcOdbcDriver engine;

    protected ExecutionContext3 createSession(JdbcConnection conn) throws CodedException {
        // The engine is created on the first call and only reset on later calls, so every session
        // from one reader comes from the same engine. The listener array is replaced each time
        // with a single listener for the current connection.
        if (engine == null) {
            engine = BaseScriptDataAccess.createEngine(conn);
        } else {
            engine.reset();
        }
        ExecutionContext3 session = engine.newSession();
        ((ExecutionContextImpl) session).getState().settings.internal = true;
        ((ExecutionContextImpl) session).getState().settings.trusted = true;
        session.setVariable("connection", conn);

        EngineListener[] listeners = new EngineListener[1];
        listeners[0] = new ConnectionListener(conn);
        engine.setListeners(listeners);

        return session;
    }

    /**
     * Opens the data of the given column of a row as a stream.
     *
     * @param conn the runtime connection
     * @throws Exception
     */
    @Override
    public abstract InputStream openStream(JdbcConnection conn, ColumnInfo columnInfo, ResultRow row)
            throws Exception;
}
