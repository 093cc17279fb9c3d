/*
 * Models one AMQP-typed value as a mutable tree node and converts it between that tree, the binary
 * wire form and a JSON text form. A node holds a type code, its raw value bytes, an optional
 * descriptor node and, for lists, maps and arrays, an ordered set of child nodes. The ofX
 * factories pick the narrowest type code for a Java value, and the asX accessors turn stored bytes
 * back into Java values, throwing CodecException 604 when the code does not match. encode() and
 * decode() walk the tree depth-first through the header and body helpers. toJson and fromJson
 * recurse through children and descriptors the same way, using a JsonCursor.
 */
package IxriRo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A node is either a scalar whose bytes sit in value or a compound whose elements sit in children.
 * Maps keep keys and values as alternating children, so a map with n entries has 2n children.
 */
public class AmqpValue
{
    /**
     * The descriptor of the AMQP value
     */
    private AmqpValue descriptor = null;

    /**
     * Type identifier for the value
     */
    private int type = -1;

    /**
     * The fixed portion of the value.
     */
    private byte[] value = null;

    /**
     * Children values for a list, array and map.
     */
    private Vector children = null;

    /**
     * Construct an empty value node.
     */
    public AmqpValue()
    {
    }

    /**
     * Create an AMQP value with the given type and value bytes.
     * 
     * @param type
     *            The type of the value.
     * @param value
     *            The value bytes.
     */
    public AmqpValue(int type, byte[] value)
    {
        // The byte array is kept by reference, not copied, so later changes to the caller's array
        // show through getValue and encode.
        this.descriptor = null;
        this.type = type;
        this.value = value;
        this.children = null;
    }

    /**
     * Return the format code of the type.
     * 
     * @return the format code of the type.
     */
    public int formatCode()
    {
        // Reduces a type code to its high nibble, which selects the width class used by decodeBody
        // and encodeBody. For example, 161 (0xA1) gives 160. A two-byte code such as 0x5F01 keeps
        // the high nibble of its first byte, giving 0x50 (80).
        return type > 0xFF ? (type & 0xF000) >> 8 : type & 0xF0;
    }

    /**
     * Whether it is an array type.
     * 
     * @return True for array type.
     */
    public boolean isArrayType()
    {
        int fc = formatCode();
        // Format codes 224 and 240 are the array forms whose size and count fields are one byte
        // and four bytes wide.
        return (fc == 224 || fc == 240);
    }

    /**
     * Whether it is a list type.
     * 
     * @return True for list type.
     */
    public boolean isListType()
    {
        int fc = formatCode();
        // Only the high nibble is compared, so the map codes 193 and 209 also pass this test. This
        // is why encode() and asMap handle maps through the list paths.
        return (fc == 192 || fc == 208);
    }

    /**
     * Whether it is a map type.
     * 
     * @return True for map type.
     */
    public boolean isMapType()
    {
        // Unlike the list and array tests, this compares the whole type code, so it can tell maps
        // apart from lists.
        return (type == 193 || type == 209);
    }

    /**
     * Get the number of children. For array, list and map.
     * 
     * @return The number of children.
     */
    public int childCount()
    {
        return (children == null ? 0 : children.size());
    }

    /**
     * Get the type identifier.
     * 
     * @return The type identifier.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Get the value bytes.
     * 
     * @return The value bytes.
     */
    public byte[] getValue()
    {
        return value;
    }

    /**
     * Get the descriptor AmqpValue of the value.
     * 
     * @return The Descriptor of the value.
     */
    public AmqpValue getDescriptor()
    {
        return descriptor;
    }

    /**
     * Get the child AmqpValue by its index
     * 
     * @param index
     *            The 0 based index of the child.
     * @return The child AmqpValue
     */
    public AmqpValue getChild(int index)
    {
        if (children == null || index >= children.size())
            return null;
        // A negative index is not caught here, and Vector.get throws
        // ArrayIndexOutOfBoundsException for it. Slots padded by setChild return null.
        return (AmqpValue) children.get(index);
    }

    /**
     * Whether has a non null child of the given index.
     * 
     * @param index
     *            The 0 based index of the child.
     * @return True for has non null child.
     */
    public boolean hasNonNullChild(int index)
    {
        // Returns false for a missing index, a Java null slot or an AMQP null node (type 64),
        // treating all three alike.
        return getChild(index) != null && getChild(index).isNull() == false;
    }

    /**
     * Get the encoded bytes length of the value.
     * 
     * @return The encoded bytes length.
     */
    public long encodedLength()
    {
        // Builds the full encoding just to measure it, so the cost grows with the size of the
        // subtree. readJsonValue uses it to choose between the short and long compound codes.
        return encode().length;
    }

    /**
     * Reset the AMQP value to empty status.
     */
    public void reset()
    {
        // Returns the node to the state of the no-argument constructor and drops any subtree.
        descriptor = null;
        type = -1;
        value = null;
        children = null;
    }

    /**
     * Set the child AmqpValue by its index.
     * 
     * @param child
     *            The child to be set.
     * @param index
     *            The 0 based index of the child.
     */
    public void setChild(AmqpValue child, int index)
    {
        if (this.children == null)
        {
            this.children = new Vector();
        }

        // Pads with null slots up to the index, so setChild(x, 3) on an empty node leaves children
        // 0 to 2 null. List encoding writes each such null slot as the null constructor 64.
        while (this.children.size() <= index)
        {
            this.children.add(null);
        }

        // Replaces whatever was at the slot. A negative index makes setElementAt throw.
        this.children.setElementAt(child, index);
    }

    /**
     * Set the descriptor of the value.
     * 
     * @param value
     *            The AmqpValue of the descriptor.
     */
    public void setDescriptor(AmqpValue value)
    {
        this.descriptor = value;
    }

    /**
     * Set the type identifier of the value.
     * 
     * @param type
     *            The type identifier.
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Set the bytes of the value.
     * 
     * @param value
     *            The bytes of the value.
     */
    public void setValue(byte[] value)
    {
        this.value = value;
    }



    public boolean isNull()
    {
        // Only the exact null code counts. A Java null reference is a separate case, which the xOr
        // helpers check for on their own.
        return (type == 64);
    }

    public boolean isBoolean()
    {
        return (type == 65
            || type == 66 || type == 86);
    }

    /**
     * Three codes hold booleans. 65 and 66 carry the value in the code itself with no bytes. 86
     * has a one-byte body in which only the byte 1 means true, so a body byte of 2 reads as false.
     */
    public boolean asBoolean()
    {
        if (type == 65)
            return true;
        if (type == 66)
            return false;
        if (type == 86)
            return value[0] == 1;

        throw new CodecException(604,
            "Cannot convert to boolean.");
    }

    public boolean isUbyte()
    {
        return (type == 80);
    }

    public int asUbyte()
    {
        // The mask turns the signed Java byte into 0..255, so a stored 0xFF reads as 255 rather
        // than -1.
        if (type == 80)
            return value[0] & 0xFF;

        throw new CodecException(604,
            "Cannot convert to ubyte.");
    }

    public boolean isUshort()
    {
        return (type == 96);
    }

    public int asUshort()
    {
        // The 0xFFFF mask keeps the result in 0..65535 whatever sign ByteCodec.toInt gives the two
        // bytes.
        if (type == 96)
            return ByteCodec.toInt(value, 0, 2) & 0xFFFF;

        throw new CodecException(604,
            "Cannot convert to ushort.");
    }

    public boolean isUint()
    {
        return (type == 67
            || type == 82 || type == 112);
    }

