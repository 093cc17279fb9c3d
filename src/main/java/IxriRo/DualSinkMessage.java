/*
 * Writes and reads a DER SEQUENCE of two arbitrary elements in fixed order, first then second.
 */
package IxriRo;

class DualSinkMessage extends Element
{
    AnyElement first;
    AnyElement second;

    public DualSinkMessage()
    {
        this.first = new AnyElement();
        this.second = new AnyElement();
        // DER SEQUENCE tag
        this.tag = 48;
    }

    @Override
    public void encode(final DerElementBuilder der) throws ProtocolException {
        // A separate builder lets wrap put the sequence tag and length around only these two
        // members before they reach the outer output.
        final DerElementBuilder der2 = new DerElementBuilder();
        this.first.encode(der2);
        this.second.encode(der2);
        der2.wrap(this.tag);
        der.write(der2.toByteArray());
    }

    @Override
    protected int decode(final byte[] data, final int startIdx) {
        final int b = this.first.decodeFrom(data, startIdx);
        // If the first member did not decode, decoding ends at once and the second member is never
        // read.
        if (!this.first.decoded) {
            return b;
        }
        final int b2 = this.second.decodeFrom(data, b);
        if (!this.second.decoded) {
            return b2;
        }
        return finishDecode(data, b2);
    }
}
