package IxriRo;

import cdata.sql.ErrorRecord;

/**
 * Parses the characters written to it as delimited text. Each field goes to the RowSink through
 * writeField, and writer.endRow is called once each row has ended.
 */
public class CsvParser implements CharSink
{
    /**
     * -1 means no limit. Characters past the limit are silently dropped from the field.
     */
    public int maxFieldLength = -1;

    public final String fieldDelimiter;
    private final String rowDelimiter;
    public static final char NULL_CHAR = '\0';
    /**
     * A quote or escape char equal to this value counts as disabled.
     */
    private static final char UNUSED_CHAR = '\0';

    // Parser states.
    private static final int STATE_START_RECORD = 0;
    private static final int STATE_START_FIELD = 1;
    private static final int STATE_IN_FIELD = 2;
    /**
     * Reached after a closing quote. Only a field or row delimiter is acted on; any other
     * character is dropped.
     */
    private static final int STATE_AFTER_QUOTE_DELIM = 3;
    private static final int STATE_DELIM_MATCH = 4;
    private static final int STATE_QUOTED = 5;
    private static final int STATE_QUOTE_IN_QUOTED = 6;
    /**
     * Used for comment lines. Characters are discarded until a row delimiter arrives.
     */
    private static final int STATE_IN_COMMENT = 7;
    private static final int STATE_ESCAPED_QUOTE = 8;
    private static final int STATE_ROW_DELIM_MATCH = 9;
    private int state = 0;

    private boolean inComment = false;

    private final boolean trimQuoted;
    private final TrimMode trimMode;

    // Whether line comments are supported
    private boolean commentsEnabled = true;
    private boolean initialized = false;

    /**
     * Set while partially matched delimiter characters are replayed as data, so the first replayed
     * char is not taken as the start of a new match.
     */
    private boolean delimMatching = false;
    private boolean rowDelimMatching = false;

    private RowSink writer = null;

    private StringBuilder buffer = new StringBuilder();

    // Length of the buffer up to its last non-whitespace character.
    private int trimmedLength = 0;

    // States involving delimiter matching.
    private int delimIndex;

    // RowDelimiter matching state
    private int rowDelimIndex;

    private char lastChar;
    private boolean quoted;

    private boolean started;

    private char quoteChar;
    private char escapeChar;

    public CsvParser(RowSink writer)
    {
        this(writer, ',');
    }

    public CsvParser(RowSink writer, char fieldDelimiter)
    {
        this(writer, fieldDelimiter, TrimMode.TRUE);
    }

    public CsvParser(RowSink writer, char fieldDelimiter, TrimMode trimMode)
    {
        this(writer, fieldDelimiter + "", trimMode);
    }

    public CsvParser(RowSink writer, String fieldDelimiter, TrimMode trimMode)
    {
        this(writer, fieldDelimiter, false, trimMode, null);
    }

    public CsvParser(RowSink writer, String fieldDelimiter, boolean trimQuoted, TrimMode trimMode, String rowDelimiter)
    {
        // An empty field delimiter falls back to a comma. An empty row delimiter becomes null,
        // which makes either CR or LF end a row.
        if (StringUtils.isEmpty(fieldDelimiter))
            fieldDelimiter = ",";

        this.fieldDelimiter = fieldDelimiter;
        this.rowDelimiter = StringUtils.isEmpty(rowDelimiter) ? null : rowDelimiter;
        this.writer = writer;
        this.trimQuoted = trimQuoted;
        this.trimMode = trimMode;
        // Set some reasonable default values.
        quoteChar = '\"';
        // Escaping is off by default, so doubled quotes are the only way to put a quote inside a
        // quoted field.
        escapeChar = UNUSED_CHAR;
        initialized = false;
        reset();
    }

    public boolean getCommentsEnabled()
    {
        return commentsEnabled;
    }

    public void setCommentsEnabled(boolean commentsEnabled)
    {
        this.commentsEnabled = commentsEnabled;
    }

    public char getQuoteChar()
    {
        return quoteChar;
    }

    public void setQuoteChar(char quoteChar)
    {
        this.quoteChar = quoteChar;
    }

    /**
     * Gets the currently configured escape character.  If no escape character has been set,
     * then the constant UNUSED_CHAR is returned.
     *
     * @return The currently configured escape character.
     */
    public char getEscapeChar()
    {
        return escapeChar;
    }

    /**
     * Sets a character used to escape the quote character.
     *
     * @param escapeChar The character to use to escape the quote character.
     */
    public void setEscapeChar(char escapeChar)
    {
        this.escapeChar = escapeChar;
    }

