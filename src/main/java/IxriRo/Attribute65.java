package IxriRo;

/** The AMQP 1.0 SASL-init composite (descriptor code 65), a described list. */
class Attribute65 extends BinaryBuffer {
  public Attribute65() {
    setStructure(createStructure(65L));
    setTag(192);
  }
}
