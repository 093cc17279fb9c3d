package IxriRo;

/**
 * Where a flushed page of rows goes.
 */
interface PageSink {
  void write(Page page) throws CodedException;
}
