package IxriRo;

/**
 * IFNULL(value, replacement): the value, or the replacement when the value is NULL.
 */
class IfNullFunction extends CoalesceFunction {
  IfNullFunction() {
    super("IFNULL", 2, 2);
  }
}
