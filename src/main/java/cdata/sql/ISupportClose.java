package cdata.sql;

/**
 * An object that holds resources to release when its owner closes.
 */
public interface ISupportClose {
	void close() throws Exception;
}
