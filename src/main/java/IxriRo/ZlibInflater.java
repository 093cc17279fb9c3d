package IxriRo;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** The incoming zlib stream of an SSH connection (the two header bytes are checked by the caller). */
final class ZlibInflater {
    private final Inflater inflater = new Inflater(true);

    void setInput(byte[] data, int offset, int length) {
        inflater.setInput(data, offset, length);
    }

    int inflate(byte[] out, int offset, int length) {
        try {
            return inflater.inflate(out, offset, length);
        } catch (DataFormatException e) {
            throw new ProtocolException(1016, "Decompression failed: " + e.getMessage());
        }
    }

    int getRemaining() {
        return inflater.getRemaining();
    }
}
