package IxriRo;

import java.util.List;

/**
 * Lists the schemas an object offers and names the schema of a catalog.
 */
interface SchemaSource {
  List<String> listSchemas();

  String getSchema(String catalog) throws Exception;
}
