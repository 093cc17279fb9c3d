package IxriRo;

/** The AMQP 1.0 SASL-outcome composite (descriptor code 68), a described list. */
class AmqpSaslOutcome extends AmqpComposite {
  public AmqpSaslOutcome() {
    setStructure(createStructure(68L));
    setTag(192);
  }
}
