package IxriRo;

/** The AMQP 1.0 End composite (descriptor code 23), a described list. */
class Attribute23 extends BinaryBuffer {
  public Attribute23() {
    setStructure(createStructure(23L));
    setTag(192);
  }
}
