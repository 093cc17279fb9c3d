package cdata.sql;

/**
 * Marks a statement that runs as a sub-statement of another.
 */
public interface ISubStatementSupport {
}
