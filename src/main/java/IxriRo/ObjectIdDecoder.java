/*
 * Decodes the contents of a DER OBJECT IDENTIFIER into dotted text such as 1.2.840, and writes the
 * stored text back out through DerOutput with its tag.
 */
package IxriRo;

class ObjectIdDecoder extends Element {
    String objectId;

    public ObjectIdDecoder() {
        // ASN.1 OBJECT IDENTIFIER tag
        this.typeTag = 6;
    }

    @Override
    public void applyTo(DerOutput e) throws ProtocolException {
        e.writeObjectId(this.objectId, this.typeTag);
    }

    @Override
    protected void decodeObjectId() {
        this.objectId = joinSubIdentifiers(decodeSubIdentifiers());
    }

    private int[] decodeSubIdentifiers() throws ProtocolException {
        int pos = 0;
        // Slot 0 is kept free for the first arc, so at most 254 encoded subidentifiers fit before
        // the check below throws.
        int[] elements = new int[255];
        int x = 1;
        int c = this.contentLength;
        if (c == 0) {
            throw new ProtocolException(446, "Error decoding.");
        }
        while (c > 0) {
            int d = 0;
            int b;
            // Base-128: each byte adds 7 bits, and a set high bit means another byte follows, so
            // 0x86 0x48 gives (6 << 7) + 0x48 = 840. The check before the shift rejects values
            // that would lose their high bits.
            do {
                b = this.contents[(pos++)] & 0xFF;
                if ((d & 0xFE000000) != 0) {
                    throw new ProtocolException(446, "Error decoding: subidentifier too loong.");
                }
                d = (d << 7) + (b & 0xFFFFFF7F);
                c--;
            } while ((b & 0x80) != 0);
            if (x == 255) {
                throw new ProtocolException(446, "Error decoding: MaxObjID value (255) has been reached.");
            }
            elements[(x++)] = d;
        }
        int[] refined = new int[x];
        System.arraycopy(elements, 0, refined, 0, x);

        // the first encoded value holds the first two arcs
        int d = refined[1];
        // Values under 80 split into d / 40 and d % 40, so 42 becomes 1.2. Larger values fall
        // under arc 2, so 1079 becomes 2.999.
        if (d >= 0 && d < 80) {
            refined[0] = (d / 40);
            refined[1] = (d % 40);
        } else {
            refined[0] = 2;
            refined[1] = d - 80;
        }
        return refined;
    }

    private static String joinSubIdentifiers(int[] identifiers) {
        StringBuffer buf = new StringBuffer();
        int length = identifiers.length;
        for (int i = 0; i < length; i++) {
            // Printed as unsigned 32-bit, so a value with the top bit set never appears negative.
            long temp = 0xFFFFFFFFL & identifiers[i];
            buf.append(temp);
            if (i < length - 1) {
                buf.append('.');
            }
        }
        return buf.toString();
    }
}
