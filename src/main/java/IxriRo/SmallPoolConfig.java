package IxriRo;

class SmallPoolConfig extends SignatureSubpacket {
    public SmallPoolConfig() {
        this.configure(3, 6, false);
        // Sets current to 3, the same value as the first argument passed to configure.
        this.current = 3;
    }
}