    public long asUint()
    {
        // There are three encodings. Code 67 is zero with no body, 82 is a single unsigned byte,
        // and 112 is four bytes. The long mask makes four 0xFF bytes read as 4294967295 instead of
        // -1.
        if (type == 67)
            return 0;
        if (type == 82)
            return value[0] & 0xFF;
        if (type == 112)
            return 0xFFFFFFFFL & (long) ByteCodec.toInt(value, 0, 4);

        throw new CodecException(604,
            "Cannot convert to uint.");
    }

    public boolean isUlong()
    {
        return (type == 68
            || type == 83 || type == 128);
    }

    public long asUlong()
    {
        // Uses the same three-way split as asUint, with codes 68, 83 and 128. The eight-byte form
        // is returned as the Java long that ByteCodec.toLong produces.
        if (type == 68)
            return 0;
        if (type == 83)
            return value[0] & 0xFF;
        if (type == 128)
            return ByteCodec.toLong(value, 0, 8);

        throw new CodecException(604,
            "Cannot convert to ulong.");
    }

    public boolean isByte()
    {
        return (type == 81);
    }

    public byte asByte()
    {
        if (type == 81)
            return value[0];

        throw new CodecException(604,
            "Cannot convert to byte.");
    }

    public boolean isShort()
    {
        return (type == 97);
    }

    public short asShort()
    {
        if (type == 97)
            return (short) ByteCodec.toInt(value, 0, 2);

        throw new CodecException(604,
            "Cannot convert to short.");
    }

    public boolean isInt()
    {
        return (type == 84 || type == 113);
    }

    public int asInt()
    {
        // The one-byte form 84 holds a signed byte, so a stored 0xFF reads as -1. Code 113 holds
        // four bytes.
        if (type == 84)
            return value[0];
        if (type == 113)
            return ByteCodec.toInt(value, 0, 4);

        throw new CodecException(604,
            "Cannot convert to int.");
    }

    public boolean isLong()
    {
        return (type == 85 || type == 129);
    }

    public long asLong()
    {
        // Code 85 is one signed byte widened to long, so 0x80 reads as -128. Code 129 holds eight
        // bytes.
        if (type == 85)
            return value[0];
        if (type == 129)
            return ByteCodec.toLong(value, 0, 8);

        throw new CodecException(604,
            "Cannot convert to long.");
    }

    public float asFloat()
    {
        // Only type 114 is accepted. bytesToFloat also requires exactly four bytes and throws
        // CodecException 202 otherwise.
        if (type == 114)
            return bytesToFloat(value);

        throw new CodecException(604,
            "Cannot convert to float.");
    }

    public double asDouble()
    {
        if (type == 130)
            return bytesToDouble(value);

        throw new CodecException(604,
            "Cannot convert to double.");
    }

    public byte[] asDecimal()
    {
        // The length test runs before the type test. A value of 4, 8 or 16 bytes still fails
        // unless its code is 116, 132 or 148. The bytes are returned without interpretation.
        if (value.length != 32 / 8 && value.length != 64 / 8
            && value.length != 128 / 8)
            throw new CodecException(604,
                "Cannot convert to decimal.");

        if (type == 116 || type == 132
            || type == 148)
            return value;

        throw new CodecException(604,
            "Cannot convert to decimal.");
    }

    public char asChar()
    {
        // The char is stored as four UTF-32BE bytes (see charBytes), and only the first Java char
        // of the decoded text is returned.
        if (type == 115)
            return bytesToChar(value);

        throw new CodecException(604,
            "Cannot convert to char.");
    }

    public String asUuid()
    {
        // As decoded, type 152 holds sixteen raw bytes. The result is ByteCodec.toHex of those
        // bytes.
        if (type == 152)
            return ByteCodec.toHex(value);

        throw new CodecException(604,
            "Cannot convert to UUID.");
    }

    public byte[] asBinary()
    {
        // Codes 160 and 176 differ only in the width of the length prefix on the wire. The stored
        // bytes are the payload alone, without that prefix.
        if (type == 160 || type == 176)
            return value;

        throw new CodecException(604,
            "Cannot convert to binary.");
    }

    public boolean isString()
    {
        return (type == 161 || type == 177);
    }

    public String asString()
    {
        // Codes 161 and 177 are the short and long string forms. Symbol codes 163 and 179 are
        // refused here, even though asSymbol decodes their bytes with the same
        // ByteCodec.decodeString call.
        if (type != 161 && type != 177)
        {
            throw new CodecException(604,
                "Cannot convert to string.");
        }

        return ByteCodec.decodeString(value);
    }

    public boolean isSymbol()
    {
        return (type == 163 || type == 179);
    }

    public String asSymbol()
    {
        if (type != 163 && type != 179)
        {
            throw new CodecException(604,
                "Cannot convert to symbol.");
        }

        return ByteCodec.decodeString(value);
    }

    public String[] asSymbolArray()
    {
        // Returns null for an AMQP null. A lone symbol gives a one-element array, and an array
        // node gives one entry per child. Any non-symbol, whether lone or an element, throws
        // CodecException 604 from asSymbol.
        if (isNull())
            return null;

        if (!isArrayType())
        {
            String[] keys = new String[1];
            keys[0] = asSymbol();
            return keys;
        }

        String[] keys = new String[childCount()];
        for (int i = 0; i < childCount(); i++)
        {
            keys[i] = getChild(i).asSymbol();
        }

        return keys;
    }

    public Hashtable asMap()
    {
        if (isNull())
            return null;

        // isListType is also true for the map codes 193 and 209. So lists and maps are both
        // accepted if they hold an even number of children, read as key, value pairs. An odd count
        // such as 3 throws CodecException 604.
        if (!isListType() || childCount() % 2 != 0)
        {
            throw new CodecException(604,
                "Parse Map Failed.");
        }

        Hashtable map = new Hashtable();
        for (int i = 0; i < childCount(); i += 2)
        {
            // Both key and value must be symbols. A pair with a string or numeric value throws
            // from asSymbol, and no partial map is returned.
            MapSupport.put(map, getChild(i).asSymbol(), getChild(i + 1)
                .asSymbol());
        }

        return map;
    }


    public boolean isTimestamp()
    {
        return (type == 131);
    }

    public long asTimestamp()
    {
        if (type == 131)
            return ByteCodec.toLong(value, 0, 8);

        throw new CodecException(604,
            "Cannot convert to timestamp.");
    }

    public long descriptorCode()
    {
        // Returns 0 when there is no descriptor. A descriptor that is not a ulong, such as a
        // symbol, makes asUlong throw CodecException 604.
        if (descriptor != null)
            return descriptor.asUlong();

        return 0;
    }


    public static AmqpValue nullValue()
    {
        // Type 64 has no body, so value stays null and encoding emits only the constructor byte.
        AmqpValue node = new AmqpValue(64, null);
        return node;
    }

    public static AmqpValue ofBoolean(boolean booleanValue)
    {
        // This factory always uses the bodiless codes 65 and 66, never the one-byte form 86, which
        // only appears when decoding reads it.
        AmqpValue node = new AmqpValue(
            booleanValue ? 65 : 66,
            null);
        return node;
    }

    public static AmqpValue ofUbyte(int ubyteValue)
    {
        // Only the low eight bits are kept, so ofUbyte(256) stores 0 and ofUbyte(-1) stores the
        // byte that asUbyte reads as 255.
        AmqpValue node = new AmqpValue(80,
            new byte[] { (byte) (ubyteValue & 0xFF) });
        return node;
    }

