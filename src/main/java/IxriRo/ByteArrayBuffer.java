package IxriRo;

class ByteArrayBuffer extends ByteReader2 {
    ByteArrayBuffer() {
    }

    /**
     * Wraps the given slice through setData. createCodec below supplies a BufferImpl.
     */
    ByteArrayBuffer(byte[] buffer, int offset, int length) {
        this();
        setData(buffer, offset, length);
    }

    ByteArrayBuffer(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    @Override
    protected BlockStore createCodec() {
        return new BufferImpl();
    }
}
