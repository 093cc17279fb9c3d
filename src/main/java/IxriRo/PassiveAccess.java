package IxriRo;

import cdata.sql.IDataAccess;
import cdata.sql.IDataConnection;

/**
 * An access point that answers every query itself (the engine's metadata tables), so an ExecModel
 * above it does no meta-query evaluation of its own. Its table providers read the connection
 * through it.
 */
public interface PassiveAccess extends IDataAccess {
	IDataConnection getConnection();
}
