package IxriRo;

/** The AMQP 1.0 Detach composite (descriptor code 22), a described list. */
class AmqpDetach extends AmqpComposite {
  public AmqpDetach() {
    setStructure(createStructure(22L));
    setTag(192);
  }
}
