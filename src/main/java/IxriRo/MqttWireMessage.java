package IxriRo;

import java.nio.charset.StandardCharsets;

/**
 * One MQTT control packet: the fixed header (type and flags), then the body (variable header and
 * payload). Packets to send are built with the write methods; received ones are read from a
 * ByteQueue by readPacket and then read with readByte, seekToReasonCode and the getters.
 */
public class MqttWireMessage {
  private static final String[] TYPE_NAMES = {"Reserved", "CONNECT", "CONNACK", "PUBLISH", "PUBACK", "PUBREC", "PUBREL",
      "PUBCOMP", "SUBSCRIBE", "SUBACK", "UNSUBSCRIBE", "UNSUBACK", "PINGREQ", "PINGRESP", "DISCONNECT", "AUTH"};

  protected int packetType;
  protected int flags;
  protected WireBuffer body;
  /** Where the properties start after their length, and their length; -1 until found. */
  private int propertiesPosition = -1;
  private int propertiesLength = 0;

  public MqttWireMessage(int packetType) {
    this.packetType = packetType;
    this.body = new WireBuffer();
  }

  /** A whole packet as received or sent: fixed header, remaining length, body. */
  public MqttWireMessage(byte[] packet) {
    this.packetType = (packet[0] >> 4) & 0x0F;
    this.flags = packet[0] & 0x0F;
    WireBuffer r = new WireBuffer(packet);
    r.readByte();
    int length = readVariableInt(r, null);
    this.body = new WireBuffer(r.readBytes(length));
  }

  /** Takes one whole packet off the front of the queue, or returns null while it is incomplete. */
  public static MqttWireMessage readPacket(ByteQueue queue) {
    int size = queue.size();
    if (size < 2) return null;
    int length = 0, multiplier = 1, i = 1;
    while (true) {
      if (i >= size) return null;
      int b = queue.get(i) & 0xFF;
      length += (b & 0x7F) * multiplier;
      if ((b & 0x80) == 0) break;
      multiplier *= 128;
      if (++i > 4) throw new ProtocolException(500, "Malformed MQTT packet: invalid remaining length.");
    }
    int total = i + 1 + length;
    if (size < total) return null;
    byte[] packet = queue.peek(0, total);
    queue.remove(0, total);
    return ((packet[0] >> 4) & 0x0F) == 3 ? new PublishPacket(packet) : new MqttWireMessage(packet);
  }

  /** Reads a variable byte integer; count[0], when given, receives its size in bytes. */
  public static int readVariableInt(WireBuffer r, int[] count) {
    int value = 0, multiplier = 1, n = 0, b;
    do {
      b = r.readUnsignedByte();
      value += (b & 0x7F) * multiplier;
      multiplier *= 128;
      n++;
      if (n > 4) throw new ProtocolException(500, "Malformed MQTT variable byte integer.");
    } while ((b & 0x80) != 0);
    if (count != null) count[0] = n;
    return value;
  }

  public static String[] split(String s, String separator) {
    return ByteCodec.split(s, separator);
  }

  public static String getTypeName(int type) {
    return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "Unknown";
  }

  public int getPacketType() {
    return packetType;
  }

  public int getFlags() {
    return flags;
  }

  /** Sets the two QoS bits of the fixed header (PUBREL, SUBSCRIBE and UNSUBSCRIBE carry 1). */
  public void setFlags(int qos) {
    this.flags = (flags & ~6) | ((qos & 3) << 1);
  }

  /** Sets all four flag bits of the fixed header. */
  protected void setHeaderFlags(int flags) {
    this.flags = flags;
  }

  /** QoS of a PUBLISH, from its flags; 0 for other packets. */
  public int getQos() {
    return packetType == 3 ? (flags >> 1) & 3 : 0;
  }

  public void writeByte(int b) {
    body.writeByte((byte) b);
  }

  public void writeShort(int n) {
    body.writeShort(n);
  }

  /** A UTF-8 string with a two-byte length. */
  public void writeString(String s) {
    byte[] b = s.getBytes(StandardCharsets.UTF_8);
    body.writeShort(b.length);
    body.writeRaw(b);
  }

  public void writeBytes(byte[] b) {
    body.writeRaw(b);
  }

  /** The body, without the fixed header. */
  protected byte[] getBody() {
    return body.toByteArray();
  }

  /** The whole packet: fixed header, remaining length, body. */
  public byte[] getBytes() {
    byte[] b = getBody();
    WireBuffer out = new WireBuffer(b.length + 5);
    out.writeByte((byte) ((packetType << 4) | (flags & 0x0F)));
    out.writeRaw(MqttClient.encodeVariableInt(b.length));
    out.writeRaw(b);
    return out.toByteArray();
  }

  public int getRemainingLength() {
    return getBody().length;
  }

  /** The packet identifier: the first two body bytes of the acknowledgements and (un)subscribe packets. */
  public int getPacketId() {
    byte[] b = getBody();
    return b.length < 2 ? 0 : ByteCodec.toInt(b, 0, 2);
  }

  /** Reads the next body byte. */
  public byte readByte() {
    return body.readByte();
  }

  /** Moves the reader to the reason code that follows the packet identifier. */
  public void seekToReasonCode() {
    body.setPosition(2);
  }

  /** Body offset where the MQTT 5 properties of this packet type start (before their length). */
  protected int getPropertiesLengthOffset() {
    switch (packetType) {
      case 2: // CONNACK: flags, reason code
        return 2;
      case 4: case 5: case 6: case 7: // acknowledgements: packet id, reason code
        return 3;
      case 9: case 11: // SUBACK, UNSUBACK: packet id
        return 2;
      default: // DISCONNECT, AUTH: reason code
        return 1;
    }
  }

  /** Body offset of the first MQTT 5 property, after the properties' length. */
  public int getPropertiesPosition() {
    if (propertiesPosition < 0) {
      WireBuffer r = new WireBuffer(getBody());
      int start = getPropertiesLengthOffset();
      if (start >= r.length()) {
        propertiesPosition = r.length();
        propertiesLength = 0;
      } else {
        r.setPosition(start);
        int[] n = new int[1];
        propertiesLength = readVariableInt(r, n);
        propertiesPosition = start + n[0];
      }
    }
    return propertiesPosition;
  }

  /** Body bytes from offset to the end, or to the end of the properties when offset is their start. */
  public byte[] getBytesFrom(int offset) {
    byte[] b = getBody();
    int end = offset == getPropertiesPosition() ? Math.min(b.length, offset + propertiesLength) : b.length;
    return ByteCodec.copyOfRange(b, Math.min(offset, end), end);
  }
}
