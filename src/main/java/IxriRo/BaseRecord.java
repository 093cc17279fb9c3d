package IxriRo;

/**
 * Adds nothing of its own; all behaviour comes from ObjectIdDecoder.
 */
class BaseRecord
  extends ObjectIdDecoder
{}
