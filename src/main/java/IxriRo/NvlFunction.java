package IxriRo;

/**
 * NVL(value, replacement): the value, or the replacement when the value is NULL.
 */
class NvlFunction extends CoalesceFunction {
  NvlFunction() {
    super("NVL", 2, 2);
  }
}
