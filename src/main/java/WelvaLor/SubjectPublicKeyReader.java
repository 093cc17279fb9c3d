/*
 * Reads and writes a DER public-key structure made of an algorithm identifier followed by a bit
 * string that holds the key. parsePublicKey parses both parts in order, strips the leading byte of
 * the bit string, picks a key reader from the algorithm OID and passes the remaining input to
 * finishParse. encode writes algorithmId and publicKeyBits into a nested writer, adds sequenceTag
 * and copies the bytes to the caller's writer; the parsed publicKey plays no part in encoding.
 */
package WelvaLor;

import IxriRo.DerWriter;

class SubjectPublicKeyReader extends AbstractSubjectKey
{
    AlgorithmIdentifier algorithmId = new AlgorithmIdentifier();
    DerKeyReader publicKeyBits = new DerKeyReader();
    /**
     * Stays null until parsePublicKey reaches one of the accepted OIDs.
     */
    AbstractSubjectKey publicKey = null;

    public SubjectPublicKeyReader()
    {
        // Used by encode as the tag of the outer structure.
        this.sequenceTag = 0x30;
    }

    @Override
    public void encode(DerWriter writer) throws EncodingException
    {
        DerWriter seqWriter = new DerWriter();
        this.algorithmId.encode(seqWriter);
        this.publicKeyBits.encode(seqWriter);
        seqWriter.writeTag(this.sequenceTag);
        writer.write(seqWriter.toByteArray());
    }

    @Override
    protected int parsePublicKey(byte[] input, int offset)
    {
        offset = this.algorithmId.parse(input, offset);
        // A missing part ends parsing early: the method returns the offset reached and leaves
        // publicKey null.
        if (!this.algorithmId.present)
            return offset;

        offset = this.publicKeyBits.parse(input, offset);
        if (!this.publicKeyBits.present)
            return offset;

        byte[] keyBytes = publicKeyBits.bits;
        // The leading byte of the bit string must be zero. For example, bits {0, 7, 9} leave the
        // key bytes {7, 9}.
        if (keyBytes[0] != 0)
            throw new EncodingException(225, "Unrecognized public key format.");

        // all but the first byte are the key bits.
        byte[] actualKeyBits = new byte[keyBytes.length - 1];
        System.arraycopy(keyBytes, 1, actualKeyBits, 0, actualKeyBits.length);

        // The OIDs handled by RsaPublicKey and DsaPublicKey parse the key bytes from offset 0. The
        // other listed OIDs keep the raw bytes in a DerKeyReader, and any other OID throws.
        if (algorithmId.algorithm.oid.equals("1.2.840.113549.1.1.1") ||
            algorithmId.algorithm.oid.equals("1.2.840.113549.1.1.10"))
        {
            this.publicKey = new RsaPublicKey();
            this.publicKey.parse(actualKeyBits, 0);
        }
        else if (algorithmId.algorithm.oid.equals("1.2.840.10040.4.1")) // DSA
        {
            this.publicKey = new DsaPublicKey();
            this.publicKey.parse(actualKeyBits, 0);
        }
        else if (algorithmId.algorithm.oid.equals("1.2.840.10045.2.1") ||
                 algorithmId.algorithm.oid.equals("1.3.101.112") ||
                 algorithmId.algorithm.oid.equals("1.3.101.113"))
        {
            // The bit string contains the public key octets. Just grab the simple reader.
            this.publicKey = new DerKeyReader(actualKeyBits);
        }
        else if (algorithmId.algorithm.oid.equals("1.3.101.110") ||
                 algorithmId.algorithm.oid.equals("1.3.101.111"))
        {
            // The bit string contains the public key octets. Just grab the simple reader.
            this.publicKey = new DerKeyReader(actualKeyBits);
        }
        else
            throw new EncodingException(225, "Unrecognized public key format (algorithm: " + algorithmId.algorithm.oid + ").");

        return finishParse(input, offset);
    }
}
