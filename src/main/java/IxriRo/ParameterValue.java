package IxriRo;

import cdata.sql.IResultSet;

/**
 * A table-valued variable of a statement, kept in its DataStore by name: when a query reads a table
 * of that name, these rows stand in for it.
 */
public interface ParameterValue extends IResultSet {
}
