/*
 * Callback interface that receives metadata one item at a time: catalogs, tables, procedures,
 * constraints, indexes, columns, parameters, key columns and foreign-key columns, plus a finish()
 * call that carries no data.
 */
package IxriRo;

public interface MetadataVisitor
{
  void onTable(String schema, String table);
  
  void onTableInfo(String catalog, String schema, String table);
  
  void onProcedure(String catalog, String schema, String procedure);
  
  void onConstraint(String catalog, String schema, String table, String constraint);
  
  void onCatalog(String catalog);
  
  void onIndex(int index, String name);
  
  void onColumn(int ordinal, String name, int dataType, String typeName, String catalog, String schema, String table, int size);
  
  void onParameter(String catalog, String schema, String procedure, String parameter);

  
  void onKeyColumn(String table, String keyName, String column);
  
  void onForeignKey(String table, String column, int ordinal, String referenced);
  
  /**
   * Same signature as onForeignKey, so an implementer tells the two apart only by which method is
   * called.
   */
  void onForeignKeyRef(String table, String column, int ordinal, String referenced);
  
  void finish();
}