    /**
     * @return true if the escape character is specified.
     */
    public boolean hasEscapeChar()
    {
        return escapeChar != UNUSED_CHAR;
    }

    public void setMaxFieldLength(int maxFieldLength)
    {
        this.maxFieldLength = maxFieldLength;
    }

    /**
     * Adds a character to the buffer.  This method honors the maxFieldLength property
     * to ensure that the maximum number of characters potentially added to the
     * buffer matches requirements.
     *
     * @param c The character to append to the buffer.
     */
    public void appendChar(char c)
    {
        if (maxFieldLength == -1 || buffer.length() < maxFieldLength)
        {
            buffer.append(c);
        }
    }

    public void setWriter(RowSink writer)
    {
        this.writer = writer;
    }

    public void writeString(String value) throws Exception
    {
        // Delimiter validation waits until the first write, so it reflects the delimiters in force
        // at that point.
        if (!initialized)
            checkDelimiters();

        for (int i = 0; i < value.length(); i++)
        {
            processChar(value.charAt(i));
        }
    }

    @Override
    public void writeChars(char[] chars) throws Exception
    {
        if (!initialized)
            checkDelimiters();
        writeRange(chars, 0, chars.length);
    }

    @Override
    public void writeRange(char[] value, int start, int len) throws Exception
    {
        if (!initialized)
            checkDelimiters();
        for (int i = 0; i < len; i++)
        {
            processChar(value[start + i]);
        }
    }

    @Override
    public void reset()
    {
        state = STATE_START_RECORD;
        started = false;
        resetField();
    }

    @Override
    public void finishRecord() throws Exception
    {
        // A pending row is closed by feeding the row delimiter, if any, and then LF. A field still
        // in the quoted state after that has an unterminated quote and is rejected.
        if (state != STATE_START_RECORD)
        {
            if (!StringUtils.isEmpty(rowDelimiter))
                writeString(rowDelimiter);
            processChar('\n');
        }
        if (state == STATE_QUOTED)
        {
            throw ErrorFactory.toDriverException(new ErrorRecord.Builder().withMessage("The format for the csv file is not correct.").withCode(327685).buildDefaults());
        }
        reset();
    }

    private void checkDelimiters() throws Exception
    {
        if (fieldDelimiter != null && rowDelimiter != null)
        {
            // A delimiter that is a prefix of the other, including equal delimiters, is rejected
            // because the matcher could not tell them apart.
            if (fieldDelimiter.startsWith(rowDelimiter))
            {
                throw ErrorFactory.toDriverException(
                        new ErrorRecord.Builder().withMessage("Row delimiter '{0}' cannot be a prefix of field delimiter '{1}'", rowDelimiter, fieldDelimiter).withCode(327685)
                                .buildDefaults());
            }
            else if (rowDelimiter.startsWith(fieldDelimiter))
            {
                throw ErrorFactory.toDriverException(
                        new ErrorRecord.Builder().withMessage("Field delimiter '{0}' cannot be a prefix of row delimiter '{1}'", fieldDelimiter, rowDelimiter).withCode(327685)
                                .buildDefaults());
            }
        }
        initialized = true;
    }

    /**
     * Set the new state.
     */
    private void setState(int newState)
    {
        state = newState;
    }

    /**
     * Resets the buffer, trimmedLength, delimIndex, rowDelimIndex and quoted.
     */
    private void resetField()
    {
        buffer.setLength(0);
        trimmedLength = 0;
        delimIndex = 0;
        rowDelimIndex = 0;
        quoted = false;
    }

    /**
     * Publishes the contents of the char buffer filtered by the specified
     * trimming settings.
     */
    private void emitField(boolean quoted)
    {
        if (writer != null)
        {
            String result = "";
            // Trailing whitespace is trimmed from unquoted fields, and from quoted ones only when
            // trimQuoted is set. For example, buffer "ab  " with trimmedLength 2 yields "ab".
            if ((!quoted || this.trimQuoted) && isTrailingTrim())
            {
                int length = Math.min(trimmedLength, buffer.length());
                if (length > 0)
                    result = buffer.substring(0, length);
            }
            else
            {
                result = buffer.toString();
            }
            writer.writeField(result);
        }
        resetField();
    }

    private void endRow(char ch)
    {
        // Marks that a row has ended, which disables comment detection until the next reset.
        started = true;
        if (writer != null)
            writer.endRow();
        lastChar = ch;
        setState(STATE_START_RECORD);
    }

