package IxriRo;

import java.nio.charset.Charset;
import java.util.Base64;

/** New outgoing SSH packets, and the text and base64 conversions the transport offers. */
final class PacketCodec {
    private PacketCodec() {
    }

    /** A packet buffer with room for the length and padding bytes (5), then the message type. */
    static WireBuffer newPacket(byte type) {
        WireBuffer packet = new WireBuffer();
        packet.writeRaw(new byte[5]);
        packet.writeByte(type);
        return packet;
    }

    /** The text of bytes in the given charset, re-encoded as UTF-8. */
    static byte[] encode(byte[] data, String charset) {
        return decode(data, charset).getBytes(Charset.forName("UTF-8"));
    }

    static String decode(byte[] data, String charset) {
        return new String(data, Charset.forName(DataUtil.isEmpty(charset) ? "UTF-8" : charset));
    }

    static byte[] convert(byte[] data, String fromCharset, String toCharset) {
        return decode(data, fromCharset).getBytes(Charset.forName(DataUtil.isEmpty(toCharset) ? "UTF-8" : toCharset));
    }

    static String toBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    static byte[] fromBase64(String s) {
        return Base64.getMimeDecoder().decode(s);
    }
}
