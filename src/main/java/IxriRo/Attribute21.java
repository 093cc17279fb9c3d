package IxriRo;

/** The AMQP 1.0 Disposition composite (descriptor code 21), a described list. */
class Attribute21 extends BinaryBuffer {
  public Attribute21() {
    setStructure(createStructure(21L));
    setTag(192);
  }
}
