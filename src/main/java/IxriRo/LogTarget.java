package IxriRo;

/**
 * Something log output can be written to; LogSink declares the writes.
 */
interface LogTarget {
}
