package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** AMQP 1.0 typed values: binary form, JSON form, the open, begin and target composites, and frames. */
class NetAmqpTest {

  static String hex(byte[] b) {
    StringBuilder s = new StringBuilder();
    for (byte x : b) s.append(String.format("%02x", x & 0xff));
    return s.toString();
  }

  static AmqpValue sampleList() {
    AmqpValue list = new AmqpValue(192, null);
    list.setChild(AmqpValue.ofUlong(5), 0);
    list.setChild(AmqpValue.ofString("hi"), 1);
    list.setChild(AmqpValue.ofSymbol("sym"), 2);
    list.setChild(AmqpValue.ofBoolean(true), 3);
    list.setChild(AmqpValue.nullValue(), 4);
    list.setChild(AmqpValue.ofInt(-3), 5);
    list.setChild(AmqpValue.ofUint(70000), 6);
    return list;
  }

  @Test
  void valuesEncodeDecodeAndConvertToAndFromJson() {
    byte[] wire = sampleList().encode();
    // list8: size 0x15, 7 elements: smallulong, str8, sym8, true, null, smallint, uint
    assertEquals("c015075305a1026869a30373796d414054fd7000011170", hex(wire));
    AmqpValue decoded = new AmqpValue();
    decoded.decode(new AmqpByteBuffer(wire));
    assertEquals(-3, decoded.getChild(5).asInt());
    assertEquals("sym", decoded.getChild(2).asSymbol());

    String json = decoded.toJson(false);
    assertTrue(json.startsWith("{\"type\":\"list\",\"value\":[{\"type\":\"ulong\",\"value\":5},{\"type\":\"string\",\"value\":\"hi\"}"), json);
    AmqpValue fromJson = new AmqpValue();
    fromJson.fromJson(json);
    assertArrayEquals(wire, fromJson.encode());

    AmqpValue described = AmqpValue.ofString("x");
    described.setDescriptor(AmqpValue.ofSymbol("a:b"));
    assertEquals("{\"descriptor\":{\"type\":\"symbol\",\"value\":\"a:b\"},\"type\":\"string\",\"value\":\"x\"}", described.toJson(false));
    AmqpValue back = new AmqpValue();
    back.fromJson(described.toJson(false));
    assertEquals("00a303613a62a10178", hex(back.encode()));

    assertEquals(202, assertThrows(CodecException.class, () -> new AmqpValue().fromJson("{\"type\":\"bogus\",\"value\":1}")).getCode());
    // maps and arrays take the width that their body needs: map8 c1, map32 d1, array32 f0
    AmqpValue map = new AmqpValue(209, null);
    map.setChild(AmqpValue.ofSymbol("k"), 0);
    map.setChild(AmqpValue.ofString("v"), 1);
    assertEquals("c10702a3016ba10176", hex(map.encode()));
    AmqpValue bigMap = new AmqpValue(193, null);
    bigMap.setChild(AmqpValue.ofSymbol("k"), 0);
    bigMap.setChild(AmqpValue.ofString("x".repeat(300)), 1);
    AmqpValue array = new AmqpValue(224, null);
    for (int i = 0; i < 100; i++) array.setChild(AmqpValue.ofUint(70000 + i), i);
    for (AmqpValue big : new AmqpValue[] {bigMap, array}) {
      byte[] bytes = big.encode();
      assertEquals(big == array ? 0xf0 : 0xd1, bytes[0] & 0xff);
      AmqpValue read = new AmqpValue();
      read.decode(new AmqpByteBuffer(bytes));
      assertArrayEquals(bytes, read.encode());
    }
    // arrays of zero-width elements: one constructor, then empty bodies; booleans share 0x56
    AmqpValue flags = new AmqpValue(224, null), zeros = new AmqpValue(224, null);
    flags.setChild(AmqpValue.ofBoolean(true), 0);
    flags.setChild(AmqpValue.ofBoolean(false), 1);
    zeros.setChild(AmqpValue.ofUint(0), 0);
    zeros.setChild(AmqpValue.ofUint(0), 1);
    assertEquals("e00402560100e0020243", hex(flags.encode()) + hex(zeros.encode()));
    for (AmqpValue a : new AmqpValue[] {flags, zeros}) {
      AmqpValue read = new AmqpValue();
      read.decode(new AmqpByteBuffer(a.encode()));
      assertEquals(a.toJson(false), read.toJson(false));
    }
    // a list8 whose size does not match its elements
    assertThrows(CodecException.class, () -> new AmqpValue().decode(new AmqpByteBuffer(new byte[] {(byte) 0xc0, 5, 1, 0x40})));
  }

