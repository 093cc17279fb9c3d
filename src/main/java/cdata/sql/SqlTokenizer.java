package cdata.sql;

import java.sql.SQLSyntaxErrorException;

/**
 * Reads SQL text one token at a time. Positions are character offsets into the text, so
 * currentPosition and Backtrack can rewind, and getInputText().substring(a, b) gives the text
 * between two positions. Comments are skipped, except directive comments (/*! ... *&#47;), which
 * come back as Comment tokens.
 */
public class SqlTokenizer {
    private final String text;
    private int pos;
    private SqlToken last = SqlToken.None;
    private final java.util.TreeMap<Integer, SqlValueExpression> parameters = new java.util.TreeMap<Integer, SqlValueExpression>();

    public SqlTokenizer(String text) {
        this.text = text == null ? "" : text;
    }

    public String getInputText() {
        return text;
    }

    public int currentPosition() {
        return pos;
    }

    public void Backtrack(int position) {
        this.pos = position;
    }

    /** Records a parameter read at a position; reading the same place again replaces it. */
    public void addParameter(int position, SqlValueExpression parameter) {
        parameters.put(position, parameter);
    }

    /** Every parameter read so far, in the order they stand in the text. */
    public SqlCollection<SqlValueExpression> getParameters() {
        return new SqlCollection<SqlValueExpression>(parameters.values());
    }

    public SqlToken LastToken() {
        return last;
    }

    public boolean EOF() {
        return skipBlanks(pos) >= text.length();
    }

    public SqlToken NextToken() throws Exception {
        int[] end = new int[1];
        SqlToken t = read(pos, end);
        pos = end[0];
        last = t;
        return t;
    }

    public SqlToken LookaheadToken() throws Exception {
        return read(pos, new int[1]);
    }

    /** Consumes the next token, which must match text (case-insensitive), else throws. */
    public SqlToken EnsureNextToken(String expected) throws Exception {
        int start = skipBlanks(pos);
        SqlToken t = NextToken();
        if (!t.equals(expected)) {
            pos = start;
            throw MalformedSql("Expected '" + expected + "' but found '" + (t.IsEmpty() ? "end of statement" : t.Value) + "'.");
        }
        return t;
    }

    public SqlToken EnsureNextIdentifier(String expected) throws Exception {
        return EnsureNextToken(expected);
    }

    /** The parser's own error: the message names the character position and the text there. */
    public Exception MalformedSql(String message) {
        int at = Math.min(skipBlanks(pos), text.length());
        String near = text.substring(at, Math.min(text.length(), at + 20));
        return new SQLSyntaxErrorException("Malformed SQL Statement: " + message + " At position " + at
                + (near.isEmpty() ? " (end of statement)." : " near '" + near + "'.") + "\r\nStatement:" + text, "42000");
    }

    /** Formats a value as a SQL literal. */
    public static String Quote(SqlValue value) {
        return Quote(value, null);
    }

    public static String Quote(SqlValue value, RebuildOptions options) {
        if (value == null || value.isNull()) return "NULL";
        switch (value.getValueType()) {
            case NUMBER:
                return value.getValueAsString("0");
            case BOOLEAN:
                return value.getValueAsBool(false) ? "TRUE" : "FALSE";
            case UNKNOWN:
                return value.getValueAsString("");
            default:
                return "'" + value.getValueAsString("").replace("'", "''") + "'";
        }
    }

