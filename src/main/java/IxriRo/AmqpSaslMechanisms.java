/*
 * Reads the composite's first element and returns it converted to a string array of names.
 */
package IxriRo;

class AmqpSaslMechanisms extends AmqpComposite {
    public String[] getNames() {
        return this.toStringArray(this.getElement(0));
    }
}
