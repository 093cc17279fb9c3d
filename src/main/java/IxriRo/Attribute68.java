package IxriRo;

/** The AMQP 1.0 SASL-outcome composite (descriptor code 68), a described list. */
class Attribute68 extends BinaryBuffer {
  public Attribute68() {
    setStructure(createStructure(68L));
    setTag(192);
  }
}
