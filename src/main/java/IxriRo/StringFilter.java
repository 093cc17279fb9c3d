package IxriRo;

/**
 * Single-method string predicate, so it can be implemented with a lambda.
 */
public interface StringFilter {
  /**
   * Given a string, this method returns true if the string matches the filter,
   * false otherwise.
   * @param str The string to filter.
   * @return True if the string matches the filter.
   */
  public boolean matches(String str);
}
