package IxriRo;

import cdata.sql.MetaInfo;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueExpression;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A constant or parameter in the SELECT evaluator. It reads no table, so it stands under
 * TableColumnReference.DEFAULT_ALIAS; its value is the literal's or the bound parameter's.
 */
public class ValueColumnReference extends TableColumnReference {
  private final SqlValueExpression value;
  private final String alias;

  public ValueColumnReference(SqlValueExpression value, ConditionHolder parent, String alias) {
    this(value, parent, alias, value == null ? null : value.toString());
  }

  public ValueColumnReference(SqlValueExpression value, ConditionHolder parent, String alias, String name) {
    super(value, name, parent, defaultTable());
    this.value = value;
    this.alias = alias;
  }

  @Override
  public void initialize(EvaluatorContext options) throws Exception {
    bindNoop(options);
  }

  /** Binds the constant: its value is taken from the literal or the bound parameter. */
  public void bindNoop(EvaluatorContext options) throws Exception {
    super.bind(options);
    setConstantValue(toValue(value));
  }

  static EvaluatorValue toValue(SqlValueExpression expression) {
    SqlValue v = expression == null ? null : expression.getValue();
    if (v == null || v.isNull()) return ConstantValues.NULL_VALUE;
    Object o = v.getValueAsObject();
    if (o instanceof BigDecimal && ((BigDecimal) o).scale() <= 0) {
      BigDecimal d = (BigDecimal) o;
      try {
        return new PlainEvaluatorValue(d.intValueExact(), Types.INTEGER);
      } catch (ArithmeticException notInt) {
        try {
          return new PlainEvaluatorValue(d.longValueExact(), Types.BIGINT);
        } catch (ArithmeticException notLong) {
          return new PlainEvaluatorValue(d, Types.DECIMAL);
        }
      }
    }
    return new PlainEvaluatorValue(o, o instanceof BigDecimal ? Types.DECIMAL : v.getDataType());
  }

  @Override
  public EvaluatorValue evaluate(EvaluatorRow row) throws Exception {
    EvaluatorValue constant = getConstantValue();
    return constant != null ? constant : toValue(value);
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean isVisible() {
    return true;
  }

  @Override
  public boolean requiresData() {
    return false;
  }

  @Override
  public boolean isExpression() {
    return true;
  }

  @Override
  public String getAlias() {
    return alias != null ? alias : getColumnName();
  }

  @Override
  public MetaInfo getMetaInfo(int index, int flags) throws Exception {
    EvaluatorValue v = evaluate((EvaluatorRow) null);
    String name = getAlias() == null ? "" : getAlias();
    int type = v.isNull() ? Types.VARCHAR : v.getSqlType();
    int size = v.isNull() ? 0 : String.valueOf(v.getValue()).length();
    return new MetaInfo(index, "", "", null, null, name, name, type, 0, size, size, 0, false, false, false, true, true, false, false, null, null, null);
  }

  @Override
  protected TableColumnReference copyNode() throws Exception {
    return new ValueColumnReference(value, getParent(), alias, getColumnName());
  }
}
