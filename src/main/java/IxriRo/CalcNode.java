package IxriRo;

/**
 * A node of a calculator expression (CalcExpression): evaluates to a Number or a String over the
 * expression's variables. Flag 1: quoted strings are allowed (string operations); flag 2: a
 * constant or variable keeps its text instead of being read as a number.
 */
abstract class CalcNode {
  static final int TYPE_NUMBER = 1;
  static final int TYPE_STRING = 2;
  static final int TYPE_BOOLEAN = 3;

  int flags;
  private final int type;
  /** Set by the parser on comparisons, logical operators and '!': the result prints as true/false. */
  boolean logical;

  protected CalcNode(int type) {
    this.type = type;
  }

  protected abstract Object evaluate(String[] columnValues) throws ParseException;

  public int getResultType() {
    return type;
  }

  protected boolean supportsStrings() {
    return (flags & 1) != 0;
  }

  protected static boolean isNumeric(Object value) {
    return value instanceof Number;
  }

  protected static double toDouble(Object value) {
    return ((Number) value).doubleValue();
  }

  /** A number, an @n variable (1-based) or, with quoted strings allowed, a text. */
  static class Value extends CalcNode {
    private final String text;

    Value(String text, int type, int flags) {
      super(type);
      this.text = text;
      this.flags = flags;
    }

    @Override
    protected Object evaluate(String[] vars) throws ParseException {
      String s = text;
      if (getResultType() != TYPE_STRING && s.startsWith("@")) {
        int i;
        try {
          i = Integer.parseInt(s.substring(1));
        } catch (NumberFormatException e) {
          throw new ParseException(0, "Unknown variable " + s + ".");
        }
        if (vars == null || i < 1 || i > vars.length) throw new ParseException(0, "Unknown variable " + s + ".");
        s = vars[i - 1] == null ? "" : vars[i - 1];
      }
      if ((flags & 2) == 0) {
        try {
          return Double.valueOf(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
          // not a number
        }
      }
      if (!supportsStrings() && (flags & 2) == 0) throw new ParseException(0, "The value " + s + " is not a numeric.");
      return s;
    }
  }

  /** Unary '-', '+', '!' and '~'. */
  static class Unary extends CalcNode {
    private final char op;
    private final CalcNode operand;

    Unary(char op, CalcNode operand) {
      super(op == '!' ? TYPE_BOOLEAN : TYPE_NUMBER);
      this.op = op;
      this.operand = operand;
      this.flags = operand.flags;
    }

    @Override
    protected Object evaluate(String[] vars) throws ParseException {
      Object v = operand.evaluate(vars);
      if (!isNumeric(v)) {
        if (op != '!') return "#Error!";
        return StringUtils.toBoolean(v.toString(), false) ? 0 : 1;
      }
      double d = toDouble(v);
      switch (op) {
        case '-': return v instanceof Integer ? (Object) Integer.valueOf(-(Integer) v) : (Object) Double.valueOf(-d);
        case '!': return d != 0 ? 0 : 1;
        case '~': return Integer.valueOf(~(int) d);
        default: return v;
      }
    }
  }
}
