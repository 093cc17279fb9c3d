package IxriRo;

import java.util.Hashtable;
import java.util.List;

/**
 * A window column (a function with OVER): it gathers the rows into its partition and sort stores
 * (accumulate), then walks them in order and fills each row's cell (produceRows). Columns whose
 * PARTITION BY or ORDER BY read the same share the stores published under that name.
 */
public interface WindowAggregate {
  boolean attachShared(Hashtable<String, PartitionStore> partitionMap, Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderRowMap);

  void accumulate(EvaluatorRow outputRow, int rowLimit, Hashtable<String, PartitionStore> partitionMap,
      Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderRowMap) throws Exception;

  List<EvaluatorRow> produceRows(EvaluatorContext o, int rowLimit, Hashtable<String, PartitionStore> partitionMap,
      Hashtable<String, OrderedRowStore<SortKey, EvaluatorRow>> orderRowMap) throws Exception;

  boolean requiresFullFrame();

  String getPartitionKey();

  String getOrderKey();

  void clearStores();
}