    public static AmqpValue ofUshort(int ushortValue)
    {
        // The mask keeps the low sixteen bits before ByteCodec.toBytes writes two bytes, so 65536
        // wraps to 0.
        AmqpValue node = new AmqpValue(96,
                toBytes(0xFFFF & ushortValue, 2));
        return node;
    }

    public static AmqpValue ofUint(long uint)
    {
        // Picks the narrowest encoding. 0 gives code 67 with no body. 1 to 255 give code 82 with
        // one byte, so ofUint(200) stores the single byte 200. Anything else, including negatives,
        // gives code 112 with four bytes.
        if (uint == 0L)
            return new AmqpValue(67, null);

        if ((uint > 0 && uint <= 255))
            return new AmqpValue(82,
                new byte[] { (byte) (uint & 0xFF) });
        else
            return new AmqpValue(112,
                toBytes(~0L & uint, 4));
    }

    public static AmqpValue ofUlong(long ulong)
    {
        // Uses the same narrowing as ofUint: 0 gives 68 with no body, 1 to 255 give 83 with one
        // byte, and every other value, negatives included, gives 128 with eight bytes.
        if (ulong == 0L)
            return new AmqpValue(68, null);

        if ((ulong > 0 && ulong <= 255))
            return new AmqpValue(83,
                new byte[] { (byte) (ulong & 0xFF) });
        else
            return new AmqpValue(128,
                toBytes(ulong, 8));
    }

    public static AmqpValue ofByte(byte byteValue)
    {
        AmqpValue node = new AmqpValue(81, new byte[] { byteValue });
        return node;
    }

    public static AmqpValue ofShort(short shortValue)
    {
        AmqpValue node = new AmqpValue(97,
                toBytes(shortValue, 2));
        return node;
    }

    public static AmqpValue ofInt(int intValue)
    {
        // The one-byte code 84 is used for -126 through 127, because the lower bound is exclusive.
        // ofInt(100) stores one byte, while ofInt(-127) and ofInt(128) take the four-byte code
        // 113.
        if (intValue > -127 && intValue < 128)
            return new AmqpValue(84, new byte[] { (byte) intValue });

        return new AmqpValue(113,
                toBytes(intValue, 4));
    }

    public static AmqpValue ofLong(long longValue)
    {
        // Uses the same bounds as ofInt. -126 through 127 use one byte under code 85, and anything
        // else takes eight bytes under code 129.
        if (longValue > -127L && longValue < 128L)
            return new AmqpValue(85,
                new byte[] { (byte) longValue });

        return new AmqpValue(129,
                toBytes(longValue, 8));
    }

    public static AmqpValue ofFloat(float floatValue)
    {
        // floatBytes writes the IEEE 754 single-precision bits big-endian, so the body is always
        // four bytes.
        return new AmqpValue(114,
                floatBytes(floatValue));
    }

    public static AmqpValue ofDouble(double doubleValue)
    {
        return new AmqpValue(130,
                doubleBytes(doubleValue));
    }

    public static AmqpValue ofDecimal(byte[] decValue)
    {
        // The code is chosen from the byte count alone: 4, 8 or 16 bytes give 116, 132 or 148. Any
        // other length returns null rather than throwing. The array is stored without copying.
        if (decValue.length == 32 / 8)
            return new AmqpValue(116, decValue);
        
        if (decValue.length == 64 / 8)
            return new AmqpValue(132, decValue);
        
        if (decValue.length == 128 / 8)
            return new AmqpValue(148, decValue);
        
        return null;
    }

    public static AmqpValue ofChar(char charValue)
    {
        // charBytes yields four bytes, which matches the four-byte body that decodeFixed reads for
        // format code 112, the class of code 115.
        AmqpValue node = new AmqpValue(115, 
                charBytes(charValue));
        return node;
    }

    public static AmqpValue ofTimestamp(long timestampValue)
    {
        // The long is written as eight bytes with no unit conversion, and asTimestamp returns the
        // same number.
        AmqpValue node = new AmqpValue(131,
                toBytes(timestampValue, 8));
        return node;
    }

    public static AmqpValue ofUuid(String uuidString)
    {
        // Dashes are dropped before hex decoding. The grouped 8-4-4-4-12 form and the same 32
        // digits without dashes therefore reach ByteCodec.fromHex as identical text.
        TextBuilder sb = new TextBuilder();

        for (int i = 0; i < uuidString.length(); i++)
        {
            if (uuidString.charAt(i) == '-')
                continue;

            sb.append(uuidString.charAt(i) + "");
        }

        AmqpValue node = new AmqpValue(152,
            ByteCodec.fromHex(sb.getText()));
        return node;
    }

    public static AmqpValue ofBinary(byte[] binaryValue)
    {
        // Arrays shorter than 255 bytes use code 160 with a one-byte length prefix. Those of 255
        // bytes or more use 176 with a four-byte prefix.
        if (binaryValue.length < 255)
            return new AmqpValue(160, binaryValue);

        return new AmqpValue(176, binaryValue);            
    }

    public static AmqpValue ofString(String stringValue)
    {
        // The width is chosen from the encoded byte length, not the character count. A
        // 200-character string that encodes to more than 254 bytes therefore takes the long code
        // 177.
        byte [] buf = ByteCodec.encodeString(stringValue);

        if (buf.length < 255)
        {
            return new AmqpValue(161, buf);            
        }

        return new AmqpValue(177, buf);            
    }

    public static AmqpValue ofSymbol(String symbolValue)
    {
        // The width test here uses the character count of symbolValue before encoding, whereas
        // ofString tests the encoded bytes.
        if (symbolValue.length() < 255)
        {
            AmqpValue node = new AmqpValue(163,
                ByteCodec.encodeSymbol(symbolValue));

            return node;
        }

        AmqpValue node = new AmqpValue(179,
            ByteCodec.encodeSymbol(symbolValue));

        return node;
    }

    
    /**
     * The xOr helpers are instance methods that read only their argument and ignore this node's
     * own state. A Java null or an AMQP null (type 64) yields the default. Any other type mismatch
     * still throws CodecException 604 from the asX call.
     */
    public String stringOr(AmqpValue node, String def)
    {
        if (node == null)
            return def;
        
        if (node.getType() == 64)
            return def;
        
        return node.asString();
    }
    
    public long uintOr(AmqpValue node, long def)
    {
        if (node == null)
            return def;
        
        if (node.getType() == 64)
            return def;
        
        return node.asUint();
    }
    
    public int ushortOr(AmqpValue node, int def)
    {
        if (node == null)
            return def;
        
        if (node.getType() == 64)
            return def;
        
        return node.asUshort();
    }
    
    
    /**
     * There is no default parameter, so both kinds of null give null.
     */
    public String[] symbolArrayOr(AmqpValue node)
    {
        if (node == null)
            return null;
        
        if (node.getType() == 64)
            return null;
        
        return node.asSymbolArray();
    }

    
    public Hashtable mapOr(AmqpValue node)
    {
        if (node == null)
            return null;

        if (node.getType() == 64)
            return null;

        return node.asMap();
    }

    public boolean booleanOr(AmqpValue node, boolean def)
    {
        if (node == null)
            return def;

        if (node.getType() == 64)
            return def;

        return node.asBoolean();
    }
    
    /**
     * The fallback for both kinds of null is fixed at 0 rather than passed in.
     */
    public int ubyteOr(AmqpValue node)
    {
        if (node == null)
            return 0;

        if (node.getType() == 64)
            return 0;

        return node.asUbyte();
    }

    public long ulongOr(AmqpValue node, long def)
    {
        if (node == null)
            return def;

        if (node.getType() == 64)
            return def;

        return node.asUlong();
    }

