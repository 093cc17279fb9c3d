package IxriRo;

import cdata.sql.IResultSet;
import cdata.sql.ResultSetBase;

/**
 * The live result a CACHE statement reads from the source, the innermost layer of its transfer.
 */
public class LiveResultSet extends ResultSetBase {
  public LiveResultSet(IResultSet live) {
    super(live);
  }
}
