/*
 * Encodes a label, a byte value and optional extra data as one DER sequence, whose leading integer
 * is 1 when the extra data follows and 0 when it is absent.
 */
package IxriRo;

class CertificateMessage extends Element {
    String label;
    byte[] value;
    byte[] data;

    public CertificateMessage() {
        // DER SEQUENCE tag
        tag = 48;
    }
    @Override
    public void encode(DerElementBuilder e) throws ProtocolException {
        boolean hasData = data != null && data.length > 0;
        int isSeq = hasData ? 1 : 0;
        DerElementBuilder enc = new DerElementBuilder();
        enc.startSequence();
        enc.writeInteger(isSeq);
        enc.startSequence();
        enc.writeString(label);
        enc.endSequence();
        enc.startTagged(4);
        enc.writeBytes(value, 4);
        enc.endTagged();
        if (hasData) {
            enc.writeBytes(data, 129);
        }
        enc.endSequence();

        // Encoding happens in a local builder, and only the finished bytes are copied into the
        // caller's builder.
        e.writeRaw(enc.toByteArray());
    }

}
