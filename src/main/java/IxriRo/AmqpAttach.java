package IxriRo;

/** The AMQP 1.0 Attach composite (descriptor code 18), a described list. */
class AmqpAttach extends AmqpComposite {
  public AmqpAttach() {
    setStructure(createStructure(18L));
    setTag(192);
  }
}
