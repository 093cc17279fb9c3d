package IxriRo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** String-list and byte helpers of the SSH transport. */
final class DataUtil {
    private DataUtil() {
    }

    /** Splits on the separator; with trim, drops blanks around items and empty items. */
    static String[] split(String s, String separator, boolean trim) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return new String[0];
        }
        int from = 0;
        while (from <= s.length()) {
            int at = s.indexOf(separator, from);
            String item = at < 0 ? s.substring(from) : s.substring(from, at);
            if (trim) {
                item = item.trim();
            }
            if (!trim || item.length() > 0) {
                out.add(item);
            }
            if (at < 0) {
                break;
            }
            from = at + separator.length();
        }
        return out.toArray(new String[0]);
    }

    /** Splits on any of the delimiter characters, dropping empty items. */
    static String[] tokenize(String s, String delimiters) {
        if (s == null) {
            return new String[0];
        }
        StringTokenizer st = new StringTokenizer(s, delimiters);
        String[] out = new String[st.countTokens()];
        for (int i = 0; i < out.length; i++) {
            out[i] = st.nextToken();
        }
        return out;
    }

    static String join(String[] items, String separator) {
        return items == null ? "" : String.join(separator, items);
    }

    static String joinWith(String separator, String[] items) {
        return join(items, separator);
    }

    static String joinRange(String separator, String[] items, int from, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + count && i < items.length; i++) {
            if (i > from) {
                sb.append(separator);
            }
            sb.append(items[i]);
        }
        return sb.toString();
    }

    static boolean contains(String[] items, String s) {
        return StringUtils.contains(items, s);
    }

    static boolean equalsIgnoreCase(String a, String b) {
        return StringUtils.equalsIgnoreCase(a, b);
    }

    static boolean isEmpty(String s) {
        return StringUtils.isEmpty(s);
    }

    static byte[] copyOf(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    static int roundUp(int n, int multiple) {
        return multiple <= 1 ? n : (n + multiple - 1) / multiple * multiple;
    }

    static byte[] intToBytes(int n) {
        return ByteCodec.intToBytes(n);
    }

    static byte[] longToBytes(long n) {
        return ByteCodec.longToBytes(n, 8);
    }

    /** Writes the low length bytes of n big-endian. */
    static void writeNumber(long n, byte[] data, int offset, int length) {
        ByteCodec.writeNumber(n, data, offset, length);
    }

    /** Reads length bytes big-endian. */
    static int readNumber(byte[] data, int offset, int length) {
        return ByteCodec.toInt(data, offset, length);
    }

    static int readInt(byte[] data, int offset) {
        return readNumber(data, offset, 4);
    }

    /** Hex of the low bytes of n, digits upper or lower case. */
    static String toHex(long n, int bytes, boolean upper) {
        StringBuilder sb = new StringBuilder();
        for (int i = bytes - 1; i >= 0; i--) {
            sb.append(String.format(upper ? "%02X" : "%02x", (n >>> (8 * i)) & 0xFF));
        }
        return sb.toString();
    }

    static byte[] toBytes(String s, String charset) {
        try {
            return s.getBytes(isEmpty(charset) ? "UTF-8" : charset);
        } catch (UnsupportedEncodingException e) {
            throw new ProtocolException(e);
        }
    }
}
