package IxriRo;

/** The AMQP 1.0 Close composite (descriptor code 24), a described list. */
class Attribute24 extends BinaryBuffer {
  public Attribute24() {
    setStructure(createStructure(24L));
    setTag(192);
  }
}
