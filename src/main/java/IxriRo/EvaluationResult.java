package IxriRo;

import cdata.sql.IQueryEvaluationResult;
import cdata.sql.OperationRank;
import cdata.sql.ResultInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * What an evaluation of a query against a source found: how much the source supports, the
 * elements it does not (pending), the operations it does not by rank, and the hints for running
 * the query.
 */
public class EvaluationResult implements IQueryEvaluationResult {
  private ResultInfo resultInfo;
  private List<Object> unsupportedElements = new ArrayList<>();
  private Hashtable<OperationRank, List<Object>> unsupportedOperations = new Hashtable<>();
  private Hashtable<Object, Object> executionTips = new Hashtable<>();

  public EvaluationResult(ResultInfo resultInfo) {
    this.resultInfo = resultInfo;
  }

  @Override
  public ResultInfo getResultInfo() {
    return resultInfo;
  }

  public void setResultInfo(ResultInfo resultInfo) {
    this.resultInfo = resultInfo;
  }

  @Override
  public List<Object> getUnsupportedElements() {
    return unsupportedElements;
  }

  public void setUnsupportedElements(List<Object> elements) {
    this.unsupportedElements = elements;
  }

  /** The elements still to be done by the engine: the unsupported elements. */
  public void setPendingItems(List<Object> items) {
    setUnsupportedElements(items);
  }

  @Override
  public Hashtable<OperationRank, List<Object>> getUnsupportedOperations() {
    return unsupportedOperations;
  }

  public void setUnsupportedOperations(Hashtable<OperationRank, List<Object>> operations) {
    this.unsupportedOperations = operations;
  }

  /** The unsupported operations, by rank. */
  public void setRankedItems(Hashtable<OperationRank, List<Object>> items) {
    setUnsupportedOperations(items);
  }

  @Override
  public Hashtable<Object, Object> getExecutionTips() {
    return executionTips;
  }

  /** The hints found while evaluating, keyed by the element they concern. */
  public void setResults(Hashtable<Object, Object> results) {
    this.executionTips = results;
  }

  public void addUnsupported(List<Object> elements) {
    if (elements != null) unsupportedElements.addAll(elements);
  }

  public void addUnsupported(Hashtable<OperationRank, List<Object>> operations) {
    if (operations != null)
      operations.forEach((rank, items) -> unsupportedOperations.computeIfAbsent(rank, r -> new ArrayList<>()).addAll(items));
  }

  public void addExecutionTips(Hashtable<Object, Object> tips) {
    if (tips == null) return;
    if (executionTips == null) executionTips = new Hashtable<>();
    executionTips.putAll(tips);
  }
}
