package IxriRo;

import cdata.sql.SqlOperationType;

/**
 * Reads an arithmetic or string operator: its symbol (+ - * / % || & | ^) or its name (PLUS ...).
 */
class SqlOperationParser {
  static SqlOperationType parse(String text) throws CodedException {
    String t = text == null ? "" : text.trim();
    switch (t) {
      case "+": return SqlOperationType.PLUS;
      case "-": return SqlOperationType.MINUS;
      case "*": return SqlOperationType.MULTIPLY;
      case "/": return SqlOperationType.DIVIDE;
      case "%": return SqlOperationType.MODULUS;
      case "||": return SqlOperationType.CONCAT;
      case "&": return SqlOperationType.BITAND;
      case "|": return SqlOperationType.BITOR;
      case "^": return SqlOperationType.BITXOR;
      default:
        for (SqlOperationType op : SqlOperationType.values()) {
          if (op.name().equalsIgnoreCase(t)) return op;
        }
        throw new CodedException("EXPR", StringUtils.format("Invalid expression syntax {0}.", t));
    }
  }
}
