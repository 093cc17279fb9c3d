/*
 * Builds a composite with a fixed identifier and flags, placing the address in slot 0 and the
 * durable setting in slot 1.
 */
package IxriRo;

class AmqpTarget
        extends AmqpComposite {
    public AmqpTarget() {
        setIdentifier(encodeLong(41L));
        setFlags(192);
    }

    public void setAddress(String value) {
        addValue(encodeString(value), 0);
    }

    public void setDurable(long value) {
        addValue(encodeNumber(value), 1);
    }
}
