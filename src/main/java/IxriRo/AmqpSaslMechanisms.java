package IxriRo;

class AmqpSaslMechanisms extends BinaryBuffer {
    public String[] getNames() {
        // Names are read from the first element of this value.
        return this.toStringArray(this.getElement(0));
    }
}