    /**
     * The main processing logic.
     */
    private void processChar(char ch) throws Exception
    {
        switch (state)
        {
            case STATE_START_RECORD:
                // A CR followed by LF counts as one row break. A second CR or LF in a row ends an
                // empty row, calling endRow with no field emitted.
                if (lastChar == '\r' && ch == '\n')
                    lastChar = ch;
                else if (lastChar == '\r' && ch == '\r')
                    endRow(ch);
                else if (lastChar == '\n' && (ch == '\n' || ch == '\r'))
                    endRow(ch);
                else if (commentsEnabled && !started && ch == '#')
                    setState(STATE_IN_COMMENT);
                else
                {
                    setState(STATE_START_FIELD);
                    processChar(ch);
                }
                break;
            case STATE_START_FIELD:
                // Only the first delimiter char is tested here; the rest are matched in
                // STATE_DELIM_MATCH.
                if (!delimMatching && ch == fieldDelimiter.charAt(0))
                {
                    setState(STATE_DELIM_MATCH);
                    delimIndex = 1;
                }
                else if (!rowDelimMatching && isRowDelimiter(ch))
                {
                    setState(STATE_ROW_DELIM_MATCH);
                    processChar(ch);
                    break;
                }                // Ignore leading whitespace for a field
                else if (isWhitespace(ch))
                {
                    // If leading trimming is enabled, then ignore the char.
                    if (!isLeadingTrim())
                    {
                        quoted = false;
                        setState(STATE_IN_FIELD);
                        processChar(ch);
                    }
                }                // If quotes are enabled, then the next char may be a quote.
                else if (hasQuote() && ch == quoteChar)
                {
                    quoted = true;
                    setState(STATE_QUOTED);
                }
                else
                {
                    setState(STATE_IN_FIELD);
                    processChar(ch);
                }
                break;
            case STATE_IN_FIELD:
                if (!delimMatching && ch == fieldDelimiter.charAt(0))
                {
                    setState(STATE_DELIM_MATCH);
                    delimIndex = 1;
                }
                else if (!rowDelimMatching && isRowDelimiter(ch))
                {
                    setState(STATE_ROW_DELIM_MATCH);
                    processChar(ch);
                    break;
                }
                else
                {
                    appendChar(ch);
                    // If this is not a whitespace character,
                    // then advance the trimmed Length
                    if (!isWhitespace(ch))
                    {
                        trimmedLength = buffer.length();
                    }
                }
                break;
            case STATE_AFTER_QUOTE_DELIM:

                if (ch == fieldDelimiter.charAt(0))
                {
                    setState(STATE_DELIM_MATCH);
                    delimIndex = 1;
                }
                else if (isRowDelimiter(ch))
                {
                    setState(STATE_ROW_DELIM_MATCH);
                    processChar(ch);
                }
                break;
            case STATE_DELIM_MATCH:
                // The delimiter has been matched.
                if (delimIndex >= fieldDelimiter.length())
                {
                    emitField(quoted);
                    setState(STATE_START_FIELD);
                    processChar(ch);
                    delimMatching = false;
                }                // The current char is another delim char.
                // Continue matching the delimiter.
                else if (ch == fieldDelimiter.charAt(delimIndex))
                {
                    delimIndex++;
                }
                else
                {
                    // Save the matched index.
                    int matchedIndex = delimIndex;
                    // Reset the state.
                    delimIndex = 0;
                    delimMatching = true;
                    setState(STATE_IN_FIELD);
                    // Process the partial delimiter characters so far.
                    for (int i = 0; i < matchedIndex; i++)
                    {
                        processChar(fieldDelimiter.charAt(i));
                        delimMatching = false;

                    }
                    processChar(ch);
                }
                break;
            case STATE_QUOTED:
            {
                // Trim leading whitespace.
                if (trimQuoted &&
                        isLeadingTrim() &&
                        buffer.length() == 0 &&
                        isWhitespace(ch))
                {
                    break;
                }
                // Handle the unescaped quote.
                else if (hasEscapeChar())
                {
                    if (ch == escapeChar)
                    {
                        setState(STATE_ESCAPED_QUOTE);
                        break;
                    }
                    else if (ch == quoteChar)
                    {
                        quoted = true;
                        setState(STATE_AFTER_QUOTE_DELIM);
                        break;
                    }
                }
                else if (ch == quoteChar)
                {
                    setState(STATE_QUOTE_IN_QUOTED);
                    break;
                }

                appendChar(ch);
                // If this is not a whitespace character,
                // then advance the trimmed Length
                if (!isWhitespace(ch))
                {
                    trimmedLength = buffer.length();
                }
            }
            break;
            case STATE_QUOTE_IN_QUOTED:
            {
                // This state is entered when a quote is found inside a quoted field.  The next char will be one of the following:
                //
                // 1. Another quote char.  In this case, we append the char and return to the QUOTED state.
                // 2. Any other char.  In this case the quoted field is closed and the char is processed in the AFTER_QUOTE_DELIM state.

                if (ch == quoteChar)
                {
                    // We matched "" inside a quoted string, which means a single " should be added to the output.
                    // We will add the " and return to the QUOTED state.
                    appendChar(ch);
                    trimmedLength = buffer.length();
                    setState(STATE_QUOTED);
                }
                else 
                {
                    // If we've reached this point, then it indicates that the quote is the last 
                    // character in the field and our buffer has a fully formed field which we can return.
                    quoted = true;
                    setState(STATE_AFTER_QUOTE_DELIM);
                    processChar(ch);
                }
            }
            break;
            case STATE_IN_COMMENT:
                //Ignore chars until record ends
                inComment = true;
                if (isRowDelimiter(ch))
                {
                    setState(STATE_ROW_DELIM_MATCH);
                    processChar(ch);
                }
                break;
            case STATE_ESCAPED_QUOTE:
            {
                // An escaped quote char adds only the quote char; any other char
                // keeps the escape char in front of it.
                if (ch != quoteChar)
                {
                    appendChar(escapeChar);
                    if (!isWhitespace(escapeChar))
                        trimmedLength = buffer.length();
                }
                // Add the currentChar
                appendChar(ch);
                if (!isWhitespace(ch))
                    trimmedLength = buffer.length();
                // Move back to the quoted mode.
                setState(STATE_QUOTED);
            }
            break;
            case STATE_ROW_DELIM_MATCH:
                lastChar = ch;
                // A default or single-char row delimiter ends the record on its first char.
                if (StringUtils.isEmpty(rowDelimiter) || rowDelimiter.length() == 1)
                {
                    endRecord(ch);
                    return;
                }
                if (rowDelimIndex > rowDelimiter.length())
                {
                    endRecord(ch);
                    lastChar='\0';
                    processChar(ch);
                }
                // The current char is another delim char.
                // Continue matching the delimiter.
                if (rowDelimiter.charAt(rowDelimIndex) == ch)
                {
                    rowDelimIndex++;
                    if (rowDelimIndex == rowDelimiter.length())
                    {
                        endRecord(ch);
                        lastChar='\0';
                    }
                }
                else
                {
                    if (inComment)
                    {
                        rowDelimIndex = 0;
                        setState(STATE_IN_COMMENT);
                        processChar(ch);
                        return;
                    }
                    // Save the matched index.
                    int matchedIndex = rowDelimIndex;
                    // Reset the state.
                    rowDelimIndex = 0;
                    rowDelimMatching = true;
                    delimMatching = true;
                    inComment = false;
                    setState(STATE_IN_FIELD);
                    // Process the partial delimiter characters so far.
                    for (int i = 0; i < matchedIndex; i++)
                    {
                        processChar(rowDelimiter.charAt(i));
                        rowDelimMatching = false;
                        delimMatching = false;
                    }
                    processChar(ch);
                }
        }
    }

