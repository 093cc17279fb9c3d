/*
 * Holds an algorithm OID with its optional parameters and moves them to and from DER through
 * DerDecoder and DerEncoder. decodeWithTag reads the OID, then either a NULL parameter, which it
 * stores as Constants.EMPTY_BYTES, or the raw encoded parameters. For some known OIDs it also
 * parses those raw parameters into SignatureAlgorithm, PbeParams, CipherParams or DhDomainParams.
 * encodeWithTag rebuilds the raw bytes from parsedParameters for three of those OIDs before
 * writing, so changes to the parsed object replace the stored bytes.
 */
package IxriRo;

class AlgorithmIdentifier
{
    public String algorithm;
    public byte[] parameters;
    public Object parsedParameters;
    
    public AlgorithmIdentifier() {
        this.algorithm = "";
        this.parameters = null;
        this.parsedParameters = null;
    }
    
    /**
     * The plain forms use tag 48, and the WithTag forms let a caller give another tag for the same
     * structure.
     */
    public void decode(final DerDecoder decoder) {
        this.decodeWithTag(decoder, 48);
    }
    
    /**
     * The OID must come first. When there are no parameters, this.parameters is null, and
     * encodeWithTag then leaves the field out instead of writing a NULL.
     */
    public void decodeWithTag(final DerDecoder decoder, final int tag) {
        decoder.beginConstructed(tag);
        this.algorithm = decoder.readOid();
        if (decoder.hasMore()) {
            // tag 5 is an ASN.1 NULL parameter
            if (decoder.peekTag() == 5) {
                decoder.readNull();
                this.parameters = Constants.EMPTY_BYTES;
            }
            else {
                this.parameters = decoder.readEncoded();
                // Each parser gets its own DerDecoder over the raw bytes, so the raw copy stays in
                // parameters. For OIDs not listed here only the raw bytes are kept and
                // parsedParameters is not set.
                if (this.algorithm.equals("1.2.840.113549.1.1.10")) {
                    final SignatureAlgorithm signatureParams = new SignatureAlgorithm();
                    signatureParams.decode(new DerDecoder(this.parameters));
                    this.parsedParameters = signatureParams;
                }
                else if (this.algorithm.equals("1.2.840.113549.1.5.13")) {
                    final PbeParams pbeParams = new PbeParams();
                    pbeParams.decode(new DerDecoder(this.parameters));
                    this.parsedParameters = pbeParams;
                }
                else if (this.algorithm.equals("1.2.840.113549.1.12.1.1") || this.algorithm.equals("1.2.840.113549.1.12.1.2") || this.algorithm.equals("1.2.840.113549.1.12.1.3") || this.algorithm.equals("1.2.840.113549.1.12.1.4") || this.algorithm.equals("1.2.840.113549.1.12.1.5") || this.algorithm.equals("1.2.840.113549.1.12.1.6")) {
                    final CipherParams cipherParams = new CipherParams();
                    cipherParams.decode(new DerDecoder(this.parameters));
                    this.parsedParameters = cipherParams;
                }
                else if (this.algorithm.equals("1.2.840.10046.2.1")) {
                    final DhDomainParams triple = new DhDomainParams();
                    triple.readFields(new DerDecoder(this.parameters));
                    this.parsedParameters = triple;
                }
            }
        }
        else {
            this.parameters = null;
        }
        decoder.endConstructed();
    }
    
    public void encode(final DerEncoder encoder) {
        this.encodeWithTag(encoder, 48);
    }
    
    public void encodeWithTag(final DerEncoder encoder, final int tag) {
        encoder.beginConstructed(tag);
        encoder.writeOid(this.algorithm);
        // Only these three branches rebuild parameters, and the CipherParams OIDs keep their
        // stored bytes. If parsedParameters is of an unexpected class, parameters is still
        // replaced by whatever paramEncoder holds.
        if (this.parsedParameters != null) {
            final DerEncoder paramEncoder = new DerEncoder();
            if (this.algorithm.equals("1.2.840.113549.1.1.10")) {
                if (this.parsedParameters instanceof SignatureAlgorithm) {
                    ((SignatureAlgorithm)this.parsedParameters).encode(paramEncoder);
                }
                this.parameters = paramEncoder.toByteArray();
            }
            else if (this.algorithm.equals("1.2.840.10046.2.1")) {
                if (this.parsedParameters instanceof DhDomainParams) {
                    ((DhDomainParams)this.parsedParameters).writeFields(paramEncoder);
                }
                this.parameters = paramEncoder.toByteArray();
            }
            else if (this.algorithm.equals("1.2.840.113549.1.5.13")) {
                if (this.parsedParameters instanceof PbeParams) {
                    ((PbeParams)this.parsedParameters).encode(paramEncoder);
                }
                this.parameters = paramEncoder.toByteArray();
            }
        }
        // A null array leaves the field out, a zero-length array writes a NULL, and any other
        // array is copied as already-encoded DER.
        if (this.parameters != null) {
            if (this.parameters.length == 0) {
                encoder.writeNull();
            }
            else {
                encoder.writeEncoded(this.parameters);
            }
        }
        encoder.endConstructed();
    }
}
