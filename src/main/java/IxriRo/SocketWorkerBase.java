package IxriRo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/** One accepted connection of a SocketServerBase, known by its name. */
class SocketWorkerBase {
  protected final SocketServerBase server;
  protected final Socket socket;
  protected final Object settings;
  protected final String name;
  private final Object lock = new Object();
  private volatile boolean closed = false;

  SocketWorkerBase(SocketServerBase server, Socket socket, Object settings, String name) {
    this.server = server;
    this.socket = socket;
    this.settings = settings;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Object getLock() {
    return lock;
  }

  public boolean isClosed() {
    return closed;
  }

  /** Writes to the connection; with eof the sending side is shut down afterwards. */
  public void send(byte[] data, boolean eof) {
    try {
      OutputStream out = socket.getOutputStream();
      if (data != null && data.length > 0) {
        out.write(data);
        out.flush();
      }
      if (eof) socket.shutdownOutput();
    } catch (IOException e) {
      server.forwardError(name, e);
    }
  }

  /** Closes the connection; linger waits up to 5 s for unsent data, force resets it at once. */
  public void close(boolean linger, boolean force) {
    if (closed) return;
    closed = true;
    try {
      if (force) socket.setSoLinger(true, 0);
      else if (linger) socket.setSoLinger(true, 5);
      socket.close();
    } catch (IOException ignored) {
    }
  }
}
