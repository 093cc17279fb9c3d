package IxriRo;

/** The AMQP 1.0 Flow composite (descriptor code 19), a described list. */
class Attribute19 extends BinaryBuffer {
  public Attribute19() {
    setStructure(createStructure(19L));
    setTag(192);
  }
}
