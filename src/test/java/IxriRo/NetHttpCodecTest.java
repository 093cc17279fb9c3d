package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;
import org.junit.jupiter.api.Test;

/** HTTP/2 HPACK with Huffman, HTTP/3 QPACK, QUIC send stream flow control and loss detection. */
class NetHttpCodecTest {

  private static Vector fields(String... nv) {
    Vector v = new Vector();
    for (int i = 0; i < nv.length; i += 2) v.add(new HeaderField(nv[i], nv[i + 1]));
    return v;
  }

  @Test
  void hpackHeadersFrameRoundTripsAndIndexes() {
    Http2Connection sender = new Http2Connection(), receiver = new Http2Connection();
    sender.headers = fields(":method", "GET", ":path", "/index.html", ":authority", "www.example.com", "custom-key", "custom-value");
    byte[] first = new HeadersFrame(sender).toBytes();
    byte[] second = new HeadersFrame(sender).toBytes();
    // the second frame refers to the entries the first one put in the dynamic table
    assertTrue(second.length < first.length);
    for (byte[] frame : new byte[][] {first, second}) {
      HeadersFrame in = new HeadersFrame(receiver);
      in.parse(frame);
      assertEquals(sender.headers, in.getHeaders());
    }
    // RFC 7541, C.4.1: first request with Huffman coding
    byte[] rfc = {(byte) 0x82, (byte) 0x86, (byte) 0x84, 0x41, (byte) 0x8c, (byte) 0xf1, (byte) 0xe3, (byte) 0xc2, (byte) 0xe5,
        (byte) 0xf2, 0x3a, 0x6b, (byte) 0xa0, (byte) 0xab, (byte) 0x90, (byte) 0xf4, (byte) 0xff};
    assertEquals(fields(":method", "GET", ":scheme", "http", ":path", "/", ":authority", "www.example.com"),
        HeadersFrame.decodeHeaders(rfc, 0, rfc.length, new Http2Connection()));
    // a dynamic table size update to 4096 (first byte 0x3f), then an indexed field
    Http2Connection updated = new Http2Connection();
    assertEquals(fields(":method", "GET"), HeadersFrame.decodeHeaders(new byte[] {0x3f, (byte) 0xe1, 0x1f, (byte) 0x82}, 0, 4, updated));
    assertEquals(4096, updated.getSession().getHeaderTableSize());
    // without Huffman coding a string's length counts octets: "café" is 5, "x-ü" is 4
    Vector utf8 = fields("x-q", "caf\u00e9", "x-\u00fc", "ok");
    byte[] plain = HeadersFrame.encodeHeaders(false, utf8, new HeaderTable(), "");
    assertEquals("4003782d7105636166c3a94004782dc3bc026f6b", java.util.HexFormat.of().formatHex(plain));
    assertEquals(utf8, HeadersFrame.decodeHeaders(plain, 0, plain.length, new Http2Connection()));
    // an entry's size counts octets: 1 + 10 + 32 is over 42, its 1 + 5 + 32 characters are not
    HeaderTable table = new HeaderTable();
    table.setMaxSize(42);
    table.add("a", "\u00e9\u00e9\u00e9\u00e9\u00e9");
    assertEquals(0, table.getSize());
  }

  @Test
  void huffmanMatchesRfc7541AndRejectsBadPadding() {
    // RFC 7541, C.4.1: "www.example.com"
    byte[] expected = {(byte) 0xf1, (byte) 0xe3, (byte) 0xc2, (byte) 0xe5, (byte) 0xf2, 0x3a, 0x6b, (byte) 0xa0,
        (byte) 0xab, (byte) 0x90, (byte) 0xf4, (byte) 0xff};
    assertArrayEquals(expected, HuffmanCodec.encode("www.example.com"));
    assertEquals("no-cache", HuffmanCodec.decode(HuffmanCodec.encode("no-cache")));
    // 'a' (00011) followed by zero padding instead of ones
    assertThrows(ProtocolException.class, () -> HuffmanCodec.decode(new byte[] {0x18}));
  }