    public byte[] binaryOr(AmqpValue node)
    {
        if (node == null)
            return null;

        if (node.getType() == 64)
            return null;

        return node.asBinary();
    }
    
    
    public String symbolOr(AmqpValue node, String def)
    {
        if (node == null)
            return def;
        
        if (node.getType() == 64)
            return def;
        
        return node.asSymbol();
    }

    public long timestampOr(AmqpValue node, long def)
    {
        if (node == null)
            return def;

        if (node.getType() == 64)
            return def;

        return node.asTimestamp();
    }

    /**
     * Produces a text-only view of a node whose code is exactly a map code (193 or 209). A Java
     * null, an AMQP null, a list or any other type yields an empty Hashtable instead of an error.
     */
    public static Hashtable toHashtable(AmqpValue node)
    {
        if (node == null || node.isNull() || !node.isMapType())
        {
            return new Hashtable();
        }

        Hashtable map = new Hashtable();

        for (int i = 0; i < node.childCount(); i+=2)
        {
            AmqpValue keyNode = node.getChild(i);
            AmqpValue valueNode = node.getChild(i + 1);

            String key = "";
            if (keyNode.isString())
                key = keyNode.asString();
            else if (keyNode.isSymbol())
                key = keyNode.asSymbol();
            else // keys that are neither string nor symbol are skipped
                continue;

            String value = "";

            // Values are rendered as text by trying the type tests in order. An AMQP null becomes
            // "(null)", booleans become true or false, and integers their decimal form, so a uint
            // with code 82 and byte 7 gives "7". Floats, doubles, chars, decimals, uuids, binaries
            // and compounds fall to the last branch, e.g. "unsupported type(114)" for a float.
            if (valueNode.isNull())
                value = "(null)";
            else if (valueNode.isBoolean())
                value = valueNode.asBoolean() + "";
            else if (valueNode.isUbyte())
                value = valueNode.asUbyte() + "";
            else if (valueNode.isUshort())
                value = valueNode.asUshort() + "";
            else if (valueNode.isUint())
                value = valueNode.asUint() + "";
            else if (valueNode.isUlong())
                value = valueNode.asUlong() + "";
            else if (valueNode.isByte())
                value = valueNode.asByte() + "";
            else if (valueNode.isShort())
                value = valueNode.asShort() + "";
            else if (valueNode.isInt())
                value = valueNode.asInt() + "";
            else if (valueNode.isLong())
                value = valueNode.asLong() + "";
            else if (valueNode.isTimestamp())
                value = valueNode.asTimestamp() + "";
            else if (valueNode.isSymbol())
                value = valueNode.asSymbol();
            else if (valueNode.isString())
                value = valueNode.asString();
            else
                value = "unsupported type(" + valueNode.getType() + ")";

            MapSupport.put(map, key, value);
        }

        return map;
    }

    /**
     * The value byte array is shared with the source rather than duplicated. The descriptor and
     * each child are rebuilt as new nodes through recursive copyFrom calls, and a null child slot
     * stays null. Fields the source lacks are left as they were, so the result equals the source
     * only when this node starts empty, as in copy().
     */
    public void copyFrom(AmqpValue node)
    {
        setValue(node.getValue());
        setType(node.getType());
        if (node.getDescriptor() != null)
        {
            setDescriptor(new AmqpValue());
            getDescriptor().copyFrom(node.getDescriptor());
        }

        for (int i = 0; i < node.childCount(); i++)
        {
            AmqpValue copy = new AmqpValue();
            if (node.getChild(i) == null)
                copy = null;
            else
                copy.copyFrom(node.getChild(i));

            setChild(copy, i);
        }
    }


    /**
     * Encode the node to its binary form.
     * 
     * @return The binary form of the node.
     */
    public byte[] encode()
    {
        AmqpByteBuffer buffer = new AmqpByteBuffer();

        // The list width is re-chosen from the encoded size on every call, so encode() rewrites
        // this.type to 192 or 208. encodedLength() therefore has the same effect. Maps (193/209)
        // and arrays (224/240) get the width that their body was written with.
        if ((type == 208) || (type == 192))
        {
            byte[] elements = encodeListElements();
            type = 192;
            // The long form is needed once the elements reach 255 bytes or there are more than 255
            // children, because both fields are single bytes in the short form.
            if (!(elements.length < 255 && childCount() <= 255))
            {
                type = 208;
            }

            buffer.write(encodeHeader());
            // Example: two ubyte children encode to 2 bytes each, giving 4 element bytes. The
            // short form then writes size 5 (the elements plus the count byte) and count 2 after
            // code 192, 7 bytes in all.
            if (elements.length < 255 && childCount() <= 255)
            {
                // encoding fits into a list8
                buffer.writeByte(elements.length + 1);
                buffer.writeByte(childCount());
            }
            else
            {
                // encoding cannot fit into a list8
                buffer.writeInt(elements.length + 4);
                buffer.writeInt(childCount());
            }

            buffer.write(elements);
        }
        else
        {
            // Maps, arrays and scalars go through encodeBody, which has already written the size
            // and count fields. For a short-form body, body.length - 2 gives back the element
            // bytes used to set or clear the 0x10 bit, so 209 becomes 193 for a small map.
            byte[] body = encodeBody();
            if (isListType() || isArrayType())
                type = (type & ~0x10) | (body.length - 2 < 255 && childCount() <= 255 ? 0 : 0x10);
            // The header has to follow the type adjustment. Written earlier, its constructor byte
            // would disagree with the width of the body.
            buffer.write(encodeHeader());

            // Every code with format 64 returns a null body, so null, true, false, the zero uint
            // and ulong, and code 69 emit only their constructor.
            if (body != null)
                buffer.write(body);
        }

        return buffer.toByteArray();
    }

    /**
     * With withoutInherit set, null, boolean and string values get an empty name, which makes
     * writeJson emit them as bare JSON values. Every other listed code maps to a fixed name, and
     * an unlisted code also gives the empty name.
     */
    private String typeName(boolean withoutInherit)
    {
        if ((!withoutInherit)
            || !(type == 64 || type == 86 || type == 66 || type == 65 || type == 177 || type == 161))
        {
            switch (type)
            {
                case 64:
                    return "null";
                case 86:
                case 66:
                case 65:
                    return "boolean";
                case 67:
                case 82:
                case 112:
                    return "uint";
                case 68:
                case 83:
                case 128:
                    return "ulong";
                case 69:
                case 208:
                case 192:
                    return "list";
                case 240:
                case 224:
                    return "array";
                case 209:
                case 193:
                    return "map";
                case 80:
                    return "ubyte";
                case 96:
                    return "ushort";
                case 81:
                    return "byte";
                case 97:
                    return "short";
                case 84:
                case 113:
                    return "int";
                case 85:
                case 129:
                    return "long";
                case 131:
                    return "timestamp";
                case 114:
                    return "float";
                case 130:
                    return "double";
                case 116:
                case 132:
                case 148:
                    return "decimal";
                case 161:
                case 177:
                    return "string";
                case 160:
                case 176:
                    return "binary";
                case 152:
                    return "uuid";
                case 115:
                    return "char";
                case 163:
                case 179:
                    return "symbol";
                default:
                    return "";
            }
        }

        // for the following simple types, there is no need to print out the actual type.
        return "";
    }

