package IxriRo;

import cdata.sql.FormulaEvaluationContext;
import cdata.sql.IResultSet;
import cdata.sql.ResultDataType;
import cdata.sql.SqlFormulaColumn;

import java.util.List;
import java.util.Vector;

/**
 * JSON_EXTRACT, JSON_COUNT, JSON_SUM, JSON_MIN (json, jsonpath) over the values the path selects
 * (JsonPathSelector); JSON_MAX goes to its SQL function. A NULL document gives NULL.
 */
public class JsonFormula extends FunctionFormulaColumn {
  private final String function;

  public JsonFormula(SqlFormulaColumn column, String function, List<Expression> params) {
    super(column, function, params);
    this.function = function.toUpperCase();
  }

  @Override
  public Object evaluate(FormulaEvaluationContext context, IResultSet rs) throws Exception {
    if (function.equals("JSON_MAX")) return super.evaluate(context, rs);
    String[] args = new String[getArgCount()];
    for (int i = 0; i < args.length; i++) {
      args[i] = context.getConverter().getValueAsString(getArg(i).evaluate(context, rs), null);
    }
    if (args.length < 1) throw FunctionErrors.create(function, "You must set at least one parameter.");
    if (args[0] == null) return null;
    Vector values = JsonPathSelector.selectValues(args);
    if (function.equals("JSON_EXTRACT")) {
      return values.isEmpty() ? null : values.size() == 1 ? values.get(0) : values.toString();
    }
    int count = 0;
    Double result = null;
    for (Object v : values) {
      if (v == null) continue;
      count++;
      if (function.equals("JSON_COUNT")) continue;
      double d = Double.parseDouble(v.toString());
      if (result == null) result = d;
      else if (function.equals("JSON_SUM")) result += d;
      else if (function.equals("JSON_MIN")) result = Math.min(result, d);
    }
    return function.equals("JSON_COUNT") ? (Object) count : result;
  }

  @Override
  public ResultDataType getResultDataType(FormulaEvaluationContext context) throws Exception {
    if (function.equals("JSON_COUNT")) return new ResultDataType(4, 10, 10, 0);
    if (function.equals("JSON_EXTRACT")) return new ResultDataType(12, 2000, 2000, 0);
    return new ResultDataType(8, 15, 15, 0);
  }
}
