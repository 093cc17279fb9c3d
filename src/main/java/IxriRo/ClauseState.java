/*
 * An enum with three ordered constants: Empty, Partial and Full.
 */
package IxriRo;

enum ClauseState {
  Empty,
  Partial,
  Full
}