    /**
     * Renders the value as JSON text and reports in isString[0] the kind passed on to JsonCursor.
     * The kinds are 4 for booleans, 3 for all numbers and timestamps, 2 for text-like values, 1
     * for compounds written as a nested array and 5 for null. 5, 4 and 2 are the kinds
     * readJsonValue tests through getDataType. An unlisted code returns an empty string and leaves
     * isString[0] at 0.
     */
    private String valueString(boolean withoutInherit, int[] isString)
    {
        switch (type)
        {
            case 86:
            case 65:
            case 66:
                {
                    isString[0] = 4;
                    return asBoolean() + "";
                }
                case 80:
                    {
                    isString[0] = 3;
                    return asUbyte() + "";
                }
                case 96:
                    {
                    isString[0] = 3;
                    return asUshort() + "";
                }                
            case 67:
            case 82:
            case 112:
                {
                    isString[0] = 3;
                    return asUint() + "";
                }
            case 68:
            case 83:
            case 128:
                {
                isString[0] = 3;
                return asUlong() + "";
            }
            case 81:
                {
                    isString[0] = 3;
                    return asByte() + "";
                }
            case 97:
                {
                    isString[0] = 3;
                    return asShort() + "";
                }            
            case 84:
            case 113:
                {
                    isString[0] = 3;
                    return asInt() + "";
                }
                case 85:
                case 129:
                    {
                    isString[0] = 3;
                    return asLong() + "";
                }
            case 114:
                {
                    isString[0] = 3;
                    return asFloat() + "";
                }
            case 130:
                {
                    isString[0] = 3;
                    return asDouble() + "";
                }
            case 131:
                {
                    isString[0] = 3;
                    return asTimestamp() + "";
                }
            case 115:
                {
                    isString[0] = 2;
                    return asChar() + "";
                }
            case 161:
            case 177:
                {
                    isString[0] = 2;
                    return asString();
                }
            case 160:
            case 176:
                {
                    isString[0] = 2;
                    // Binary and decimal bytes become ByteCodec.toHex text, which readJsonValue
                    // turns back into bytes with ByteCodec.fromHex.
                    return ByteCodec.toHex(asBinary());
                }
                case 152:
                {
                    isString[0] = 2;
                    return asUuid();
                }
            case 179:
            case 163:
                {
                    isString[0] = 2;
                    return asSymbol();
                }
            case 116:
            case 132:
            case 148:
                {
                    isString[0] = 2;
                    return ByteCodec.toHex(asDecimal());
                }
            case 69:
            case 208:
            case 192:
            case 209:
            case 193:
            case 240:
            case 224:
                {
                    isString[0] = 1;
                    // Lists, maps and arrays all become a flat JSON array of their children's own
                    // toJson text, so a map with one entry gives a two-element array of key then
                    // value. A null slot is written as a JSON null.
                    JsonCursor cursor = new JsonCursor(null, new Object());
                    cursor.startArray();
                    for (int i = 0; i < childCount(); i++)
                    {
                        if (getChild(i) == null)
                        {
                            cursor.addValue(null, 5);
                        }
                        else
                        {
                            cursor.addJson(getChild(i).toJson(withoutInherit));
                        }
                    }
                    cursor.endArray();
                    return cursor.getText();
                }
            case 64:
                {
                    isString[0] = 5;
                    return "null";
                }
            default:
                return "";
        }
    }

    /**
     * Chooses one of three shapes. With no descriptor and a type name it writes an object with
     * type and value fields. With no descriptor and an empty name it writes the bare value. With a
     * descriptor, toJson has already opened the enclosing object, so only the fields are added to
     * it.
     */
    private void writeJson(JsonCursor cursor, boolean withoutInherit)
    {
        String type = typeName(withoutInherit);
        int[] isString = new int[1];
        String value = valueString(withoutInherit, isString);

        if (descriptor == null && !ByteCodec.isEmpty(type))
            cursor.startObject();

        if (ByteCodec.isEmpty(type))
        {
            if (descriptor == null)
            {
                cursor.addValue(value, isString[0]);
            }
            else
            {
                cursor.addField("value", value, isString[0]);
            }
        }
        else
        {
            // The type name is always added with kind 2, so it is written as a JSON string.
            cursor.addField("type", type, 2);
            cursor.addField("value", value, isString[0]);
        }

        if (descriptor == null && !ByteCodec.isEmpty(type))
            cursor.endObject();
    }

    /**
     * A described value becomes one object: its descriptor field holds the descriptor's own toJson
     * text, added with kind 6, and writeJson's fields follow. A string with withoutInherit set and
     * a descriptor thus gets only descriptor and value fields.
     */
    public String toJson(boolean withoutInherit)
    {
        JsonCursor cursor = new JsonCursor(null, new Object());
        if (descriptor == null)
            writeJson(cursor, withoutInherit);

        if (descriptor != null)
        {
            cursor.startObject();
            cursor.addKey("descriptor");
            cursor.addValue(descriptor.toJson(withoutInherit),
                6);

            writeJson(cursor, withoutInherit);

            cursor.endObject();
        }

        return cursor.getText();
    }

    /**
     * Fills this node in place from JSON text parsed into a JsonCursor whose paths start at /json.
     * A descriptor, if present, is built by a recursive fromJson on the descriptor's own text
     * before the value is read. Child slots beyond those the JSON sets keep whatever they held.
     */
    public void fromJson(String json)
    {
        JsonCursor cursor = new JsonCursor(null, new Object());
        // Nested descriptors and children are handed back to fromJson as the text getValue returns
        // for them under this option and JSON mode.
        cursor.setOption("ShowXTextForComplexElement=true");
        cursor.setJsonMode(true);
        cursor.setText(json);
        cursor.parse();
        if (!hasDescriptor(cursor))
        {
            readJsonValue(cursor);
        }

        if (hasDescriptor(cursor))
        {
            descriptor = new AmqpValue();
            descriptor.fromJson(readString(cursor, "/json/descriptor"));
            readJsonValue(cursor);
        }
    }

