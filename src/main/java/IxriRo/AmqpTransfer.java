package IxriRo;

/** The AMQP 1.0 Transfer composite (descriptor code 20), a described list. */
class AmqpTransfer extends AmqpComposite {
  public AmqpTransfer() {
    setStructure(createStructure(20L));
    setTag(192);
  }
}
