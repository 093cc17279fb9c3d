package IxriRo;

/** The AMQP 1.0 Flow composite (descriptor code 19), a described list. */
class AmqpFlow extends AmqpComposite {
  public AmqpFlow() {
    setStructure(createStructure(19L));
    setTag(192);
  }
}
