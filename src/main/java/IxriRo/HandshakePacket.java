/*
 * Long-header packet for the handshake stage. The constructor picks the first header byte from the
 * given version value. Serialization writes the header and then encrypts the payload with the
 * write keys, while parsing reads the header, derives handshake keys and decrypts with the read
 * keys; both directions record the bytes they covered in length.
 */
package IxriRo;

class HandshakePacket extends LongHeaderPacket {
   public HandshakePacket(long type) {
      // The first header byte depends on the given version value.
      firstByte = type == 1798521807L?240:224;
      setVersion(type);
   }

   @Override
   public int getMessageType() {
      return 1;
   }

   @Override
   public void serializeBody(PacketBuffer buf, CryptoState state) {
      int bodyStart = buf.position();
      writeHeader(buf);
      encryptPayload(buf, bodyStart, state.getWriteKeys());
      // length covers the header and payload, measured from the buffer position before the header
      // was written.
      length = buf.position() - bodyStart;
   }

   @Override
   public void parseBody(PacketBuffer buf, CryptoState state) {
      int pos = buf.position();
      readHeader(buf);

      try {
         // Keys must be derived before decryptPayload can use the read keys; any failure is
         // rethrown as a ProtocolException.
         state.computeHandshakeKeys();
      } catch (Exception e) {
         throw new ProtocolException("Failed to compute handshake keys: " + ProtocolException.describe(e));
      }

      decryptPayload(buf, pos, state.getReadKeys());
      length = buf.position() - pos;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("[HANDSHAKE  ] ");
      appendHeader(sb);
      sb.append(", PkNum(" + packetNumber + ")");
      appendFrames(sb);
      return sb.toString();
   }
}
