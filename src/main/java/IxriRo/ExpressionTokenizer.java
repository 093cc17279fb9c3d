/*
 * Splits an expression string into tokens one call at a time. nextToken scans from the shared
 * position, skips spaces, and returns one of three things: a run of digits and letters, an
 * operator of one or two characters, or, when flag bit 1 is set, the contents of a quoted string.
 * The kind of the last token is kept in tokenType for getTokenType, and reset rewinds the position
 * for another pass. For example "a>=.5" yields "a", ">=" and "0.5".
 */
package IxriRo;

/**
 * This class implements a string tokenizer for expressions.
 */
class ExpressionTokenizer {

	/**
	 * Unknown token type.
	 */
	public static final int NO_TYPE = -1;

	/**
	 * Operator type.
	 */
	public static final int OPERATOR = 1;

	/**
	 * Identifier or number type.
	 */
	public static final int IDENTIFIER = 2;

	/**
	 * Quoted string type.
	 */
	public static final int NUMBER = 3;

	//tokenizer states.
	private static final int STATE_NORMAL = 0;
	private static final int STATE_SINGLE_QUOTE = 1;
	private static final int STATE_DOUBLE_QUOTE = 2;
	private static final int STATE_ESCAPE_SINGLE = 3;
	private static final int STATE_ESCAPE_DOUBLE = 4;

	private String input;
	private int position;
	private int tokenType;
	/**
	 * Bit 1 turns on quoted-string handling; with it clear, quote characters are read as
	 * single-character operators.
	 */
	private int flags = 0;

	public ExpressionTokenizer(String expr) {
		this(expr, 0);
	}

	public ExpressionTokenizer(String expr, int flags) {
		input = StringUtil.normalize(expr);
		position = 0;
		tokenType = NO_TYPE;
		this.flags = flags;
	}

	public boolean hasMoreTokens() {
		return !(StringUtil.isNullOrEmpty(input) || position >= input.length());
	}

	public String nextToken() throws ParseException {
		if (!hasMoreTokens()) {
			return null;
		}

		tokenType = NO_TYPE;

		StringBuffer sb = new StringBuffer();
		int state = STATE_NORMAL;
		while (position < input.length()) {
			char ch = input.charAt(position);

			// flag 1: handle quoted strings
			if ((flags & 1) != 0) {
				if (state != STATE_NORMAL) {
					// A backslash inside quotes switches to the matching escape state, so the next
					// character, even a quote or another backslash, is appended literally instead
					// of closing the string.
					if (ch == '\\' && state != STATE_ESCAPE_SINGLE && state != STATE_ESCAPE_DOUBLE) {
						state = (state == STATE_SINGLE_QUOTE ? STATE_ESCAPE_SINGLE : STATE_ESCAPE_DOUBLE);
						position++;
						continue;
					}
					if ((state == STATE_SINGLE_QUOTE && ch == '\'') || (state == STATE_DOUBLE_QUOTE && ch == '\"')) {
						position++;
						if (tokenType == NO_TYPE) {
							tokenType = NUMBER;
						}
						// The closing quote is consumed but not returned; an unterminated quote
						// instead runs to the end of input and returns the collected text with the
						// type still NO_TYPE.
						return sb.toString();
					}
					if (state == STATE_ESCAPE_SINGLE) {
						state = STATE_SINGLE_QUOTE;
					}
					if (state == STATE_ESCAPE_DOUBLE) {
						state = STATE_DOUBLE_QUOTE;
					}
					sb.append(ch);
					position++;
					continue;
				} else if (ch == '\'') {
					state = STATE_SINGLE_QUOTE;
				} else if (ch == '\"') {
					state = STATE_DOUBLE_QUOTE;
				}
				if (state != STATE_NORMAL) {
					position++;
					continue;
				}
			}
			// Space characters are skipped without ending the token, so "1 2" comes back as "12".
			if (Character.isSpaceChar(ch)) {
				position++;
				continue;
			}
			if (Character.isDigit(ch) || ch == '.' || ch == '@') {
				if (tokenType == NO_TYPE) {
					tokenType = IDENTIFIER;
				}
				if (tokenType == IDENTIFIER) {
					//insert a leading zero when it is missing, e.g. .3 -> 0.3
					if (ch == '.' && sb.length() == 0) {
						sb.append('0');
					}
					sb.append(ch);
				} else if (tokenType == OPERATOR) {
					return sb.toString();
				}
			} else if (Character.isLetter(ch)) {
				if (tokenType == NO_TYPE) {
					tokenType = IDENTIFIER;
				}
				if (sb.length() > 0) {
					sb.append(ch);
				} else {
					//"true" -> 1, "false" -> 0
					if (matchKeyword("true")) {
						return "1";
					} else if (matchKeyword("false")) {
						return "0";
					}
					sb.append(ch);
				}
			} else {
				// Any other character is an operator; if an identifier is already being built it
				// ends here without consuming the character, so the operator starts the next
				// token.
				if (tokenType == NO_TYPE) {
					tokenType = OPERATOR;
				}
				if (tokenType == OPERATOR) {
					sb.append(ch);
					switch (ch) {
						case '!':
							//match '!='
							matchNext(sb, '=');
							break;
						case '=':
							//match '=', "=~" or "=#"
							if (!matchNext(sb, '=') && !matchNext(sb, '~') && !matchNext(sb, '#')) {
								// A lone '=' is rejected; position still indexes the '=', so the
								// reported value is its 1-based column.
								throw new ParseException(position + 1, "Unknown operator.");
							}
							break;
						case '>':
							//match ">="
							matchNext(sb, '=');
							break;
						case '<':
							//match '<='
							matchNext(sb, '=');
							break;
						case '*':
							//match '**'
							matchNext(sb, '*');
							break;
						case '&':
							//match '&&'
							matchNext(sb, '&');
							break;
						case '|':
							//match '||'
							matchNext(sb, '|');
							break;
						default:
							break;
					}
					// matchNext has already advanced onto a second operator character, so this
					// step moves past the last character of the token.
					position++;
					return sb.toString();
				}
				if (tokenType == IDENTIFIER) {
					return sb.toString();
				}
			}
			position++;
		}
		return sb.toString();
	}

	public void reset() {
		position = 0;
	}

	public int getPosition() {
		return position;
	}

	public int getTokenType() {
		return tokenType;
	}

	private boolean matchKeyword(String s) {
		int len = s.length();
		if (input.length() >= position + len && input.substring(position, position + len).toLowerCase().equals(s.toLowerCase())) {
			position += len;
			return true;
		}
		return false;
	}

	private boolean matchNext(StringBuffer buffer, char c) {
		if (position + 1 < input.length() && input.charAt(position + 1) == c) {
			buffer.append(c);
			position++;
			return true;
		}
		return false;
	}

	public static void printTokens(String eval) {
		ExpressionTokenizer t = new ExpressionTokenizer(eval);
		String token;
		try {
			// Stops at the first empty token, which is also what nextToken returns when only
			// trailing spaces remain.
			while (!StringUtil.isNullOrEmpty(token = t.nextToken())) {
				System.out.println(token);
			}
		} catch (ParseException e) {
			System.out.println(StringUtil.describe(e));
		}
	}
}
