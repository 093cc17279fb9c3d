package cdata.sql;

/**
 * Kinds of tokens that SqlTokenizer produces. Words are Identifier (reserved words included),
 * Empty marks the end of the input.
 */
public enum TokenKind {
    Identifier,
    Keyword,
    Number,
    Str,
    Bool,
    Null,
    Parameter,
    Open,
    Close,
    Comment,
    Operator,
    Empty
}
