package IxriRo;

/**
 * ISNULL(value, replacement): the value, or the replacement when the value is NULL.
 */
class IsNullFunction extends CoalesceFunction {
  IsNullFunction() {
    super("ISNULL", 2, 2);
  }
}
