/*
 * Tests one field value against an operand, the way a WHERE clause filter does. The criterion
 * holds a field index, an operator that defaults to "=" and an operand. matches turns a LIKE
 * pattern into an anchored regular expression, and handles every other operator through
 * CsvOps.compareValues. An operator it does not know raises a driver error.
 */
package IxriRo;

import cdata.sql.ErrorRecord;

import java.util.Hashtable;
import java.util.regex.Pattern;

public class ComparisonCriterion {
  public static final String OP_EQUAL = "=";
  public static final String OP_NOT_EQUAL = "<>";
  public static final String OP_GREATER = ">";
  public static final String OP_LESS = "<";
  public static final String OP_GREATER_EQUAL = ">=";
  public static final String OP_LESS_EQUAL = "<=";
  public static final String OP_LIKE = "LIKE";
  public static final String WILDCARD_ANY = "%";
  public static final String WILDCARD_SINGLE = "\\u003F";
  private static final String PATTERN_START = "^";
  private static final String PATTERN_END = "$";
  private static final String ANY_SEQUENCE_REGEX = ".*";
  /**
   * A single-character wildcard becomes an optional character, so it matches one character or
   * none; the \n alternative lets it match a line break.
   */
  private static final String ANY_CHAR_REGEX = "(.|\n)?";
  private int fieldIndex;
  private String operator = OP_EQUAL;
  private String operand = "";

  public int getFieldIndex() {
    return this.fieldIndex;
  }

  public String getOperator() {
    return this.operator;
  }

  public String getOperand() {
    return this.operand;
  }

  public void setFieldIndex(final int fieldIndex) {
    this.fieldIndex = fieldIndex;
  }

  public void setOperator(final String operator) {
    this.operator = operator;
  }

  public void setOperand(final String operand) {
    this.operand = operand;
  }

  ComparisonCriterion() {
  }

  public ComparisonCriterion(final int fieldIndex, final String operand) {
    this.fieldIndex = fieldIndex;
    this.operand = operand;
  }

  public ComparisonCriterion(final int fieldIndex, final String operator, final String operand) {
    this.fieldIndex = fieldIndex;
    this.operator = operator;
    this.operand = operand;
  }

  /**
   * Wraps every character except % and ? in Pattern.quote, so regex metacharacters in the operand
   * match literally while the two wildcards stay bare for the replacements in matches; for example
   * "a.%" becomes "\Qa\E\Q.\E%".
   */
  private static String quoteLiterals(final String operand) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < operand.length(); i++) {
      char c = operand.charAt(i);
      if (c == '%' || c == '?') {
        sb.append(c);
      } else {
        sb.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return sb.toString();
  }

  public boolean matches(String value, final Hashtable context) throws CodedException {
    if (OP_LIKE.equals(this.operator)) {
      // A null value is matched as the empty string, so LIKE '%' is true for it.
      if (value == null) {
        value = "";
      }
      // Each % becomes .*, and the pattern is anchored at both ends so the whole value must match,
      // not just part of it.
      String regex = CsvOps.regexReplace(quoteLiterals(this.operand), "%", ANY_SEQUENCE_REGEX);
      regex = CsvOps.regexReplace(regex, WILDCARD_SINGLE, ANY_CHAR_REGEX);
      return Pattern.compile(PATTERN_START + regex + PATTERN_END, Pattern.DOTALL).matcher(value).matches();
    }
    // The operand is passed first, so a negative diff means the operand sorts below the value;
    // with operand 5 and value 7, diff is negative and > holds.
    int diff = CsvOps.compareValues(this.operand, value, context);
    if (OP_EQUAL.equals(this.operator)) {
      return diff == 0;
    }
    if (OP_NOT_EQUAL.equals(this.operator)) {
      return diff != 0;
    }
    if (OP_GREATER.equals(this.operator)) {
      return diff < 0;
    }
    if (OP_LESS.equals(this.operator)) {
      return diff > 0;
    }
    if (OP_GREATER_EQUAL.equals(this.operator)) {
      return diff <= 0;
    }
    if (OP_LESS_EQUAL.equals(this.operator)) {
      return diff >= 0;
    }
    throw DriverErrors.toDriverException(new ErrorRecord("Invalid operator " + this.operator));
  }
}
