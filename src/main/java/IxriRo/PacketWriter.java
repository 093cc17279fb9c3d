/*
 * Declares a packet writer that writes booleans, bytes, byte ranges and strings, marks packet
 * start and end, matches strings and reports closure.
 */
package IxriRo;

import java.io.IOException;

interface PacketWriter {
  void writeBoolean(boolean data);

  void writeBytes(byte[] data, int offset, int length) throws IOException;

  void writeByte(int data) throws IOException;

  void startPacket() throws IOException;

  void endPacket() throws IOException;

  void writeString(String s) throws IOException;

  boolean matchesString(String value) throws IOException;

  void finish() throws IOException;

  boolean isClosed();

}
