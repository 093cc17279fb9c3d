package IxriRo;

class SignatureExpirationSubpacket extends SignatureSubpacket {
    public SignatureExpirationSubpacket() {
        this.configure(3, 6, false);
        // Sets current to 3, the same value as the first argument passed to configure.
        this.current = 3;
    }
}
