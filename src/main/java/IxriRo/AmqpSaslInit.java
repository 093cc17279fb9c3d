package IxriRo;

/** The AMQP 1.0 SASL-init composite (descriptor code 65), a described list. */
class AmqpSaslInit extends AmqpComposite {
  public AmqpSaslInit() {
    setStructure(createStructure(65L));
    setTag(192);
  }
}
