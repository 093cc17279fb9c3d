package IxriRo;

/**
 * A helper that a statement resolver runs over its statement; reset clears what it kept from an
 * earlier resolution.
 */
public interface Planner<T> {
  void reset();
}