  @Test
  void qpackHeaderListRoundTripsAndRejectsUnknownDynamicReference() {
    Vector headers = new Vector(Arrays.asList(":method", "GET", ":path", "/x", "user-agent", "café/1", ":status", "200"));
    QpackHandler encoder = new QpackHandler(new Http3Connection());
    AmqpBuffer encoderStream = new AmqpBuffer(), block = new AmqpBuffer();
    encoder.encodeHeaders(headers, encoderStream, block);
    Vector decoded = new Vector();
    QpackHandler decoder = new QpackHandler(new Http3Connection());
    decoder.decodeHeaders(block.toByteArray(), decoded, 0, new AmqpBuffer());
    assertEquals(headers, decoded);
    // a Required Insert Count of 1 while the decoder allows no dynamic table
    ProtocolException e = assertThrows(ProtocolException.class,
        () -> decoder.decodeHeaders(new byte[] {1, 0, (byte) 0x80}, new Vector(), 0, new AmqpBuffer()));
    assertEquals(512, e.getCode());

    // RFC 9204, B.2 to B.5: relative indexes count back from Base or from the insert count
    QpackHandler peer = new QpackHandler(new Http3Connection());
    peer.setLimits(true, 220, 100);
    String[][] steps = {
        {"3fbd01c00f7777772e6578616d706c652e636f6dc10c2f73616d706c652f70617468", "03811011", ":authority,www.example.com,:path,/sample/path"},
        {"", "030080", ":path,/sample/path"},
        {"4a637573746f6d2d6b65790c637573746f6d2d76616c7565", "040080", "custom-key,custom-value"},
        {"02", "050080c181", ":authority,www.example.com,:path,/,custom-key,custom-value"},
        {"810d637573746f6d2d76616c756532", "060080", "custom-key,custom-value2"}};
    for (String[] step : steps) {
      StreamBuffer instructions = new StreamBuffer();
      instructions.write(java.util.HexFormat.of().parseHex(step[0]));
      peer.processEncoderInstructions(instructions, new AmqpBuffer());
      Vector got = new Vector();
      peer.decodeHeaders(java.util.HexFormat.of().parseHex(step[1]), got, 0, new AmqpBuffer());
      assertEquals(Arrays.asList(step[2].split(",")), got, step[1]);
    }
  }

  @Test
  void http3MaxPushIdFrameWithQuicVariableLengthIntegers() {
    MaxPushIdFrame frame = new MaxPushIdFrame();
    frame.setPushId(16383);
    assertArrayEquals(new byte[] {0x0d, 0x02, 0x7f, (byte) 0xff}, frame.toBytes());
    MaxPushIdFrame read = new MaxPushIdFrame();
    read.parse(new byte[] {0x0d, 0x08, (byte) 0xc2, 0x19, 0x7c, 0x5e, (byte) 0xff, 0x14, (byte) 0xe8, (byte) 0x8c});
    // RFC 9000, A.1: the eight-byte example
    assertEquals("[Http3.MaxPushId] Length(8), PushId(151288809941952652)", read.toString());
    assertThrows(ProtocolException.class, () -> read.parse(new byte[] {0x0d, 0x04, 0x01}));
  }

  @Test
  void quicSendStreamStopsAtFlowControlLimit() {
    TransportParameters local = new TransportParameters(), peer = new TransportParameters();
    local.maxStreamDataLocalBidi = 600;
    peer.maxData = 1000;
    QuicConnectionContext conn = new QuicConnectionContext(true, local, peer);
    QuicSendStream stream = conn.openStream(0);
    ProtocolException e = assertThrows(ProtocolException.class, () -> stream.write(new byte[1000], 0, 1000, true));
    assertEquals(135, e.getCode());
    assertEquals(600, stream.getBufferedLength());
    StreamPacket frame = stream.createFrame(1200);
    assertEquals(600, frame.data.length);
    assertEquals(0, stream.getSendableBytes());
    assertEquals(400, conn.getAvailableConnectionCredit());
  }

  @Test
  void sendManagerDeclaresPacketLostAndRequeuesItsFrame() {
    QuicConnectionContext conn = new QuicConnectionContext(false, new TransportParameters(), new TransportParameters());
    QuicSendStream stream = conn.openStream(1);
    stream.write(new byte[500], 0, 500, false);
    SendManager manager = new SendManager(conn);
    long sent = System.currentTimeMillis() - 1000;
    for (int pn = 0; pn < 5; pn++) {
      SentPacket p = new SentPacket(pn, 1200, true);
      if (pn == 0) p.frames.add(stream.createFrame(100));
      manager.recordSentPacket(2, p, sent);
    }
    assertFalse(stream.getBufferedLength() > 400);
    manager.processAck(new AckFrame(2).addRange(4, 4));
    // packets 0 and 1 are three or more below the largest acknowledged (4)
    assertEquals(2, conn.lostPackets.size());
    assertEquals(0, ((SentPacket) conn.lostPackets.get(0)).packetNumber);
    assertEquals(500, stream.getBufferedLength());
    // packets 2 and 3 wait for the time threshold (9/8 of the 1 s RTT)
    assertTrue(manager.lossTimer > 0);
  }
}
