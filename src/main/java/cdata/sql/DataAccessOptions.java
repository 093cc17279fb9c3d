package cdata.sql;

/**
 * How the connection builds its data access: plain, or with the engine's enhanced query support.
 */
public enum DataAccessOptions {
	Default,
	EnhancedQuery
}
