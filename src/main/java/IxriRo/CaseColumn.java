package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.FunctionEvaluationContext;
import cdata.sql.MetaInfo;
import cdata.sql.SqlFormulaColumn;

import java.util.List;

/**
 * CASE as an evaluator node. Its arguments are laid out as ExpressionConverter reads them:
 * [compare, when1, then1, when2, then2, ..., else?]; compare is absent (NULL) in a searched CASE.
 * Only the WHEN arguments up to the match and the chosen THEN are evaluated.
 */
class CaseColumn extends FormulaColumnEvaluator {
  private final boolean simple;

  public CaseColumn(SqlFormulaColumn column, Expression source, ConditionHolder holder, FormulaEvaluationContext context) {
    super(column, source, column.getColumnName(), holder, context);
    this.simple = column.getParameters().size() > 0 && column.getParameters().get(0) != null;
  }

  @Override
  protected EvaluatorValue evaluateFunction(EvaluatorRow set, MetaInfo meta, boolean raw) throws Exception {
    List<ConditionNode> args = getChildren();
    EvaluatorValue compare = simple ? evaluateChild(args.get(0), set, raw) : null;
    int i = 1;
    for (; i + 1 < args.size(); i += 2) {
      EvaluatorValue when = evaluateChild(args.get(i), set, raw);
      boolean match = simple ? !compare.isNull() && !when.isNull() && compare.compareTo(when, getEvaluatorContext()) == 0
          : TriState.of(when) == TriState.TRUE;
      if (match) return convert(evaluateChild(args.get(i + 1), set, raw), meta);
    }
    return i < args.size() ? convert(evaluateChild(args.get(i), set, raw), meta) : ConstantValues.NULL_VALUE;
  }

  private EvaluatorValue convert(EvaluatorValue value, MetaInfo meta) throws Exception {
    if (value == null || value.isNull()) return ConstantValues.NULL_VALUE;
    return new PlainEvaluatorValue(getContext().getConverter().getValueAsObject(value.getValue(), meta.getDataType(), meta.getScale(), null), meta.getDataType());
  }

  /** CASE as the registry names it, so the resolvers know it; CaseColumn evaluates it over its argument nodes. */
  static class Function extends BaseFunction {
    Function() {
      super("CASE", -99, 1, 255);
    }

    @Override
    public Object evaluate(FunctionEvaluationContext context, Object[] args) {
      return null;
    }
  }
}
