/*
 * Reads and writes single fields of SSH request messages. The static table maps a lower-cased
 * "requesttype:field" key to a format string. Each format is '%' plus comma-separated type letters
 * for the fields up to and including the named one. parseField walks those types in order and
 * keeps the last value read. encodeField appends one typed value to existing bytes, and
 * encodeString and decodeString pair ByteCodec's transform with UTF-8.
 */
package IxriRo;

import java.math.BigInteger;
import java.util.Hashtable;

class SshRequestFormats extends IoConstants {
  private static Hashtable formats = new Hashtable();
  static {
    MapSupport.put(formats, "pty-req:terminaltype", "%s");
    MapSupport.put(formats, "pty-req:terminalwidthcharacters", "%s,i");
    // Example: terminalheightrows maps to "%s,i,i", so parseField reads the terminal type string,
    // the width int and then this int, returning the third.
    MapSupport.put(formats, "pty-req:terminalheightrows", "%s,i,i");
    MapSupport.put(formats, "pty-req:terminalwidthpixels", "%s,i,i,i");
    MapSupport.put(formats, "pty-req:terminalheightpixels", "%s,i,i,i,i");
    MapSupport.put(formats, "pty-req:terminalmodes", "%s,i,i,i,i,s");

    MapSupport.put(formats, "x11-req:singleconnection", "%f");
    MapSupport.put(formats, "x11-req:x11authprotocol", "%f,s");
    MapSupport.put(formats, "x11-req:x11authcookie", "%f,s,s");
    MapSupport.put(formats, "x11-req:x11screennumber", "%f,s,s,i");
    
    MapSupport.put(formats, "env:variablename", "%s");
    MapSupport.put(formats, "env:variablevalue", "%s,s");
    
    MapSupport.put(formats, "exec:command", "%s");
    
    MapSupport.put(formats, "exit-status:status", "%i");
    
    MapSupport.put(formats, "exit-signal:signalname", "%s");
    MapSupport.put(formats, "exit-signal:coredumped", "%s,f");
    MapSupport.put(formats, "exit-signal:errormessage", "%s,f,s");
    MapSupport.put(formats, "exit-signal:language", "%s,f,s,s");
    
    MapSupport.put(formats, "subsystem:subsystem", "%s");
    
    MapSupport.put(formats, "xon-xoff:clientcando", "%f");
    
    MapSupport.put(formats, "signal:signalname", "%s");
  }

  public static byte[] parseField(byte[] message, String fieldName) {
    WireBuffer r = new WireBuffer(message);

    // The first byte is always consumed, so "sshCommand" returns it alone and any format starts
    // reading after it.
    byte code = r.readByte();

    String fs = fieldName;

    if (fieldName.equalsIgnoreCase("sshCommand")) {
      return new byte[] { code };
    }

    // Only a code byte of 98 leads to reading the channel id, request type and reply flag, each
    // returned early when named; for other codes fieldName itself is used as the format string.
    if (code == 98) {
      int channelId = r.readInt();
      if (fieldName.equalsIgnoreCase("channelId"))
        return ByteCodec.toBytes("" + channelId);

      String requestType = r.readString();
      if (fieldName.equalsIgnoreCase("requestType"))
        return ByteCodec.toBytes(requestType);

      boolean wantsReply = r.readBoolean();
      if (fieldName.equalsIgnoreCase("wantsReply"))
        return ByteCodec.toBytes("" + wantsReply);

      // A name starting with '%' bypasses the table and is taken as a literal format.
      if (!fieldName.startsWith("%")) {
        String key = (requestType + ":" + fieldName).toLowerCase();

        if (!formats.containsKey(key))
          throw new ProtocolException(1500, "Cannot read parameter: field name unknown.");

        fs = (String) MapSupport.get(formats, key);
      }

    }

    // substring(1) drops the leading '%' before the type letters are split.
    String[] fields = ByteCodec.split(fs.substring(1), ",", true);

    byte[] value = EMPTY_BYTES;
    for (int i = 0; i < fields.length; i++) {
      String format = fields[i];

      if (format.equalsIgnoreCase("s") || format.equalsIgnoreCase("m")) {
        value = r.readStringBytes();
      }
      else if (format.equalsIgnoreCase("i")) {
        // Numeric and boolean fields come back as their decimal or "true"/"false" text in bytes,
        // not as raw wire bytes.
        value = ByteCodec.toBytes("" + r.readInt());
      }
      else if (format.equalsIgnoreCase("l")) {
        value = ByteCodec.toBytes("" + r.readLong());
      }
      else if (format.equalsIgnoreCase("b")) {
        value = ByteCodec.toBytes("" + r.readByte());
      }
      else if (format.equalsIgnoreCase("f")) {
        value = ByteCodec.toBytes("" + r.readBoolean());
      }
      else {
        throw new ProtocolException(1500, "Cannot read parameter: field type unknown.");
      }
    }

    return value;
  }

  public static String parseFieldAsString(byte[] message, String fieldName) {
    return ByteCodec.bytesToString(parseField(message, fieldName));
  }

  public static byte[] encodeField(byte[] dest, String fmt, String value) {
    WireBuffer w = new WireBuffer();
    if (dest != null)
      w.append(dest);

    int start = 0;
    int rbase = 10;
    // A "0x" prefix switches the numeric types m, l, i and b to base 16; the other types use the
    // value whole.
    if (value.startsWith("0x")) {
      start = 2;
      rbase = 16;
    }

    if (fmt.equalsIgnoreCase("s")) {
      w.writeString(value);
    }
    else if (fmt.equalsIgnoreCase("sb")) {
      w.writeBytes(ByteCodec.encode(8, ByteCodec.toBytes(value)));
    }
    else if (fmt.equalsIgnoreCase("m")) {
      // BigInteger.toByteArray is big-endian two's complement, so "0x80" becomes the two bytes 00
      // 80.
      w.writeBytes(new BigInteger(value.substring(start), rbase).toByteArray());
    }
    else if (fmt.equalsIgnoreCase("l")) {
      w.writeLong(ByteCodec.parseLong(value.substring(start), rbase));
    }
    else if (fmt.equalsIgnoreCase("i")) {
      w.writeInt((int) ByteCodec.parseLong(value.substring(start), rbase));
    }
    else if (fmt.equalsIgnoreCase("b")) {
      // The cast keeps only the low byte: "0x1FF" parses to 511 and is written as 0xFF.
      w.writeByte((byte) ByteCodec.parseLong(value.substring(start), rbase));
    }
    else if (fmt.equalsIgnoreCase("f")) {
      // Boolean.parseBoolean yields true only for "true" in any case; anything else writes false.
      w.writeBoolean(Boolean.parseBoolean(value));
    }
    else {
      throw new ProtocolException(1500, "Cannot write parameter: field type unknown.");
    }

    return w.toByteArray();
  }

  public static String decodeString(byte[] sb) {
    return ByteCodec.decodeUtf8(ByteCodec.decode(8, sb));
  }

  public static byte[] encodeString(String s) {
    return ByteCodec.encode(8, ByteCodec.encodeUtf8(s));
  }

  public static WireBuffer newField(byte code) {
    WireBuffer w = new WireBuffer();
    // A zero int and a zero byte are written ahead of the code byte.
    w.writeInt(0);
    w.writeUint8(0);
    w.writeByte(code);
    return w;
  }

}
