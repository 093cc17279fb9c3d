package IxriRo;

/**
 * An MQTT SUBSCRIBE (type 8) or UNSUBSCRIBE (type 10) packet for a delimited list of topic
 * filters; it also reads the reason codes of the SUBACK or UNSUBACK that answers it.
 */
public class MqttSubscribePacket extends MqttWireMessage {
  private final int packetId;
  private final String topicFilter;
  private final String[] topics;
  private final int[] qosArray;
  private boolean version5 = false;
  private int subscriptionIdentifier = 0;
  private byte[] subscriptionOptions = null;
  private byte[] reasonCodes = new byte[0];

  /** qosList holds one QoS per topic, comma separated; the last one serves the topics beyond it. */
  public MqttSubscribePacket(int packetType, int packetId, String topicFilter, String qosList, String delimiter) {
    super(packetType);
    // SUBSCRIBE and UNSUBSCRIBE carry the reserved flags 0010
    setFlags(1);
    this.packetId = packetId;
    this.topicFilter = topicFilter;
    this.topics = ByteCodec.split(topicFilter, delimiter, true, true);
    String[] q = ByteCodec.split(qosList, ",", true, true);
    this.qosArray = new int[topics.length];
    for (int i = 0; i < topics.length; i++)
      qosArray[i] = q.length == 0 ? 0 : Integer.parseInt(q[Math.min(i, q.length - 1)]);
  }

  public void setVersion5(boolean version5) {
    this.version5 = version5;
  }

  public void setSubscriptionIdentifier(int id) {
    subscriptionIdentifier = id;
  }

  /** One options byte per topic (No Local, Retain As Published, Retain Handling bits). */
  public void setSubscriptionOptions(byte[] options) {
    subscriptionOptions = options;
  }

  @Override
  protected byte[] getBody() {
    WireBuffer b = new WireBuffer();
    b.writeShort(packetId);
    if (version5) {
      StringList names = new StringList(), values = new StringList();
      if (packetType == 8 && subscriptionIdentifier > 0) {
        names.addString("SubscriptionIdentifier");
        values.addInt(subscriptionIdentifier);
      }
      WireBuffer props = new WireBuffer();
      MqttClient.writeProperties(props, names, values);
      b.writeRaw(props.toByteArray());
    }
    for (int i = 0; i < topics.length; i++) {
      byte[] t = topics[i].getBytes(java.nio.charset.StandardCharsets.UTF_8);
      b.writeShort(t.length);
      b.writeRaw(t);
      if (packetType == 8) {
        int options = qosArray[i] & 3;
        if (subscriptionOptions != null && i < subscriptionOptions.length) options |= subscriptionOptions[i];
        b.writeByte((byte) options);
      }
    }
    return b.toByteArray();
  }

  @Override
  public int getPacketId() {
    return packetId;
  }

  public String getTopicFilter() {
    return topicFilter;
  }

  public String[] getTopics() {
    return topics;
  }

  public int[] getQosArray() {
    return qosArray;
  }

  public byte[] getReasonCodes() {
    return reasonCodes;
  }

  /** Reads the return codes of a SUBACK: one per topic, after the packet id (and MQTT 5 properties). */
  public void readSubAck(MqttWireMessage ack) {
    reasonCodes = readCodes(ack);
    if (reasonCodes.length != topics.length)
      throw new ProtocolException(500, "SUBACK carries " + reasonCodes.length + " return codes for " + topics.length + " topics.");
  }

  public void readUnsubAck(MqttWireMessage ack) {
    reasonCodes = readCodes(ack);
  }

  private byte[] readCodes(MqttWireMessage ack) {
    WireBuffer r = new WireBuffer(ack.getBody());
    r.readShort();
    if (version5) r.skip(readVariableInt(r, null));
    return r.readRemaining();
  }
}
