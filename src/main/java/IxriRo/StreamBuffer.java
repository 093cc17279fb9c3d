package IxriRo;

/** The bytes received on a stream so far (an HTTP/3 encoder stream), read from the front. */
class StreamBuffer extends AmqpBuffer {
  /** Drops the bytes from index from up to (not including) to. */
  public void remove(int from, int to) {
    byte[] all = toByteArray();
    int position = position();
    reset();
    writeRaw(all, 0, from);
    writeRaw(all, to, all.length - to);
    setPosition(position <= from ? position : Math.max(from, position - (to - from)));
  }
}
