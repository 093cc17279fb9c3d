package IxriRo;

import java.util.zip.Deflater;

/** The outgoing zlib stream of an SSH connection: raw deflate, each packet ended by a sync flush. */
final class ZlibDeflater {
    private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);

    void beginBlock() {
    }

    void setInput(byte[] data, int offset, int length) {
        deflater.setInput(data, offset, length);
    }

    void prepare() {
    }

    int deflate(byte[] out, int offset, int length) {
        return deflater.deflate(out, offset, length, Deflater.NO_FLUSH);
    }

    boolean needsInput() {
        return deflater.needsInput();
    }

    /** Flushes what the packet holds so the peer can decode it at once. */
    int finishBlock(byte[] out, int offset, int length) {
        return deflater.deflate(out, offset, length, Deflater.SYNC_FLUSH);
    }
}