    /**
     * A type field marks the typed object form that writeJson produces. Without it, only null,
     * boolean and string are accepted, the same kinds that typeName leaves unnamed when
     * withoutInherit is set.
     */
    private void readJsonValue(JsonCursor cursor)
    {
        if (cursor.exists("/json/type"))
        {
            cursor.select("/json/type");
            String type = unescapeJson(cursor.getValue());

            cursor.select("/json/value");

            if (type.equals("list") || type.equals("map")
                || type.equals("array"))
            {
                // Child i is read from the 1-based path /json/value/[i+1], and each child is
                // parsed recursively from its own text.
                Vector children = cursor.getChildren();

                for (int i = 0; i < children.size(); i++)
                {
                    AmqpValue child = new AmqpValue();
                    child.fromJson(readString(cursor, "/json/value/[" + (i + 1)
                        + "]"));
                    setChild(child, i);
                }

                // The size test runs after the children are added and this.type is set to the
                // short form of the JSON type name. Both the child count and the encoded length
                // must be under 255 for the short form.
                this.type = type.equals("list") ? 192 : type.equals("map") ? 193 : 224;
                // The test counts the header and size bytes, so a list whose elements take 252
                // bytes encodes to 255 and is set to 208 here. encode() later re-chooses the width
                // from the element bytes alone and would write that list in the short form.
                boolean standardEncoding = childCount() < 0xFF
                    && encodedLength() < 0xFF;

                if (type.equals("list"))
                    this.type = standardEncoding ? 192
                        : 208;
                if (type.equals("map"))
                    this.type = standardEncoding ? 193
                        : 209;
                if (type.equals("array"))
                    this.type = standardEncoding ? 224
                        : 240;
            }
            else
            {
                String value = unescapeJson(cursor.getValue());

                if ("ubyte".equals(type))
                {
                    this.type = 80;
                    this.value = new byte[1];
                    // The parsed number is masked to its low eight bits for both ubyte and byte. A
                    // parsed 300 stores 44, and -1 stores 0xFF, which asUbyte reads as 255 and
                    // asByte as -1.
                    this.value[0] = (byte)(ByteCodec.parseInt(value) & 0xFF);
                }
                else if ("byte".equals(type))
                {
                    this.type = 81;
                    this.value = new byte[1];
                    this.value[0] = (byte)(ByteCodec.parseInt(value) & 0xFF);
                }
                else if ("ushort".equals(type))
                {
                    this.type = 96;
                    this.value = toBytes(0xFFFF & ByteCodec.parseInt(value), 2);
                }
                else if ("short".equals(type))
                {
                    this.type = 97;
                    this.value = toBytes(0xFFFF & ByteCodec.parseInt(value), 2);
                }
                else if ("uint".equals(type))
                {
                    // The integer widths go through the factories, so the narrowest code is chosen
                    // just as when building from Java. The int path casts the parsed long to int
                    // first and keeps only its low 32 bits.
                    copyFrom(ofUint(Long.parseLong(value)));
                }
                else if ("int".equals(type))
                {
                    copyFrom(ofInt((int) Long.parseLong(value)));
                }
                else if ("ulong".equals(type))
                {
                    copyFrom(ofUlong(Long.parseLong(value)));
                }
                else if ("long".equals(type))
                {
                    copyFrom(ofLong(Long.parseLong(value)));
                }
                else if ("timestamp".equals(type))
                {
                    long timestamp = Long.parseLong(value);
                    this.type = 131;
                    this.value = toBytes(timestamp, 8);
                }
                else if ("binary".equals(type))
                {
                    this.value = ByteCodec.fromHex(value);
                    // Binary, symbol and string switch to their long code once the decoded or
                    // encoded bytes reach 255.
                    this.type = this.value.length < 255 ? 160 : 176;
                }
                else if ("symbol".equals(type))
                {
                    this.value = ByteCodec.encodeSymbol(value);
                    this.type = this.value.length < 255 ? 163 : 179;
                }
                else if ("null".equals(type))
                {
                    this.value = null;
                    this.type = 64;
                }
                else if ("boolean".equals(type))
                {
                    this.value = null;
                    this.type = value.equals("true") ? 65
                        : 66;
                }
                else if ("string".equals(type))
                {
                    this.value = ByteCodec.encodeString(value);
                    this.type = this.value.length < 255 ? 161 : 177;
                }
                else if ("float".equals(type))
                {
                    this.value = floatBytes(Float.parseFloat(value));
                    this.type = 114;
                }
                else if ("double".equals(type))
                {
                    this.value = doubleBytes(Double.parseDouble(value));
                    this.type = 130;
                }
                else if ("decimal".equals(type))
                {
                    this.value = ByteCodec.fromHex(value);
                    // Only 4, 8 or 16 decoded bytes set a decimal code. Other lengths store the
                    // bytes but leave this.type as it was.
                    if (this.value.length == 32 / 8)
                    {
                        this.type = 116;
                    }
                    else if (this.value.length == 64 / 8)
                    {
                        this.type = 132;
                    }
                    else if (this.value.length == 128 / 8)
                    {
                        this.type = 148;
                    }
                }
                else if ("char".equals(type))
                {
                    // Only the first character of the text is kept, and an empty value makes
                    // charAt throw StringIndexOutOfBoundsException.
                    this.value = charBytes(value.charAt(0));
                    this.type = 115;
                }
                else if ("uuid".equals(type))
                {
                    // The text reaches ByteCodec.fromHex as is, without the dash removal that
                    // ofUuid performs.
                    this.value = ByteCodec.fromHex(value);
                    this.type = 152;
                }
                else
                {
                    throw new CodecException(202,
                        "Unsupported json type.");
                }
            }
        }
        else
        {
            // An untyped value sits under value when it appears next to a descriptor. Otherwise it
            // is the whole document.
            if (cursor.exists("/json/value"))
            {
                cursor.select("/json/value");
            }
            else
            {
                cursor.select("/");
            }

            int type = cursor.getDataType();
            // Numbers are refused here. A bare 5 fails with CodecException 202, while an object
            // with type uint and value 5 is accepted by the typed branch.
            if (type == 5)
            {
                this.type = 64;
            }
            else if (type == 4)
            {
                // The boolean is true only when the raw text equals true; any other text gives
                // false (66).
                this.type = cursor.getValue().equals("true") ? 65
                    : 66;
            }
            else if (type == 2)
            {
                this.value = ByteCodec.encodeString(unescapeJson(cursor
                    .getValue()));
                this.type = this.value.length < 255 ? 161 : 177;
            }
            else
            {
                throw new CodecException(202,
                    "Unsupported json type.");
            }
        }
    }

    private boolean hasDescriptor(JsonCursor cursor)
    {
        return cursor.exists("/json/descriptor");
    }

    private String readString(JsonCursor cursor, String xpath)
    {
        cursor.select(xpath);
        return cursor.getValue();
    }

    /**
     * Text not wrapped in double quotes, such as numbers and true, is returned unchanged. Quoted
     * text loses its quotes and has its JSON escapes resolved. For "a\nb" the loop copies a, turns
     * the escape into a newline, then copies the trailing b.
     */
    private String unescapeJson(String input)
    {
        int start = 0;
        int end = input.length();

        // trim the head and foot quotation
        if (start < end && input.charAt(start) == '"'
            && input.charAt(end - 1) == '"')
        {
            start += 1;
            end -= 1;
        }
        else
        {
            return input;
        }

        // Two quotes with nothing between them, or a lone quote character, give the empty string.
        if (end - start < 1)
            return "";

        int index = input.indexOf('\\', start);
        if (index < 0)
        {
            // no need to convert escaped character.
            return ByteCodec.substring(input, start, end);
        }

        StringBuffer buffer = new StringBuffer();
        while (index >= 0)
        {
            if (start < index)
                buffer.append(ByteCodec.substring(input, start, index));

            // index moves onto the escape letter and start moves past it, so copying resumes after
            // the two-character sequence.
            index++;
            start = index + 1;
            if (index >= end)
            {
                // a trailing backslash is kept as is
                buffer.append('\\');
                break;
            }

            char ch = input.charAt(index);
            switch (ch)
            {
                case '"':
                case '\\':
                case '/':
                    buffer.append(ch);
                    break;
                case 'b':
                    buffer.append('\b');
                    break;
                case 'f':
                    buffer.append('\f');
                    break;
                case 'n':
                    buffer.append('\n');
                    break;
                case 'r':
                    buffer.append('\r');
                    break;
                case 't':
                    buffer.append('\t');
                    break;
                case 'u':
                    if (index + 4 < end)
                    {
                        byte[] bytes = new byte[2];
                        bytes[0] = (byte) (Integer.parseInt(ByteCodec.substring(input,
                            index + 1, index + 3), 16) & 0xFF);
                        bytes[1] = (byte) (Integer.parseInt(ByteCodec.substring(input,
                            index + 3, index + 5), 16) & 0xFF);
                        buffer.append((char) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF)));
                        start += 4;
                        break;
                    }
                    // too few digits: keep the sequence as is
                default:
                    // An escape that is not listed, such as \q, keeps both the backslash and the
                    // letter.
                    buffer.append('\\');
                    buffer.append(ch);
                    break;
            }// switch

