package cdata.sql;

/**
 * A data access over a relational source: its catalogs and users, and the current catalog.
 */
public interface IRelationalDataAccess {
	IResultSet getRelationalCatalogs(String pattern) throws Exception;

	IResultSet getRelationalUsers(String pattern) throws Exception;

	void changeCatalog(String catalog) throws Exception;
}