  @Test
  void fromJsonKeepsSignsAndEmptyComposites() {
    AmqpValue value = new AmqpValue();
    value.fromJson("{\"type\":\"byte\",\"value\":-5}");
    assertEquals("51fb", hex(value.encode()));
    value.fromJson("{\"type\":\"short\",\"value\":-300}");
    assertEquals("61fed4", hex(value.encode()));
    // an empty array still carries an element constructor (null's)
    String[] empty = {"list", "c00100", "map", "c10100", "array", "e0020040"};
    for (int i = 0; i < empty.length; i += 2) {
      AmqpValue composite = new AmqpValue();
      composite.fromJson("{\"type\":\"" + empty[i] + "\",\"value\":[]}");
      assertEquals(empty[i + 1], hex(composite.encode()));
      AmqpValue read = new AmqpValue();
      read.decode(new AmqpByteBuffer(composite.encode()));
      assertEquals(composite.toJson(false), read.toJson(false));
    }
  }

  @Test
  void openBeginAndTargetEncode() {
    AmqpOpen open = new AmqpOpen();
    open.setContainerId("c1");
    open.setHostname("host");
    open.setMaxFrameSize(65536);
    open.setChannelMax(100);
    open.setIdleTimeout(30000);
    // container-id, hostname, max-frame-size (uint), channel-max (ushort), idle-time-out (uint)
    assertEquals("005310c01805a1026331a104686f737470000100006000647000007530", hex(open.toBytes()));
    AmqpOpen read = new AmqpOpen();
    read.read(new WireBuffer(open.toBytes()));
    assertEquals(16, read.getId());
    assertEquals(65536, read.getMaxFrameSize());
    assertEquals(100, read.getChannelMax());

    // a frame carrying the open performative: parsed only once whole, its attribute retyped by id
    Frame frame = new Frame();
    frame.setChannelId(3);
    frame.setContent(open);
    frame.setPayload(new byte[] {7});
    byte[] wire = frame.serialize();
    assertEquals("0000002602000003", hex(java.util.Arrays.copyOf(wire, 8)));
    ByteQueue queue = new ByteQueue(java.util.Arrays.copyOf(wire, wire.length - 1));
    assertNull(Frame.parse(queue));
    queue.append(new byte[] {7, 0, 0, 0});
    Frame parsed = Frame.parse(queue);
    assertEquals(3, queue.size(), "only the frame's bytes are consumed");
    assertInstanceOf(AmqpOpen.class, parsed.getContent());
    assertEquals(16, parsed.getContentId());
    assertArrayEquals(new byte[] {7}, parsed.getPayload());
    wire[4] = 1; // header length below two words
    assertThrows(ProtocolException.class, () -> Frame.parse(new ByteQueue(wire)));

    AmqpBegin begin = new AmqpBegin();
    begin.setIncomingWindow(2048);
    begin.setOutgoingWindow(2048);
    assertEquals("005311c00d04404070000008007000000800", hex(begin.toBytes()));

    AmqpTarget target = new AmqpTarget();
    target.setAddress("queue");
    assertEquals("005329c00801a1057175657565", hex(target.toBytes()));
  }
}
