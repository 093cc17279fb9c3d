package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the rows a script call emits.
 */
public class RowCollector {
  private final List<ResultRow> rows = new ArrayList<ResultRow>();

  public void add(ResultRow row) {
    rows.add(row);
  }

  public List<ResultRow> getRows() {
    return rows;
  }
}
