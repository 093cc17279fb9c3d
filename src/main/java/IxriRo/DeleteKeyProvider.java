package IxriRo;

/** Resolves the key columns a DELETE statement identifies its rows by (DbOptions.DeleteQueryKeyColumnProvider). */
public interface DeleteKeyProvider extends ColumnResolver
{
}
