package IxriRo;

/** The header or trailer fields of a MessageData. */
class Attributes {
}