            index = input.indexOf('\\', start);
        }

        // Copies whatever follows the last escape, up to but not including the closing quote.
        if (start < end)
            buffer.append(ByteCodec.substring(input, start, end));

        return buffer.toString();
    }

    /**
     * Reads one complete value from the buffer's current position and leaves the position just
     * after it. Compound codes replace the children and scalar codes replace the value bytes. A
     * descriptor already on this node is kept when the input has none.
     */
    public void decode(AmqpByteBuffer buf)
    {
        decodeHeader(buf);  
        AmqpValue value = this;

        value.decodeBody(buf);
    }

    private void decodeHeader(AmqpByteBuffer buffer)
    {
        // A constructor byte of 0 marks a described value. The descriptor is itself a complete
        // value decoded recursively, and the real constructor byte follows it.
        int code = buffer.readByte() & 0xFF;
        if (code == 0)
        {
            descriptor = new AmqpValue();
            descriptor.decode(buffer);
            code = buffer.readByte() & 0xFF;
        }

        // codes ending in 0xF carry a second byte
        if ((code & 0x0F) == 15)
        {
            // The combined code is above 0xFF, which is what makes encodeHeader write it back as
            // two bytes.
            type = (code << 8) + (buffer.readByte() & 0xFF);
        }
        else
            type = code;
    }

    private void decodeBody(AmqpByteBuffer buffer)
    {
        int fc = formatCode();
        // Map codes share format codes 192 and 208 with lists, so a map is decoded as a list of
        // alternating key and value children.
        if (fc >= 64
            && fc <= 176)
            decodeFixed(buffer);
        else if (fc == 192 || fc == 208)
            decodeList(buffer);
        else if (fc == 224 || fc == 240)
            decodeArray(buffer);
        else
        {
            throw new CodecException(604,
                "Malformed data");
        }
    }

    private void decodeList(AmqpByteBuffer buffer)
    {
        int fmtCode = formatCode();

        // The size field includes the count field, so 1 is subtracted for the short form and 4 for
        // the long form to get the element bytes. For example, size 5 with count 2 leaves 4
        // element bytes.
        int dataLen = 0;
        int numElements = 0;
        children = new Vector();

        if (fmtCode == 192)
        {
            dataLen = buffer.readByte() & 0xFF;
            numElements = buffer.readByte() & 0xFF;
            dataLen -= 1;
        }
        else if (fmtCode == 208)
        {
            dataLen = buffer.readInt();
            numElements = buffer.readInt();
            dataLen -= 4;
        }
        else
        {
            throw new CodecException(604,
                "Malformed data.");
        }

        // Every element needs at least its constructor byte. So more elements than bytes, a
        // negative long-form field or a size past the end of the input is refused before any
        // element is read.
        if (dataLen < 0 || numElements < 0 || numElements > dataLen
            || dataLen > remaining(buffer))
            throw new CodecException(604,
                "Malformed data.");

        long startCursor = buffer.position();
        for (int i = 0; i < numElements; i++)
        {
            AmqpValue child = new AmqpValue();
            child.decode(buffer);
            children.add(child);
        }

        // The elements must use exactly the declared bytes. Fewer or more throws CodecException
        // 604.
        if ((buffer.position() - startCursor) != dataLen)
            throw new CodecException(604,
                "Malformed data.");
    }

    private void decodeFixed(AmqpByteBuffer buffer)
    {
        // The width comes from the format code alone. 64 has no body. 80, 96, 112, 128 and 144
        // read 1, 2, 4, 8 or 16 bytes. 160 and 176 read a one-byte or four-byte length followed by
        // that many bytes. Two-byte extended codes take the width of their high nibble.
        switch (formatCode())
        {
            case 64:
                {
                    value = null;
                    break;
                }
            case 80:
                {
                    value = buffer.readBytes(1);
                    break;
                }
            case 96:
                {
                    value = buffer.readBytes(2);
                    break;
                }
            case 112:
                {
                    value = buffer.readBytes(4);
                    break;
                }
            case 128:
                {
                    value = buffer.readBytes(8);
                    break;
                }
            case 144:
                {
                    value = buffer.readBytes(16);
                    break;
                }
            case 160:
                {
                    int len = buffer.readByte() & 0xFF;
                    // The declared length is checked against the bytes left before reading, so a
                    // length running past the end throws rather than reading short.
                    if (len > remaining(buffer))
                        throw new CodecException(604,
                            "Malformed data.");
                    value = buffer.readBytes(len);
                    break;
                }
            case 176:
                {
                    // The four-byte length is read as a signed int, so a length with its top bit
                    // set is negative and refused.
                    int len = buffer.readInt();
                    if (len < 0 || len > remaining(buffer))
                        throw new CodecException(604,
                            "Malformed data.");
                    value = buffer.readBytes(len);
                    break;
                }
            default:
                throw new CodecException(604,
                    "Malformed data.");
        }
    }

    private void decodeArray(AmqpByteBuffer buffer)
    {
        // Uses the same size arithmetic as decodeList, but the shared element constructor lies
        // inside the counted bytes and is read only once.
        int fmtCode = formatCode();
        int dataLen = 0;
        int numElements = 0;
        children = new Vector();

        if (fmtCode == 224)
        {
            dataLen = buffer.readByte() & 0xFF;
            numElements = buffer.readByte() & 0xFF;
            dataLen -= 1;
        }
        else if (fmtCode == 240)
        {
            dataLen = buffer.readInt();
            numElements = buffer.readInt();
            dataLen -= 4;
        }
        else
        {
            throw new CodecException(604,
                "Malformed data.");
        }

        if (dataLen < 0 || numElements < 0 || dataLen > remaining(buffer))
            throw new CodecException(604,
                "Malformed data.");

        long startCursor = buffer.position();
        
        // all elements of an array share a single header
        AmqpValue prototype = new AmqpValue();
        prototype.decodeHeader(buffer);

        // Only fixed zero-width elements may occupy no bytes; their count is still held to 255 (an
        // array8's most) or the bytes left in the input, so a tiny input cannot ask for billions.
        if (numElements > (prototype.formatCode() == 64 ? Math.max(remaining(buffer), 255) : dataLen))
            throw new CodecException(604,
                "Malformed data.");

        for (int i = 0; i < numElements; i++)
        {
            AmqpValue child = new AmqpValue();
            // Each element gets the prototype's type code and the very same descriptor object, not
            // a copy, and then only its body is read. For the boolean code 86 that body is one
            // byte per element.
            child.setType(prototype.getType());
            child.setDescriptor(prototype.getDescriptor());
            child.decodeBody(buffer);
            children.add(child);
        }

        if ((buffer.position() - startCursor) != dataLen)
            throw new CodecException(604,
                "Malformed data.");
    }

    private static long remaining(AmqpByteBuffer buffer)
    {
        // Gives the bytes between the current position and the end of the buffer. It feeds every
        // length check in the decoders.
        return buffer.size() - buffer.position();
    }

    /**
     * Writes the descriptor marker 0 and the descriptor's full encoding when one is set, then the
     * type code. Codes up to 0xFF take one byte, and extended codes above it take two.
     * encodeArrayBody reuses this to build the shared element constructor.
     */
    private byte[] encodeHeader()
    {
        AmqpByteBuffer buffer = new AmqpByteBuffer();
        if (descriptor != null)
        {
            buffer.writeByte(0);
            buffer.write(descriptor.encode());
        }
        
        if (type > 0xFF)
            buffer.writeShort(type);
        else
            buffer.writeByte(type & 0xFF);
        
        return buffer.toByteArray();
    }

    /**
     * Encode the body of the AMQP value to its binary form.
     */
    protected byte[] encodeBody()
    {
        // The dispatch mirrors decodeBody: scalar width classes 64 to 176, list and map classes
        // 192 and 208, array classes 224 and 240. Any other format code throws CodecException 604.
        int fc = formatCode();
        if (fc >= 64
            && fc <= 176)
            return encodeScalar();
        else if (fc == 192 || fc == 208)
            return encodeListBody();
        else if (fc == 224 || fc == 240)
            return encodeArrayBody();
        else
        {
            throw new CodecException(604,
                "Malformed data");
        }
    }

    private byte[] encodeScalar()
    {
        int fmtCode = formatCode();
        // Format 64 has no body. For widths 80 to 144 the stored bytes are written with no length,
        // so they must already have the width decodeFixed expects. 160 and 176 get a one-byte or
        // four-byte length prefix.
        if (fmtCode == 64)
            return null;

        if (fmtCode > 64
            && fmtCode <= 144)
            return value;

        if (fmtCode == 160 || fmtCode == 176)
        {
            AmqpByteBuffer buffer = new AmqpByteBuffer();
            buffer.write(toBytes(value.length, fmtCode == 160 ? 1 : 
                4));
            buffer.write(value);
            return buffer.toByteArray();
        }

        throw new CodecException(604,
            "Malformed data");
    }

    private byte[] encodeListBody()
    {
        // Reached for maps (193, 209) and for lists that are elements of an array, since encode()
        // handles list codes itself through encodeListElements. It writes the size field, the
        // count field and the elements, short or long by the same limits as encode().
        if (isListType())
        {
            AmqpByteBuffer bufferHeader = new AmqpByteBuffer();
            AmqpByteBuffer bufferEl = new AmqpByteBuffer();

            for (int i = 0; i < childCount(); i++)
            {
                AmqpValue val = (AmqpValue) (children.get(i));
                // A null slot is written as the null constructor 64, so gaps padded by setChild
                // still encode as elements.
                if (val == null)
                    bufferEl.writeByte(64);
                else
                    bufferEl.write(val.encode());
            }

            if (bufferEl.size() < 255
                && this.childCount() <= 255)
            {
                bufferHeader.writeByte(bufferEl.size() + 1);
                bufferHeader.writeByte(this.childCount());
                bufferHeader.write(bufferEl.toByteArray());
            }
            else
            {
                bufferHeader.writeInt(bufferEl.size() + 4);
                bufferHeader.writeInt(this.childCount());
                bufferHeader.write(bufferEl.toByteArray());
            }

            return bufferHeader.toByteArray();
        }

        throw new CodecException(604,
            "Malformed data");
    }

    /**
     * Produces only the joined child encodings, without size or count, so encode() can measure
     * them before it picks the list width.
     */
    private byte[] encodeListElements()
    {
        AmqpByteBuffer bufferEl = new AmqpByteBuffer();

        for (int i = 0; i < childCount(); i++)
        {
            AmqpValue val = (AmqpValue) (children.get(i));
            if (val == null)
                bufferEl.writeByte(64);
            else
                bufferEl.write(val.encode());
        }

        return bufferEl.toByteArray();
    }

    private byte[] encodeArrayBody()
    {
        if (isArrayType())
        {
            AmqpByteBuffer bufferHeader = new AmqpByteBuffer();
            AmqpByteBuffer bufferEl = new AmqpByteBuffer();

            // The shared array header comes from the first child, so children must all be of the
            // same type. Only the bodies of the children follow it; a zero-width type (null, uint0,
            // ulong0, list0) has none. Booleans share 86 with a one-byte body, as true (65) and
            // false (66) are two types. An empty array still carries an element constructor: null's
            // (64).
            byte[] head = childCount() == 0 ? new byte[] { 64 } : ((AmqpValue) (children.get(0))).encodeHeader();
            boolean booleans = childCount() > 0 && ((AmqpValue) (children.get(0))).isBoolean();
            if (booleans)
                head[head.length - 1] = 86;
            bufferEl.write(head);

            for (int i = 0; i < childCount(); i++)
            {
                AmqpValue child = (AmqpValue) (children.get(i));
                // For booleans each element becomes one byte, 1 or 0, from asBoolean. Every other
                // element contributes only what its encodeBody returns.
                byte[] temp = booleans ? new byte[] { (byte) (child.asBoolean() ? 1 : 0) } : child.encodeBody();
                if (temp != null)
                    bufferEl.write(temp);
            }

            // The size and count count the element constructor as part of the bytes. An array of
            // three ubytes has 1 + 3 = 4 element bytes, so size 5 and count 3.
            if (bufferEl.size() < 255
                && childCount() <= 255)
            {
                bufferHeader.writeByte(bufferEl.size() + 1);
                bufferHeader.writeByte(childCount());
                bufferHeader.write(bufferEl.toByteArray());
            }
            else
            {
                bufferHeader.writeInt(bufferEl.size() + 4);
                bufferHeader.writeInt(childCount());
                bufferHeader.write(bufferEl.toByteArray());
            }

            return bufferHeader.toByteArray();
        }

        throw new CodecException(604,
            "Malformed data");
    }


    /**
     * Used for the integer bodies built by the factories and fromJson, and for the length prefix
     * in encodeScalar.
     */
    private static byte[] toBytes(long value, int len)
    {
        return ByteCodec.toBytes(value, len);
    }

    private static byte[] floatBytes(float floatValue)
    {
        // The four-byte buffer is set big-endian before putFloat, so the bytes are the IEEE 754
        // bits with the most significant first.
        return ByteBuffer.allocate(32/8).order(ByteOrder.BIG_ENDIAN).putFloat(floatValue).array();
    }

    private static byte[] doubleBytes(double doubleValue)
    {
        return ByteBuffer.allocate(64/8).order(ByteOrder.BIG_ENDIAN).putDouble(doubleValue).array(); 
    }

    private static float bytesToFloat(byte[] bytes)
    {
        // Null or any length other than four throws CodecException 202 before ByteBuffer reads
        // anything.
        if ((bytes != null) && (bytes.length == 32/8))
            return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getFloat();
        else
            throw new CodecException(202,
                    "The byte array cannot be converted to float.");
    }


    private static double bytesToDouble(byte[] bytes)
    {
        // Null or any length other than eight throws CodecException 202 before ByteBuffer reads
        // anything.
        if ((bytes != null) && (bytes.length == 64/8))
            return ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN).getDouble();
        else
            throw new CodecException(202,
                    "The byte array cannot be converted to float.");
    }

    private static byte[] charBytes(char charValue)
    {
        try
        {
            // UTF-32BE gives four bytes per character, so 'A' becomes 0, 0, 0, 65. The checked
            // UnsupportedEncodingException is wrapped in CodecException.
            return (charValue + "").getBytes("UTF-32BE");
        }
        catch (Exception e)
        {
            throw new CodecException(e);
        }
    }

    private static char bytesToChar(byte[] bytes)
    {
        try
        {
            // Decodes the bytes as UTF-32BE and keeps only the first Java char, ignoring any
            // further characters.
            return new String(bytes, "UTF-32BE").charAt(0);
        }
        catch (Exception e)
        {
            throw new CodecException(e);
        }
    }
    
	public AmqpValue copy()
	{
		// Starts from a new node, so copyFrom has no earlier state to leave behind. The result has
		// its own nodes but shares each node's value byte array with the source.
		AmqpValue rv = new AmqpValue();
		rv.copyFrom(this);
		return rv;
	}
	
    /**
     * Delegates to copy() without calling super.clone, so it returns the same node-by-node copy
     * and never throws CloneNotSupportedException itself.
     */
    @Override
    public Object clone()
		throws CloneNotSupportedException
	{
		return copy();
	}	

}
