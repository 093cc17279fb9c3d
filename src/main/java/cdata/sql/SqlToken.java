package cdata.sql;

/**
 * One token of SQL text. Value holds the text without quotes; Quoted tells a [bracketed],
 * "double-quoted" or `back-quoted` identifier, which never matches a keyword.
 */
public final class SqlToken {
    public static final SqlToken Open = new SqlToken("(", TokenKind.Open);
    public static final SqlToken Close = new SqlToken(")", TokenKind.Close);
    public static final SqlToken Dot = new SqlToken(".", TokenKind.Operator);
    public static final SqlToken None = new SqlToken("", TokenKind.Empty);

    public final String Value;
    public final TokenKind Kind;
    public final boolean Quoted;
    public final int Position;

    public SqlToken(String value, TokenKind kind) {
        this(value, kind, false, -1);
    }

    public SqlToken(String value, TokenKind kind, boolean quoted, int position) {
        this.Value = value;
        this.Kind = kind;
        this.Quoted = quoted;
        this.Position = position;
    }

    /** Case-insensitive match of an unquoted token's text; strings and quoted names never match. */
    public boolean equals(String text) {
        if (text == null || Quoted || Kind == TokenKind.Str || Kind == TokenKind.Comment) return false;
        return Value.equalsIgnoreCase(text);
    }

    public boolean Equals(String text) {
        return equals(text);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof String) return equals((String) o);
        if (!(o instanceof SqlToken)) return false;
        SqlToken t = (SqlToken) o;
        return t.Kind == Kind && t.Quoted == Quoted && t.Value.equalsIgnoreCase(Value);
    }

    @Override
    public int hashCode() {
        return Value.toUpperCase().hashCode();
    }

    public boolean IsEmpty() {
        return Kind == TokenKind.Empty;
    }

    public boolean IsParameter() {
        return Kind == TokenKind.Parameter;
    }

    @Override
    public String toString() {
        return Value;
    }
}
