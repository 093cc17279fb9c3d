package IxriRo;

class SignatureExpirationSubpacket extends SignatureSubpacket {
    public SignatureExpirationSubpacket() {
        this.initialize(3, 6, false);
        // Sets current to 3, the same value as the first argument passed to initialize.
        this.current = 3;
    }
}
