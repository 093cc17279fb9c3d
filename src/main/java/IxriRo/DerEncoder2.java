package IxriRo;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/** Builds DER: elements are appended in order, then wrapped into a constructed element if wanted. */
public class DerEncoder2 {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    static byte[] element(int tag, byte[] content) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(tag);
        int n = content.length;
        if (n < 128) {
            b.write(n);
        } else {
            byte[] len = BigInteger.valueOf(n).toByteArray();
            int start = len[0] == 0 ? 1 : 0;
            b.write(0x80 | (len.length - start));
            b.write(len, start, len.length - start);
        }
        b.write(content, 0, content.length);
        return b.toByteArray();
    }

    /** Appends tag, length and content. */
    public DerEncoder2 addTagged(byte[] content, int tag) {
        byte[] e = element(tag, content);
        out.write(e, 0, e.length);
        return this;
    }

    /** Appends an OCTET STRING. */
    public DerEncoder2 addOctetString(byte[] content) {
        return addTagged(content, 0x04);
    }

    public DerEncoder2 add(DerEncoder2 child) {
        byte[] e = child.toByteArray();
        out.write(e, 0, e.length);
        return this;
    }

    public DerEncoder2 addBoolean(boolean value, int tag) {
        return addTagged(new byte[] { (byte) (value ? 0xFF : 0) }, tag);
    }

    /** Makes what was added the content of one element with the tag. */
    public DerEncoder2 wrap(int tag) {
        byte[] e = element(tag, out.toByteArray());
        out.reset();
        out.write(e, 0, e.length);
        return this;
    }

    public DerEncoder2 wrapSequence() {
        return wrap(0x30);
    }

    /** Appends an OBJECT IDENTIFIER given in dotted form. */
    public DerEncoder2 writeString(String oid) {
        String[] p = oid.split("\\.");
        ByteArrayOutputStream c = new ByteArrayOutputStream();
        c.write(Integer.parseInt(p[0]) * 40 + Integer.parseInt(p[1]));
        for (int i = 2; i < p.length; i++) {
            long v = Long.parseLong(p[i]);
            int shift = 63 - Long.numberOfLeadingZeros(v | 1);
            for (int s = shift / 7 * 7; s > 0; s -= 7) {
                c.write((int) ((v >>> s) & 0x7F) | 0x80);
            }
            c.write((int) (v & 0x7F));
        }
        return addTagged(c.toByteArray(), 0x06);
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }

    public byte[] toBytes() {
        return toByteArray();
    }
}
