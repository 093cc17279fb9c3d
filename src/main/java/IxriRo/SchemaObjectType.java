/*
 * Kinds of schema object: stored procedure, table or view.
 */
package IxriRo;

public enum SchemaObjectType {
    ST_STORED_PROCEDURE,
    ST_TABLE,
    ST_VIEW
}
