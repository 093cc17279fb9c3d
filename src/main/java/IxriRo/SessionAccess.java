package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

/**
 * The session as an access point: a query handed to it starts again at the given access point,
 * normally the top of the connection's chain, so every layer sees it.
 */
public class SessionAccess extends ChainAccess {
	public SessionAccess(IDataConnection connection, IDataAccess top) {
		super(connection, top);
	}
}
