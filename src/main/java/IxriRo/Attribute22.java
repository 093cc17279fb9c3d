package IxriRo;

/** The AMQP 1.0 Detach composite (descriptor code 22), a described list. */
class Attribute22 extends BinaryBuffer {
  public Attribute22() {
    setStructure(createStructure(22L));
    setTag(192);
  }
}
