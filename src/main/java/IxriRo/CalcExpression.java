package IxriRo;

import java.util.ArrayList;
import java.util.List;

/**
 * The calculator of the expr formatter and the EXPR function: parses an expression of numbers,
 * @n variables (the n-th value passed to evaluate) and, with flag 1, quoted strings, with the
 * operators (lowest precedence first) || && | ^ & (== != =~ =#) (< <= >= >) (+ -) (* / % \) ** and
 * the unary - + ! ~, over ExpressionTokenizer. Comparisons and logical results print as true/false.
 */
public class CalcExpression {
  private static final String[][] LEVELS = {{"||"}, {"&&"}, {"|"}, {"^"}, {"&"}, {"==", "!=", "=~", "=#"},
      {"<", "<=", ">=", ">"}, {"+", "-"}, {"*", "/", "%", "\\"}, {"**"}};
  private static final int[][] CODES = {{111}, {101}, {91}, {81}, {71}, {61, 62, 63, 64}, {51, 52, 53, 54}, {41, 42},
      {31, 32, 33, 34}, {21}};

  private final CalcNode root;

  private CalcExpression(CalcNode root) {
    this.root = root;
  }

  public static CalcExpression parse(String text) throws ParseException {
    return parse(text, 0);
  }

  public static CalcExpression parse(String text, int flags) throws ParseException {
    return new Parser(text, flags).parseAll();
  }

  public String evaluate(String[] vars) throws ParseException {
    Object r = root.evaluate(vars);
    if (r instanceof Number) {
      double d = ((Number) r).doubleValue();
      if (root.logical) return d != 0 ? "true" : "false";
      if (r instanceof Integer) return r.toString();
      if (d == Math.rint(d) && Math.abs(d) < 1e15) return Long.toString((long) d);
      return Double.toString(d);
    }
    return String.valueOf(r);
  }

  private static class Parser {
    private final List<String> tokens = new ArrayList<String>();
    private final List<Integer> types = new ArrayList<Integer>();
    private final List<Integer> positions = new ArrayList<Integer>();
    private final int flags;
    private int pos;

    Parser(String text, int flags) throws ParseException {
      this.flags = flags;
      ExpressionTokenizer t = new ExpressionTokenizer(text, flags);
      while (t.hasMoreTokens()) {
        String token = t.nextToken();
        if (token == null || (token.length() == 0 && t.getTokenType() != ExpressionTokenizer.NUMBER)) continue;
        tokens.add(token);
        types.add(t.getTokenType());
        positions.add(t.getPosition());
      }
    }

    CalcExpression parseAll() throws ParseException {
      if (tokens.isEmpty()) throw new ParseException(0, "Empty expression.");
      CalcNode n = parseLevel(0);
      if (pos < tokens.size()) throw error("Unexpected token " + tokens.get(pos) + ".");
      return new CalcExpression(n);
    }

    private ParseException error(String message) {
      return new ParseException(pos < positions.size() ? positions.get(pos) : (positions.isEmpty() ? 0 : positions.get(positions.size() - 1) + 1), message);
    }

    private boolean isOperator(String op) {
      return pos < tokens.size() && types.get(pos) == ExpressionTokenizer.OPERATOR && tokens.get(pos).equals(op);
    }

    private CalcNode parseLevel(int level) throws ParseException {
      if (level == LEVELS.length) return parseUnary();
      CalcNode first = parseLevel(level + 1);
      while (true) {
        int code = 0;
        for (int i = 0; i < LEVELS[level].length; i++) {
          if (isOperator(LEVELS[level][i])) code = CODES[level][i];
        }
        if (code == 0) return first;
        pos++;
        // ** binds from the right; the other operators from the left
        CalcNode second = code == 21 ? parseLevel(level) : parseLevel(level + 1);
        // BinaryOpNode computes (its right operand) op (its left operand)
        CalcNode node = new BinaryOpNode(code, second, first, CalcNode.TYPE_NUMBER);
        node.flags = flags;
        node.logical = (code > 50 && code < 70) || code > 100;
        first = node;
        if (code == 21) return first;
      }
    }

    private CalcNode parseUnary() throws ParseException {
      if (pos >= tokens.size()) throw error("Unexpected end of expression.");
      String token = tokens.get(pos);
      int type = types.get(pos);
      if (type == ExpressionTokenizer.OPERATOR) {
        if (token.equals("-") || token.equals("+") || token.equals("!") || token.equals("~")) {
          pos++;
          CalcNode operand = parseUnary();
          CalcNode node = new CalcNode.Unary(token.charAt(0), operand);
          node.logical = token.equals("!");
          return node;
        }
        if (token.equals("(")) {
          pos++;
          CalcNode inner = parseLevel(0);
          if (!isOperator(")")) throw error("Missing ).");
          pos++;
          return inner;
        }
        throw error("Unexpected operator " + token + ".");
      }
      pos++;
      return new CalcNode.Value(token, type == ExpressionTokenizer.NUMBER ? CalcNode.TYPE_STRING : CalcNode.TYPE_NUMBER, flags);
    }
  }
}
