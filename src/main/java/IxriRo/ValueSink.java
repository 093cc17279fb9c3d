/*
 * Receives output as byte chunks, ends with a final chunk, and reports leveled messages.
 */
package IxriRo;

public interface ValueSink {
   void writeChunk(byte[] chunk);

   void writeFinalChunk(byte[] chunk);

   void reportMessage(int level, String message);
}
