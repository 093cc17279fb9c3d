package IxriRo;

/** The AMQP 1.0 Attach composite (descriptor code 18), a described list. */
class Attribute18 extends BinaryBuffer {
  public Attribute18() {
    setStructure(createStructure(18L));
    setTag(192);
  }
}
