package IxriRo;

/** The AMQP 1.0 Transfer composite (descriptor code 20), a described list. */
class Attribute20 extends BinaryBuffer {
  public Attribute20() {
    setStructure(createStructure(20L));
    setTag(192);
  }
}
