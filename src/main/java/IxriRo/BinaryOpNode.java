package IxriRo;

import java.util.regex.Pattern;

/**
 * Applies opCode to two evaluated operands. Every operation takes the right operand as its first
 * argument. For example, code 42 computes right - left, so right 5 and left 2 give 3.
 */
class BinaryOpNode extends CalcNode {
	
    private CalcNode left;
	
    private CalcNode right;
	
    private int opCode;
    
    public BinaryOpNode(int op, CalcNode left, CalcNode right, int type) {
        super(type);
        this.left = left;
        this.right = right;
        this.opCode = op;
    }
	
    @Override
    protected Object evaluate(String[] columnValues)
            throws ParseException {
		
        // Codes 63 and 64 set bit 2 on both operands before either is evaluated. The bit stays set
        // on the operand nodes after this call returns.
        if (opCode == 63 || opCode == 64) {
            left.flags |= 2;
            right.flags |= 2;
        }
        
        Object leftValue = left.evaluate(columnValues);
        Object rightValue = right.evaluate(columnValues);
		
        // The numeric path needs both operands to be numeric. A mixed pair falls to the string
        // path, where the numeric side is formatted with StringUtils.formatNumber.
        if (isNumeric(leftValue) && isNumeric(rightValue)) {
            return applyNumericOp(toDouble(leftValue),
                    toDouble(rightValue));
        } else if (supportsStrings()) {
            
            String leftStr = (isNumeric(leftValue) ? StringUtils
                    .formatNumber(toDouble(leftValue)) : leftValue.toString());
            String rightStr = (isNumeric(rightValue) ? StringUtils
                    .formatNumber(toDouble(rightValue)) : rightValue.toString());
			
            return applyStringOp(leftStr, rightStr);
            
        } else {
            // When a node supports neither numeric nor string evaluation, it returns an error
            // marker string instead of throwing.
            return "#Error!";
        }
    }
	
    /**
     * Here rightValue is the right operand's text and comes first. So code 41 with left "a" and
     * right "b" yields "ba".
     */
    private Object applyStringOp(String leftValue, String rightValue) {
		
        switch (opCode) {
        case 63:
            return PatternMatcher.matches(rightValue,
                    leftValue) ? 1 : 0;
        case 64:
            // The left text is compiled as a regex on every call. An invalid pattern throws
            // PatternSyntaxException out of evaluate.
            return Pattern.compile(leftValue).matcher(rightValue)
                    .find() ? 1 : 0;
        case 61:
            return rightValue.equals(leftValue) ? 1
                    : 0;
        case 62:
            return rightValue.equals(leftValue) ? 0
                    : 1;
        case 41:
            return rightValue + leftValue;
        case 54:
            return (rightValue.compareTo(leftValue) > 0) ? 1
                    : 0;
        case 53:
            return (rightValue.compareTo(leftValue) >= 0) ? 1
                    : 0;
        case 51:
            return (rightValue.compareTo(leftValue) < 0) ? 1
                    : 0;
        case 52:
            return (rightValue.compareTo(leftValue) <= 0) ? 1
                    : 0;
        case 101:
            // If either side cannot be read as a boolean, the test falls back to both sides being
            // non-empty.
            try {
                return (StringUtils.toBoolean(rightValue, false)
                        && StringUtils.toBoolean(leftValue, false)) ? 1
                        : 0;
            } catch (Exception ex) {
                return !StringUtils.isEmpty(rightValue)
                        && !StringUtils.isEmpty(leftValue) ? 1
                        : 0;
            }
        case 111:
            try {
                return (StringUtils.toBoolean(rightValue, false)
                        || StringUtils.toBoolean(leftValue, false)) ? 1
                        : 0;
            } catch (Exception ex) {
                return StringUtils.isEmpty(rightValue)
                        && StringUtils.isEmpty(leftValue) ? 0
                        : 1;
            }
        default:
            return "#Error!";
        }
    }
	
    /**
     * Comparisons and logic return Integer 1 or 0. Codes 71, 91 and 81 truncate both values to int
     * first, so 5.9 & 3.2 becomes 5 & 3 = 1.
     */
    private Object applyNumericOp(double leftValue, double rightValue) {
		
        switch (opCode) {
        case 71:
            return new Integer((int) rightValue & (int) leftValue);
        case 91:
            return new Integer((int) rightValue | (int) leftValue);
        case 81:
            return new Integer((int) rightValue ^ (int) leftValue);
        case 54:
            return (rightValue > leftValue) ? 1
                    : 0;
        case 53:
            return (rightValue >= leftValue) ? 1
                    : 0;
        case 51:
            return (rightValue < leftValue) ? 1
                    : 0;
        case 52:
            return (rightValue <= leftValue) ? 1
                    : 0;
        case 61:
            return (rightValue == leftValue) ? 1
                    : 0;
        case 62:
            return (rightValue != leftValue) ? 1
                    : 0;
        case 21:
            return new Double(Math.pow(rightValue, leftValue));
        case 31:
            return new Double(rightValue * leftValue);
        case 32:
            // Division follows double rules, so a zero divisor gives Infinity or NaN rather than
            // an exception.
            return new Double(rightValue / leftValue);
        case 33:
            return new Double(rightValue % leftValue);
        case 34:
            // Truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
            return new Integer((int) (rightValue / leftValue));
        case 42:
            return new Double(rightValue - leftValue);
        case 41:
            return new Double(rightValue + leftValue);
        case 101:
            return (rightValue > 0 && leftValue > 0) ? 1
                    : 0;
        case 111:
            return (rightValue > 0 || leftValue > 0) ? 1
                    : 0;
        default:
            return "#Error!";
        }
    }
	
    @Override
    public int getResultType() {
        // Comparisons and logical operators yield 1 or 0, of the type given at construction; the
        // other operations follow the right operand.
        return logical ? super.getResultType() : right.getResultType();
    }
}
