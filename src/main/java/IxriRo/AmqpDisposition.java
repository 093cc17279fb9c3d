package IxriRo;

/** The AMQP 1.0 Disposition composite (descriptor code 21), a described list. */
class AmqpDisposition extends AmqpComposite {
  public AmqpDisposition() {
    setStructure(createStructure(21L));
    setTag(192);
  }
}
