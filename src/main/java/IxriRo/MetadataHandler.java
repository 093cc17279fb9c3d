/*
 * Declares the catalog operations a metadata backend must provide. These are dropping databases,
 * creating, reading, altering, truncating and deleting tables, creating columns, and checking
 * feature support. The owner given at construction is handed to ComponentBase.
 */
package IxriRo;

abstract class MetadataHandler extends ComponentBase {
    public MetadataHandler(Object owner) {
        super(owner);
    }

    public abstract void dropDatabase(String name);

    public abstract void createTable(String catalog, String schema, String table, int tableType, String owner, int options, String description, String location, String format, boolean ifNotExists);

    public abstract TableDefinition getTable(String name);

    public abstract void createColumn(String catalog, String schema, String table, String column, String dataType, String defaultValue, String description, String label, String format, String collation, int size, int scale);

    public abstract void deleteTable(String name);

    public abstract void truncateTable(String name);

    public abstract void alterTable(TableDefinition table, boolean addColumns, boolean dropColumns);

    public abstract boolean supportsFeature(int feature);
}
