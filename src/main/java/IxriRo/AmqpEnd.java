package IxriRo;

/** The AMQP 1.0 End composite (descriptor code 23), a described list. */
class AmqpEnd extends AmqpComposite {
  public AmqpEnd() {
    setStructure(createStructure(23L));
    setTag(192);
  }
}
