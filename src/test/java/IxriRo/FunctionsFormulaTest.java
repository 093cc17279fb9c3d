package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cdata.sql.ComparisonType;
import cdata.sql.IDataConnection;
import cdata.sql.IResultSet;
import cdata.sql.SqlFormulaColumn;
import cdata.sql.SqlGeneralColumn;
import cdata.sql.SqlOperationType;
import cdata.sql.SqlParser;
import cdata.sql.SqlStatement;
import cdata.sql.SqlValue;
import cdata.sql.SqlValueType;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * The formula tree evaluated per row over a parsed VALUES table, in the MetadataResolver context
 * with the connection's FunctionRegistry. The nodes are built as ExpressionConverter builds them
 * (it waits for the connection part to compile).
 */
class FunctionsFormulaTest {
  private final SqlStatement statement;
  private final IResultSet rows;
  private final MetadataResolver context;

  FunctionsFormulaTest() throws Exception {
    statement = new SqlParser("SELECT ISNULL(z, 5), POWER(x, 2), NEGATE(x), ABS(x) FROM (VALUES (3, 'b', 7), (1, 'a', NULL), (NULL, 'c', 1)) AS t(x, y, z)").getStatement();
    rows = TableValuesResultSet.fromTableValues(statement.getTable().getTableValueFunction());
    FunctionRegistry registry = new FunctionRegistry(null);
    registry.initialize();
    IDataConnection connection = (IDataConnection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IDataConnection.class},
        (proxy, method, args) -> method.getName().equals("getFunctionResolver") ? registry : method.getName().equals("getBooleanOption") ? args[1] : null);
    context = new MetadataResolver(connection, statement, rows.getMetadata());
  }

  private SqlFormulaColumn formula(int i) {
    return (SqlFormulaColumn) statement.getColumns().get(i);
  }

  private static Expression col(String name) {
    return new BaseFormula(new SqlGeneralColumn(name));
  }

  private static Expression num(String n) {
    return new ConstantFormula(new SqlValue(SqlValueType.NUMBER, n));
  }

  private static Expression str(String s) {
    return new ConstantFormula(s == null ? SqlValue.getNullValueInstance() : new SqlValue(SqlValueType.STRING, s));
  }

  /** The expression's value on each row. */
  private List<Object> eval(Expression e) throws Exception {
    List<Object> out = new ArrayList<Object>();
    IResultSet rs = TableValuesResultSet.fromTableValues(statement.getTable().getTableValueFunction());
    while (rs.next()) out.add(e.evaluate(context, rs));
    return out;
  }

  @Test
  void arithmetic() throws Exception {
    Expression e = new ArithmeticExpression(new ArithmeticExpression(col("x"), SqlOperationType.MULTIPLY, num("2")), SqlOperationType.PLUS, num("1"));
    assertEquals(Arrays.asList(new BigDecimal("7"), new BigDecimal("3"), null), eval(e));
    assertEquals(new BigDecimal("0.3333333333333333333333333333333333"),
        new ArithmeticExpression(num("1"), SqlOperationType.DIVIDE, num("3")).evaluate(context, null));
    assertEquals("a1", new ArithmeticExpression(str("a"), SqlOperationType.CONCAT, num("1")).evaluate(context, null));
    Expression minusX = new NegateFormula(formula(2), Arrays.asList(col("x")));
    assertEquals(Arrays.asList(new BigDecimal("-3"), new BigDecimal("-1"), null), eval(minusX));
    assertEquals(Arrays.asList(new BigDecimal("9"), new BigDecimal("1"), null), eval(new PowerFunction(formula(1), Arrays.asList(col("x"), num("2")))));
    assertEquals(Arrays.asList(new BigDecimal("3"), new BigDecimal("1"), null), eval(new AbsFormula(formula(3), Arrays.asList(minusX))));
  }

  @Test
  void comparisonAndCase() throws Exception {
    Expression bigger = new ComparisonExpression(col("x"), ComparisonType.BIGGER, num("1"));
    assertEquals(Arrays.asList(true, false, null), eval(bigger));
    Expression c = new CaseFormula(null, null, Arrays.asList(new WhenClause(bigger, str("big"))), new WhenClause(ConstantFormula.TRUE, str("small")));
    assertEquals(Arrays.asList("big", "small", "small"), eval(c));
    Expression simple = new CaseFormula(null, col("y"), Arrays.asList(new WhenClause(str("B"), num("2"))), null);
    assertEquals(Arrays.asList(new BigDecimal("2"), null, null), eval(simple));
    Expression or = new ConditionFormula(bigger, cdata.sql.SqlLogicalOperator.Or, new ComparisonExpression(col("z"), ComparisonType.EQUAL, num("1")));
    assertEquals(Arrays.asList(true, null, true), eval(or));
  }

  @Test
  void isNullInAndDistinct() throws Exception {
    SqlFormulaColumn isnull = formula(0);
    assertEquals(Arrays.asList(new BigDecimal("7"), new BigDecimal("5"), new BigDecimal("1")), eval(new IsNullFormula(isnull, Arrays.asList(col("z"), num("5")))));
    Expression in = new ComparisonExpression(Arrays.asList(col("x")), ComparisonType.IN, Arrays.asList(Arrays.asList(num("1"), num("2"))));
    assertEquals(Arrays.asList(false, true, null), eval(in));
    Expression notIn = new ComparisonExpression(Arrays.asList(col("x")), ComparisonType.NOT_IN, Arrays.asList(Arrays.asList(num("1"), str(null))));
    assertEquals(Arrays.asList(null, false, null), eval(notIn));
    Expression distinct = new ComparisonExpression(Arrays.asList(col("z")), ComparisonType.DISTINCT_FROM, Arrays.asList(Arrays.asList(str(null))));
    assertEquals(Arrays.asList(true, false, true), eval(distinct));
    assertNull(new ComparisonExpression(num("1"), ComparisonType.EQUAL, str(null)).evaluate(context, null));
  }
}
