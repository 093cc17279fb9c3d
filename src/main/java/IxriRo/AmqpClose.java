package IxriRo;

/** The AMQP 1.0 Close composite (descriptor code 24), a described list. */
class AmqpClose extends AmqpComposite {
  public AmqpClose() {
    setStructure(createStructure(24L));
    setTag(192);
  }
}
