package IxriRo;

import java.nio.charset.StandardCharsets;

/**
 * An MQTT PUBLISH packet: topic, packet identifier (QoS 1 and 2), MQTT 5 properties and payload,
 * plus the delivery state the client keeps while it waits for acknowledgements. The body is
 * built from the fields, so changing a flag changes the bytes.
 */
public class PublishPacket extends MqttWireMessage {
  private String topic;
  private int packetId;
  private byte[] payload;
  private boolean version5 = false;
  private int state = 0;
  private long timestamp = System.currentTimeMillis();
  /** The MQTT 5 property names and values (user properties as "UserProperty" and "name:value"). */
  private StringList propNames = new StringList();
  private StringList propValues = new StringList();
  /** The body of a received packet, read as MQTT 3 or 5 once setVersion5 tells which. */
  private byte[] received = null;

  public PublishPacket(boolean duplicate, int qos, boolean retain, String topic, int packetId, byte[] payload) {
    super(3);
    setHeaderFlags((duplicate ? 8 : 0) | ((qos & 3) << 1) | (retain ? 1 : 0));
    this.topic = topic;
    this.packetId = packetId;
    this.payload = payload;
  }

  /** A received PUBLISH packet (whole, with its fixed header). */
  public PublishPacket(byte[] packet) {
    super(packet);
    received = super.getBody();
    WireBuffer r = new WireBuffer(received);
    topic = new String(r.readBytes(r.readUnsignedShort()), StandardCharsets.UTF_8);
    packetId = getQos() > 0 ? r.readUnsignedShort() : 0;
    payload = r.readRemaining();
  }

  public void setVersion5(boolean version5) {
    this.version5 = version5;
    if (received != null && version5) {
      // the properties lie between the packet identifier and the payload
      WireBuffer r = new WireBuffer(received);
      r.setPosition(getPropertiesLengthOffset());
      int length = readVariableInt(r, null);
      r.skip(length);
      payload = r.readRemaining();
    }
  }

  @Override
  protected int getPropertiesLengthOffset() {
    return 2 + topic.getBytes(StandardCharsets.UTF_8).length + (getQos() > 0 ? 2 : 0);
  }

  @Override
  protected byte[] getBody() {
    if (received != null) return received;
    WireBuffer b = new WireBuffer();
    byte[] t = topic.getBytes(StandardCharsets.UTF_8);
    b.writeShort(t.length);
    b.writeRaw(t);
    if (getQos() > 0) b.writeShort(packetId);
    if (version5) {
      WireBuffer props = new WireBuffer();
      MqttClient.writeProperties(props, propNames, propValues);
      b.writeRaw(props.toByteArray());
    }
    b.writeRaw(payload);
    return b.toByteArray();
  }

  public String getTopic() {
    return topic;
  }

  public byte[] getPayload() {
    return payload;
  }

  @Override
  public int getPacketId() {
    return packetId;
  }

  public boolean isRetain() {
    return (getFlags() & 1) != 0;
  }

  public boolean isDuplicate() {
    return (getFlags() & 8) != 0;
  }

  public void setDuplicate(boolean duplicate) {
    setHeaderFlags(duplicate ? getFlags() | 8 : getFlags() & ~8);
    if (received != null && duplicate) received = null;
  }

  public int getState() {
    return state;
  }

  /** Sets the delivery state (an index of MqttClient's state names) and stamps the time. */
  public void setState(int state) {
    this.state = state;
    this.timestamp = System.currentTimeMillis();
  }

  public long getTimestamp() {
    return timestamp;
  }

  /** Replaces all properties with the given names and values (user properties included). */
  public void setProperties(StringList names, StringList values) {
    propNames = new StringList();
    propValues = new StringList();
    for (int i = 0; i < names.size(); i++) {
      propNames.addString(names.getItem(i));
      propValues.addString(values.getItem(i));
    }
  }

  /** Appends the user properties' names and values to the lists. */
  public void getUserProperties(StringList names, StringList values) {
    for (int i = 0; i < propNames.size(); i++) {
      if (propNames.getItem(i).equalsIgnoreCase("UserProperty")) {
        String v = propValues.getItem(i);
        int colon = v.indexOf(':');
        names.addString(colon < 0 ? v : v.substring(0, colon));
        values.addString(colon < 0 ? "" : v.substring(colon + 1));
      }
    }
  }

  /** Replaces the user properties; the other properties stay. */
  public void setUserProperties(StringList names, StringList values) {
    StringList n = new StringList(), v = new StringList();
    for (int i = 0; i < propNames.size(); i++) {
      if (!propNames.getItem(i).equalsIgnoreCase("UserProperty")) {
        n.addString(propNames.getItem(i));
        v.addString(propValues.getItem(i));
      }
    }
    for (int i = 0; i < names.size(); i++) {
      n.addString("UserProperty");
      v.addString(names.getItem(i) + ":" + values.getItem(i));
    }
    propNames = n;
    propValues = v;
  }
}
