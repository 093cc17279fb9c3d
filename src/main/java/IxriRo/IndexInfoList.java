package IxriRo;

import cdata.sql.IndexInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The index entries read from the metadata cache, in the order they were read.
 */
class IndexInfoList {
  private final List<IndexInfo> items = new ArrayList<IndexInfo>();

  public void addItem(IndexInfo info) {
    items.add(info);
  }

  public IndexInfo[] getIndexInfos() {
    return items.toArray(new IndexInfo[items.size()]);
  }
}
