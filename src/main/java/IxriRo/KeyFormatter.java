package IxriRo;

/** Base of the key composers: the encoding applied to a composed key (-1 none; see ByteCodec.encode). */
abstract class KeyFormatter {
    protected int encoding = -1;

    public void setEncoding(int encoding) {
        this.encoding = encoding;
    }
}