    /**
     * In a comment line, the buffer is discarded without emitting a field or ending a row.
     */
    private void endRecord(char ch)
    {
        if (!inComment)
        {
            emitField(quoted);
            endRow(ch);
        }
        else
            resetField();
        setState(STATE_START_RECORD);
        inComment = false;
        delimMatching = false;
    }

    /**
     * @return true if the quoteChar is enabled.
     */
    private boolean hasQuote()
    {
        return quoteChar != UNUSED_CHAR;
    }

    /*
        Without a row delimiter, both CR and LF start a row break.
     */
    private boolean isRowDelimiter(char ch)
    {
        if (rowDelimiter != null)
        {
            // Only the first char is checked here; STATE_ROW_DELIM_MATCH checks the rest.
            return ch == rowDelimiter.charAt(0);
        }
        return ch == '\r' || ch == '\n';
    }

    /**
     * Returns true if the current settings indicate that leading
     * field whitespace should be trimmed.
     */
    private boolean isLeadingTrim()
    {
        return (trimMode == TrimMode.TRUE || trimMode == TrimMode.LEADING);
    }

    /**
     * Returns true if the current settings indicate that trailing
     * field whitespace should be trimmed.
     */
    private boolean isTrailingTrim()
    {
        return (trimMode == TrimMode.TRUE || trimMode == TrimMode.TRAILING);
    }

    private boolean isWhitespace(char ch)
    {
        return Character.isWhitespace(ch);
    }

    @Override
    public void writeChars(char[] chars, int start, int length) throws Exception
    {
        writeRange(chars, start, length);
    }
}
