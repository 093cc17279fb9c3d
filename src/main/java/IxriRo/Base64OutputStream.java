/*
 * Streams bytes through a Base64StreamCodec chosen once in the constructor. Only whole groups go
 * to the wrapped stream; leftover bytes stay in inputBuffer until more arrive or flush converts
 * them as a tail. write joins the buffered bytes with the new ones through outputBuffer, and close
 * runs flush before closing the wrapped stream.
 */
package IxriRo;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Buffers written bytes and writes them Base64 decoded, or else encoded, to the wrapped stream.
 */
public class Base64OutputStream extends OutputStream {
   private final AppendableByteBuffer inputBuffer = new AppendableByteBuffer();
   private final ByteArrayView outputBuffer = new ByteArrayView();
   private final OutputStream out;
   private final Base64StreamCodec codec;

   public Base64OutputStream(OutputStream out, boolean decode) {
      this.out = out;
      if(decode) {
         this.codec = new Base64Decoder();
      } else {
         this.codec = new Base64Encoder();
      }

   }

   public void write(int b) throws IOException {
      // Single-byte writes always fail, so callers must use the array form.
      throw new IOException("Can\'t decode single byte.");
   }

   public void write(byte[] buf, int off, int len) throws IOException {
      if(buf == null) {
         throw new NullPointerException();
      } else if(off < 0 || off > buf.length || len < 0 || off + len > buf.length || off + len < 0) {
         throw new IndexOutOfBoundsException();
      } else if(len == 0) {
         return;
      }

      int sz = this.inputBuffer.getLength();
      int totalSz = sz + len;
      // The codec reports how many of the buffered plus new bytes form whole groups; 0 means not
      // even one group is complete.
      int encodedSz = this.codec.getWholeGroupLength(totalSz);
      if(encodedSz > 0) {
         this.outputBuffer.wrap(this.inputBuffer.getBuffer(), buf, off);
         this.out.write(this.codec.convertGroups(this.outputBuffer, this.codec.getWholeGroupLength(totalSz)));
         this.inputBuffer.setLength(0);
         if(encodedSz != totalSz) {
            try {
               // The buffer was emptied just before, so the bytes past the converted groups are
               // copied back from buf, starting at off + encodedSz - sz.
               this.inputBuffer.append(buf, off + encodedSz - sz, off + len);
            } catch (CodedException e) {
               throw new IOException("Failed to copy left bytes from Base64 data.", e);
            }
         }
      } else {
         // Too few bytes for a whole group: they wait in the input buffer.
         try {
            this.inputBuffer.append(buf, off, off + len);
         } catch (CodedException e) {
            throw new IOException("Failed to copy left bytes from Base64 data.", e);
         }
      }

   }

   /**
    * Writes whatever is still buffered, then flushes the wrapped stream.
    */
   public void flush() throws IOException {
      int sz = this.inputBuffer.getLength();
      if(sz > 0) {
         this.outputBuffer.wrap(this.inputBuffer.getBuffer());
         // convertTail handles a partial group, so a flush partway through the data converts
         // whatever is buffered as if it were the end.
         this.out.write(this.codec.convertTail(this.outputBuffer, sz));
         this.inputBuffer.setLength(0);
      }

      this.out.flush();
   }

   public void close() throws IOException {
      try {
         this.flush();
      } finally {
         this.out.close();
      }
   }
}
