package IxriRo;

import cdata.sql.IBatchOperationMgr;
import cdata.sql.IDataAccess;
import cdata.sql.QueryParameterCollection;
import cdata.sql.SqlParser;

/**
 * The batch manager of BatchOperationMode "General": the batch goes whole to the first layer of
 * the data access chain that runs batches itself; without one, statement by statement.
 */
public class GeneralBatchManager extends DefaultBatchManager {
  private IBatchOperationMgr layer;

  public GeneralBatchManager(JdbcConnection connection) {
    super(connection);
  }

  private IBatchOperationMgr layer() throws Exception {
    if (layer == null) {
      for (IDataAccess access = connection.getSecondaryDataAccess(); access != null && layer == null; access = access.getNext()) {
        if (access instanceof IBatchOperationMgr) {
          layer = (IBatchOperationMgr) access;
        }
      }
    }
    return layer;
  }

  @Override
  public void addBatch(String sql, SqlParser parser, QueryParameterCollection params) throws Exception {
    if (layer() != null) {
      layer().addBatch(sql, parser, params);
    } else {
      super.addBatch(sql, parser, params);
    }
  }

  @Override
  public int[] executeBatch() throws Exception {
    return layer() != null ? layer().executeBatch() : super.executeBatch();
  }

  @Override
  public Exception getBatchError(int index) {
    return layer != null ? layer.getBatchError(index) : super.getBatchError(index);
  }

  @Override
  public void clearBatch() throws Exception {
    if (layer() != null) {
      layer().clearBatch();
    }
    super.clearBatch();
  }
}