    private int skipBlanks(int p) {
        int n = text.length();
        while (p < n) {
            char c = text.charAt(p);
            if (Character.isWhitespace(c)) {
                p++;
            } else if (c == '-' && p + 1 < n && text.charAt(p + 1) == '-') {
                while (p < n && text.charAt(p) != '\n') p++;
            } else if (c == '/' && p + 1 < n && text.charAt(p + 1) == '*' && !(p + 2 < n && text.charAt(p + 2) == '!')) {
                int e = text.indexOf("*/", p + 2);
                p = e < 0 ? n : e + 2;
            } else {
                break;
            }
        }
        return p;
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private SqlToken read(int from, int[] end) throws Exception {
        int p = skipBlanks(from);
        int n = text.length();
        if (p >= n) {
            end[0] = p;
            return SqlToken.None;
        }
        char c = text.charAt(p);
        int start = p;
        if (c == '/' && p + 2 < n && text.charAt(p + 1) == '*') {
            int e = text.indexOf("*/", p + 2);
            if (e < 0) throw malformedAt(p, "Unterminated comment.");
            end[0] = e + 2;
            return new SqlToken(text.substring(p + 2, e), TokenKind.Comment, false, start);
        }
        if (c == '\'' || ((c == 'N' || c == 'n') && p + 1 < n && text.charAt(p + 1) == '\'')) {
            if (c != '\'') p++;
            StringBuilder sb = new StringBuilder();
            end[0] = readQuoted(p + 1, '\'', sb, start, "Unterminated string literal.");
            return new SqlToken(sb.toString(), TokenKind.Str, false, start);
        }
        if (c == '[' || c == '"' || c == '`') {
            StringBuilder sb = new StringBuilder();
            end[0] = readQuoted(p + 1, c == '[' ? ']' : c, sb, start, "Unterminated quoted identifier.");
            return new SqlToken(sb.toString(), TokenKind.Identifier, true, start);
        }
        if (Character.isDigit(c) || (c == '.' && p + 1 < n && Character.isDigit(text.charAt(p + 1)))) {
            while (p < n && Character.isDigit(text.charAt(p))) p++;
            if (p < n && text.charAt(p) == '.') {
                p++;
                while (p < n && Character.isDigit(text.charAt(p))) p++;
            }
            if (p + 1 < n && (text.charAt(p) == 'e' || text.charAt(p) == 'E')
                    && (Character.isDigit(text.charAt(p + 1)) || ((text.charAt(p + 1) == '+' || text.charAt(p + 1) == '-') && p + 2 < n && Character.isDigit(text.charAt(p + 2))))) {
                p += 2;
                while (p < n && Character.isDigit(text.charAt(p))) p++;
            }
            end[0] = p;
            return new SqlToken(text.substring(start, p), TokenKind.Number, false, start);
        }
        if (c == '?') {
            end[0] = p + 1;
            return new SqlToken("?", TokenKind.Parameter, false, start);
        }
        if (c == '@' || (c == ':' && p + 1 < n && Character.isLetter(text.charAt(p + 1)))) {
            p++;
            if (c == '@' && p < n && text.charAt(p) == '@') p++;
            while (p < n && isWordChar(text.charAt(p))) p++;
            end[0] = p;
            return new SqlToken(text.substring(start, p), TokenKind.Parameter, false, start);
        }
        if (isWordChar(c)) {
            while (p < n && (isWordChar(text.charAt(p)) || text.charAt(p) == '@' && text.startsWith("_@@@", start))) p++;
            end[0] = p;
            String w = text.substring(start, p);
            TokenKind k = TokenKind.Identifier;
            if (w.equalsIgnoreCase("TRUE") || w.equalsIgnoreCase("FALSE")) k = TokenKind.Bool;
            else if (w.equalsIgnoreCase("NULL")) k = TokenKind.Null;
            return new SqlToken(w, k, false, start);
        }
        if (c == '(') {
            end[0] = p + 1;
            return new SqlToken("(", TokenKind.Open, false, start);
        }
        if (c == ')') {
            end[0] = p + 1;
            return new SqlToken(")", TokenKind.Close, false, start);
        }
        String two = p + 1 < n ? text.substring(p, p + 2) : "";
        if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||") || two.equals("::")) {
            end[0] = p + 2;
            return new SqlToken(two, TokenKind.Operator, false, start);
        }
        end[0] = p + 1;
        return new SqlToken(String.valueOf(c), TokenKind.Operator, false, start);
    }

    /**
     * Reads into sb from p (just past the opening quote) up to the closing quote, where a doubled
     * closing quote stands for one; returns the position after the closing quote.
     */
    private int readQuoted(int p, char close, StringBuilder sb, int start, String unterminated) throws Exception {
        int n = text.length();
        while (true) {
            if (p >= n) throw malformedAt(start, unterminated);
            char d = text.charAt(p++);
            if (d != close) {
                sb.append(d);
            } else if (p < n && text.charAt(p) == close) {
                sb.append(close);
                p++;
            } else {
                return p;
            }
        }
    }

    private Exception malformedAt(int p, String message) {
        int save = pos;
        pos = p;
        Exception e = MalformedSql(message);
        pos = save;
        return e;
    }
}
