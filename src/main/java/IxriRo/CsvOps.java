/*
 * Static helpers for CSV operations run through an ExecutionContext3. They take input text from
 * the data attribute or read it as UTF-8 from a file through the file.service service and the
 * context's path resolution, and they write or delete that file the same way. Parameter helpers
 * trim attributes, split comma lists, gather prefixed inputs such as rec:* into maps and check
 * names against a lower-case column list. Other helpers make XML-safe names, compare cell values
 * as numbers, dates or text using a parse cache the caller holds, and quote values for CSV output.
 */
package IxriRo;

import cdata.sql.ErrorRecord;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class CsvOps {
    public static final String CSV_NAMESPACE = "<ns prefix=csv name=http://www.vendor.example/ns?CsvOps/v2/>";
    public static final String CSV_PREFIX = "rsb:csv";
    public static final String FILE = "file";
    public static final String DATA = "data";
    public static final String FROM_ROW = "fromrow";
    public static final String MAX_ROWS = "maxrows";
    public static final String REC_PREFIX = "rec:*";
    public static final String NEW_PREFIX = "new:*";
    public static final String OP_PREFIX = "op:*";
    public static final String COLS = "cols";
    public static final String COLNAMES = "colnames";
    public static final String SORT = "sort";
    public static final String MAP_PREFIX = "map:*";
    public static final String UNIT_TEST_FLAG = "thisisunittestflg";
    public static final String SEPARATOR = "separator";
    public static final String REQUIRE_HEADER = "requireheader";
    public static final String WILDCARD = "*";
    /**
     * These defaults for fromrow and maxrows match the default values declared in
     * FROM_ROW_INPUT_DEF and MAX_ROWS_INPUT_DEF.
     */
    public static final int DEFAULT_FROM_ROW = 0;
    public static final int DEFAULT_MAX_ROWS = -1;
    /**
     * The input descriptors are built from the name constants above, so renaming a parameter
     * constant also renames it in the descriptor markup.
     */
    public static final String FILE_INPUT_DEF = "<input name=" + FILE + " desc='The path to the comma delimited file.'/>";
    public static final String DATA_INPUT_DEF = "<input name=" + DATA + " desc='The data of the comma delimited file.' style='multiline'/>";
    public static final String FROM_ROW_INPUT_DEF = "<input name=" + FROM_ROW + " desc='Number of rows to skip from start. Default (0) starts at the first row.' default='0'/>";
    public static final String MAX_ROWS_INPUT_DEF = "<input name=" + MAX_ROWS + " desc='Maximum number of rows to return from the database. Default (-1) gets all of the results.' default='-1'/>";
    public static final String REC_INPUT_DEF = "<input name=" + REC_PREFIX + " desc='The record attributes that will be used for searching.'/>";
    public static final String NEW_INPUT_DEF = "<input name=" + NEW_PREFIX + " desc='The record attributes that will be used for the update.' required=true/>";
    public static final String OP_INPUT_DEF = "<input name=" + OP_PREFIX + " desc='The operator used to filter rows as per criteria specified using rec:*.' values='=,<>,>,<,>=,<=,LIKE' default='='/>";
    public static final String COLS_INPUT_DEF = "<input name=" + COLS + " desc='The columns that will constitute the result. These can be comma separated. Default (*) includes all columns.' default='*' required=true/>";
    public static final String COLNAMES_INPUT_DEF = "<input name=" + COLNAMES + " desc='The column names that will be used for the result. These can be comma separated.' />";
    public static final String SORT_INPUT_DEF = "<input name=" + SORT + " desc='The columns used to sort the result preceded with +/- for ascending or descending. These can be comma separated.'/>";
    public static final String SEPARATOR_INPUT_DEF = "<input name=" + SEPARATOR + " desc='The separator used to seperate columns.' values='comma,tab' default='comma' />";
    public static final String REQUIRE_HEADER_INPUT_DEF = "<input name=" + REQUIRE_HEADER + " desc='The boolean value that indicates whether the first row of data was treated as column header. If FALSE, use generic column names (i.e. c1, c2, etc).' values='TRUE,FALSE' default='TRUE' />";
    public static final String OUTPUT_DEF = "<output name=" + WILDCARD + " desc='Output varies based upon the cols parameter and table definition.' />";
    private static final String FILE_SERVICE_KEY = "file.service";
    /**
     * readData and writeFile both use this charset.
     */
    private static String ENCODING = "UTF-8";
    
    /**
     * The regex is a java.util.regex pattern, and the replacement may use $ group references, as
     * String.replaceAll allows.
     */
    public static String regexReplace(String input, String regex, final String replacement) {
        return input.replaceAll(regex, replacement);
    }
    
    /**
     * The cast unboxes an Integer. Any other type throws ClassCastException, and null throws
     * NullPointerException.
     */
    public static int toInt(final Object value) {
        return (int)value;
    }
    
    /**
     * Accepts any text Integer.parseInt accepts, including a leading sign, and throws
     * NumberFormatException otherwise.
     */
    public static int parseIndex(String text) throws NumberFormatException {
        return Integer.parseInt(text);
    }
    
    /**
     * Only null and zero length count as blank; a string of spaces does not, which is why callers
     * trim afterwards.
     */
    public static boolean isBlank(final String text) {
        return text == null || text.length() <= 0;
    }
    
    /**
     * Any input name matching map:* makes the call fail, whatever its value.
     */
    public static void rejectColumnMappings(final ExecutionContext3 context) throws CodedException {
        final String[] mappings = context.getInputs().matchNames("map:*");
        if (mappings != null && mappings.length > 0) {
            throw DriverErrors.createUnsupportedError(new ErrorRecord("Column mappings are not supported in this version."));
        }
    }
    
    /**
     * Returns the data attribute when it is non-blank, and also whenever the unit-test flag is
     * set, even if data is null or empty. Only otherwise is the file read, and a blank file name
     * is then an error.
     */
    public static String readData(final ExecutionContext3 context) throws CodedException {
        final String file = getTrimmedParam(context, "file");
        final String data = context.getAttribute("data");
        if (!isBlank(data) || !isBlank(context.getAttribute("thisisunittestflg"))) {
            return data;
        }
        if (isBlank(file)) {
            throw DriverErrors.toDriverException(new ErrorRecord("The data and file should not be both empty."));
        }
        final StringBuffer buffer = new StringBuffer();
        InputStream stream = null;
        InputStreamReader reader = null;
        try {
            stream = getFileService(context).openInputStream(context.resolvePath(file), "r", false);
            reader = new InputStreamReader(stream, CsvOps.ENCODING);
            // Each char is appended as read, so the result is the whole file decoded as UTF-8 with
            // its line endings unchanged.
            int ch;
            while ((ch = reader.read()) != -1) {
                buffer.append((char)ch);
            }
            return buffer.toString();
        }
        catch (Throwable error) {
            final ErrorRecord record = new ErrorRecord("Unable to read the file " + file + ". Error: " + error.getMessage());
            if (error instanceof Exception) {
                throw DriverErrors.refineDriverException((Exception)error, record);
            }
            throw DriverErrors.toDriverException(record);
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException closeError) {
                    throw DriverErrors.wrapThrowable(closeError);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException closeError) {
                    throw DriverErrors.wrapThrowable(closeError);
                }
            }
        }
    }
    
    /**
     * Unlike readData, a blank file name makes this return without doing anything instead of
     * failing.
     */
    public static void writeFile(final ExecutionContext3 context, final String content) throws CodedException {
        final String file = getTrimmedParam(context, "file");
        if (isBlank(file)) {
            return;
        }
        final String path = context.resolvePath(file);
        OutputStream stream = null;
        OutputStreamWriter writer = null;
        try {
            stream = getFileService(context).openOutputStream(path, "w", true);
            writer = new OutputStreamWriter(stream, CsvOps.ENCODING);
            writer.write(content);
        }
        catch (Throwable error) {
            final ErrorRecord record = new ErrorRecord("Failed to create new file " + path + ". " + error.getMessage());
            if (error instanceof Exception) {
                throw DriverErrors.refineDriverException((Exception)error, record);
            }
            throw DriverErrors.toDriverException(record);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (IOException closeError) {
                    throw DriverErrors.wrapThrowable(closeError);
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException closeError) {
                    throw DriverErrors.wrapThrowable(closeError);
                }
            }
        }
    }
    
    /**
     * A blank file name makes this return without doing anything. Only an IOException from the
     * service is refined; other exceptions pass through unchanged.
     */
    public static void deleteFile(final ExecutionContext3 context) throws CodedException {
        final String file = getTrimmedParam(context, "file");
        if (isBlank(file)) {
            return;
        }
        final String path = context.resolvePath(file);
        try {
            getFileService(context).delete(path);
        }
        catch (IOException error) {
            throw DriverErrors.refineDriverException(error, new ErrorRecord("Unable to delete " + path + ". Error: " + error.getMessage()));
        }
    }
    
    /**
     * Never returns null. A null, empty or all-whitespace attribute comes back as an empty string,
     * since trim turns spaces into an empty string.
     */
    public static String getTrimmedParam(final ExecutionContext3 context, final String name) throws CodedException {
        final String value = context.getAttribute(name);
        if (isBlank(value)) {
            return "";
        }
        return value.trim();
    }
    
    public static String[] getList(final ExecutionContext3 context, final String name) throws CodedException {
        return getListFiltered(context, name, true);
    }
    
    public static String[] getListFiltered(final ExecutionContext3 context, final String name, final boolean skipBlank) throws CodedException {
        return splitList(context, name, skipBlank, false, null);
    }
    
    /**
     * Returns null for a blank attribute. String.split drops trailing empty items, so a value of
     * only commas gives an empty array, or null when skipBlank is set. With skipBlank, empty items
     * are removed before trimming: "a,,b" gives [a, b], but "a, ,b" gives [a, , b] with an empty
     * middle item. With checkColumns, each trimmed item must appear in columns, and the parameter
     * name is the error detail.
     */
    public static String[] splitList(final ExecutionContext3 context, final String name, final boolean skipBlank, final boolean checkColumns, final Vector columns) throws CodedException {
        final String value = getTrimmedParam(context, name);
        if (isBlank(value)) {
            return null;
        }
        String[] items = value.split(",");
        if (skipBlank) {
            final Vector nonBlank = new Vector();
            for (int index = 0; index < items.length; ++index) {
                if (!isBlank(items[index])) {
                    nonBlank.add(items[index]);
                }
            }
            if (nonBlank.size() == 0) {
                return null;
            }
            items = new String[nonBlank.size()];
            nonBlank.toArray(items);
        }
        for (int index = 0; index < items.length; ++index) {
            items[index] = items[index].trim();
            if (checkColumns) {
                checkColumnExistsWithContext(items[index], columns, name);
            }
        }
        return items;
    }
    
    public static Hashtable getMap(final ExecutionContext3 context, final String prefix) throws CodedException {
        return getPrefixedMap(context, prefix, false, null);
    }
    
    /**
     * Returns null when no input matches the prefix. Keys drop the prefix except for its trailing
     * asterisk, so with rec:* (length 5) the input rec:name maps to name and holds that input's
     * attribute value. Column checking, when asked for, uses the same stripped key and reports the
     * full input name.
     */
    public static Hashtable getPrefixedMap(final ExecutionContext3 context, final String prefix, final boolean checkColumns, final Vector columns) throws CodedException {
        final String[] names = context.getInputs().matchNames(prefix);
        if (names != null && names.length > 0) {
            final Hashtable map = new Hashtable();
            for (int index = 0; index < names.length; ++index) {
                final String fullName = names[index];
                // the prefix ends with '*', so strip everything before it
                if (checkColumns) {
                    checkColumnExistsWithContext(fullName.substring(prefix.length() - 1), columns, fullName);
                }
                map.put(fullName.substring(prefix.length() - 1), context.getAttribute(fullName));
            }
            return map;
        }
        return null;
    }
    
    public static void checkColumnExists(final String column, final Vector columns) throws CodedException {
        checkColumnExistsWithContext(column, columns, null);
    }
    
    /**
     * The column is lower-cased before the lookup, so columns must hold lower-case names. A null
     * detail appears as the text null in the message.
     */
    public static void checkColumnExistsWithContext(String column, final Vector columns, final String detail) throws CodedException {
        if (column != null) {
            column = column.toLowerCase();
        }
        if (!columns.contains(column)) {
            throw DriverErrors.toDriverException(new ErrorRecord("The column name " + column + " could not be found in the data. " + detail));
        }
    }
    
    /**
     * Parses generic names of the form cN without regard to case, so C12 gives 12. A name without
     * the c prefix, a bare c, or a non-numeric rest all end in the same not-found error. Negative
     * numbers are returned as they are, so c-1 gives -1.
     */
    public static int toColumnIndex(String name) throws CodedException {
        if (!isBlank(name)) {
            name = name.toLowerCase();
            if (name.startsWith("c")) {
                name = name.substring("c".length());
                try {
                    return parseIndex(name);
                }
                catch (Exception ignored) {}
            }
        }
        throw DriverErrors.toDriverException(new ErrorRecord("The column name " + name + " could not be found in the data. "));
    }
    
    /**
     * Every file helper gets the service through here, so a missing service fails before any path
     * is opened.
     */
    public static FileService getFileService(final ExecutionContext3 context) throws CodedException {
        final FileService service = (FileService)context.getService("file.service");
        if (service == null) {
            throw DriverErrors.toDriverException(new ErrorRecord("The Service 'file.service' can not be found."));
        }
        return service;
    }
    
    /**
     * Letters, digits, '-', '_' and ':' are kept, and each run of other characters becomes one
     * '_'. A ':' becomes '_' once a kept character has appeared, unless it follows '_'. So "my
     * col:x" becomes "my_col_x", while a leading ':' is kept.
     */
    public static String toXmlName(final String name) {
        final StringBuffer buffer = new StringBuffer();
        boolean seenValid = false;
        // Starting from '.' instead of '_' lets a leading invalid character still produce '_'.
        char last = '.';
        final char[] chars = name.toCharArray();
        for (int index = 0; index < chars.length; ++index) {
            final char ch = chars[index];
            if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == ':') {
                // a colon after the first valid character becomes an underscore
                if (ch == ':' && seenValid && last != '_') {
                    buffer.append('_');
                    last = '_';
                }
                else {
                    seenValid = true;
                    last = ch;
                    buffer.append(ch);
                }
            }
            else if (last != '_') {
                buffer.append('_');
                last = '_';
            }
        }
        // Double underscores appear when an input '_' follows a replaced character, so "a _b"
        // first gives "a__b" and then "a_b". replaceAll makes one pass without overlaps, so four
        // underscores in a row become two.
        return regexReplace(buffer.toString(), "__", "_");
    }
    
    /**
     * A blank value defaults to comma. Only the exact lower-case words comma and tab are accepted;
     * anything else throws.
     */
    public static String getSeparator(final ExecutionContext3 context) throws CodedException {
        String separator = getTrimmedParam(context, "separator");
        if (isBlank(separator)) {
            separator = "comma";
        }
        if ("comma".equals(separator)) {
            return ",";
        }
        if ("tab".equals(separator)) {
            return "\t";
        }
        throw DriverErrors.toDriverException(new ErrorRecord("Invalid operator " + separator));
    }
    
    /**
     * Only the exact upper-case TRUE, after trimming, is true. Values such as true, yes or 1, or a
     * missing attribute, give false.
     */
    public static boolean getBoolParam(final ExecutionContext3 context, final String name) throws CodedException {
        return "TRUE".equals(getTrimmedParam(context, name));
    }
    
    /**
     * With no requireheader attribute this returns false.
     */
    public static boolean isHeaderRequired(final ExecutionContext3 context) throws CodedException {
        return getBoolParam(context, "requireheader");
    }
    
    /**
     * Tries a double first, then a date in the JVM's default-locale date format, and otherwise
     * returns the original string. So "10" is numeric, and "NaN" also parses as a double.
     */
    private static Object parseValue(final String text) {
        try {
            return new Double(Double.parseDouble(text));
        }
        catch (Exception notNumber) {
            try {
                return DateFormat.getDateInstance().parse(text);
            }
            catch (Exception notDate) {
                return text;
            }
        }
    }
    
    /**
     * Nulls sort first, and two nulls are equal. Two numbers compare numerically and two dates by
     * time; any mixed pair compares the raw strings, so "10" is above "9", but "10" against "abc"
     * compares as text. Parsed values are cached under their raw string, so passing the same
     * Hashtable through a whole sort avoids parsing each cell again.
     */
    public static int compareValues(final String left, final String right, final Hashtable cache) {
        int result = 0;
        if (left == null) {
            if (right != null) {
                result = -1;
            }
        }
        else if (right == null) {
            result = 1;
        }
        else {
            final Object leftValue = cache.containsKey(left) ? cache.get(left) : parseValue(left);
            final Object rightValue = cache.containsKey(right) ? cache.get(right) : parseValue(right);
            if (leftValue instanceof Double && rightValue instanceof Double) {
                result = Double.compare((double)leftValue, (double)rightValue);
            }
            else if (leftValue instanceof Date && rightValue instanceof Date) {
                result = ((Date)leftValue).compareTo((Date)rightValue);
            }
            else {
                result = left.compareTo(right);
            }
            if (!cache.containsKey(left)) {
                cache.put(left, leftValue);
            }
            if (!cache.containsKey(right)) {
                cache.put(right, rightValue);
            }
        }
        return result;
    }
    
    public static String quoteCsv(final String value) {
        return quoteIfNeeded(value, ",");
    }
    
    public static String quoteIfNeeded(final String value, final String delimiter) {
        return quoteWithDelimiters(value, new String[] { delimiter });
    }
    
    /**
     * Only the first delimiter found causes quoting, since the loop breaks right after it. The
     * value is wrapped in quotes and each inner quote is doubled, so a,"b" becomes "a,""b""". A
     * value with quotes but no delimiter is returned unchanged, and an empty string becomes two
     * quote characters.
     */
    public static String quoteWithDelimiters(final String value, final String[] delimiters) {
        String result = value;
        final boolean changed = false;
        for (final String delimiter : delimiters) {
            if (!StringUtils.isNullOrEmpty(result) && result.indexOf(delimiter) >= 0) {
                final boolean stop = true;
                final StringBuilder builder = new StringBuilder(result.length());
                builder.append("\"");
                for (int index = 0; index < result.length(); ++index) {
                    final char ch = result.charAt(index);
                    if (ch == '\"') {
                        builder.append("\"\"");
                    }
                    else {
                        builder.append(ch);
                    }
                }
                builder.append("\"");
                result = builder.toString();
                if (stop) {
                    break;
                }
            }
            else if ("".equals(result)) {
                result = "\"\"";
            }
        }
        return result;
    }
}
