package IxriRo;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A TCP listener: it binds to the bind address and local port, accepts connections while
 * accepting is on, gives each a worker (createWorker) under a name, reads each connection on a
 * thread of its own and hands what arrives to onData. Subclasses decide what the data is for.
 */
abstract class SocketServerBase {
  protected final ConnectionManager owner;
  protected final Object context;
  /** Handed to each worker. */
  protected Object settings = null;
  private final Hashtable workers = new Hashtable();
  private String bindAddress = "";
  private int localPort = 0;
  private int bufferSize = 8192;
  private boolean threaded = true;
  private volatile boolean running = false;
  private volatile boolean accepting = false;
  private ServerSocket listener;
  private Thread acceptThread;
  private int nextId = 1;

  protected SocketServerBase(ConnectionManager owner, Object context) {
    this.owner = owner;
    this.context = context;
  }

  protected abstract SocketWorkerBase createWorker(Socket s, String name);

  protected abstract void closeWorker(Object worker);

  /** Data read from the named connection; eof is set once it has closed its sending side. */
  protected abstract void onData(String name, byte[] data, boolean eof);

  /** Whether onData may leave bytes unhandled, to be given again with the next data. */
  protected boolean supportsFraming() {
    return false;
  }

  /** With framing, reports in handled[0] whether the bytes given were used up. */
  protected void markHandled(String endpoint, int bytesConsumed, boolean[] handled) {
    handled[0] = true;
  }

  public void setThreaded(boolean threaded) {
    this.threaded = threaded;
  }

  public void setBufferSize(int size) {
    this.bufferSize = size;
  }

  public void setBindAddress(String address) {
    this.bindAddress = address;
  }

  public void setLocalPort(int port) {
    this.localPort = port;
  }

  /** The port listened on (the one chosen by the system when 0 was set). */
  public int getLocalPort() {
    return listener != null ? listener.getLocalPort() : localPort;
  }

  /** Opens or closes the listening socket. */
  public void setListening(boolean listen) throws ProtocolException {
    try {
      if (listen && listener == null) {
        ServerSocket s = new ServerSocket();
        try {
          s.setReuseAddress(true);
          s.bind(new InetSocketAddress(bindAddress.length() == 0 ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bindAddress), localPort));
        } catch (IOException e) {
          s.close();
          throw e;
        }
        listener = s;
      } else if (!listen && listener != null) {
        listener.close();
        listener = null;
      }
    } catch (IOException e) {
      throw new ProtocolException(e, 1001, "Cannot listen on " + bindAddress + ":" + localPort + ": " + e.getMessage());
    }
  }

  /** Starts the accepting thread, or stops it and closes the listening socket. */
  public void setRunning(boolean run) throws ProtocolException {
    running = run;
    if (run && acceptThread == null && listener != null) {
      acceptThread = new Thread(this::acceptLoop, "SocketServer-" + getLocalPort());
      acceptThread.setDaemon(true);
      acceptThread.start();
    } else if (!run) {
      setListening(false);
      acceptThread = null;
    }
  }

  public void setAccepting(boolean accept) {
    accepting = accept;
  }

  /** True when no connection is open and nothing is being accepted. */
  public boolean isStopped() {
    return !accepting && workers.isEmpty();
  }

  public void resetConnections() {
    workers.clear();
    nextId = 1;
  }

  public Object lookupWorker(Object name) {
    return workers.get(name);
  }

  /** Closes every connection. */
  public void closeAll(boolean linger, boolean force) {
    Vector all = new Vector(workers.values());
    for (int i = 0; i < all.size(); i++) {
      closeWorker(all.get(i));
      workers.values().remove(all.get(i));
    }
  }

  protected void pause(int millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  void forwardError(String name, Exception e) {
    owner.log("Error", e.getMessage(), name);
  }

  private void acceptLoop() {
    ServerSocket s = listener;
    while (running && s != null && !s.isClosed()) {
      Socket socket;
      try {
        socket = s.accept();
      } catch (IOException e) {
        break;
      }
      if (!accepting) {
        try {
          socket.close();
        } catch (IOException ignored) {
        }
        continue;
      }
      String name;
      synchronized (workers) {
        name = "conn" + nextId++;
      }
      SocketWorkerBase worker = createWorker(socket, name);
      workers.put(name, worker);
      if (threaded) {
        Thread t = new Thread(() -> readLoop(worker), "SocketWorker-" + name);
        t.setDaemon(true);
        t.start();
      } else {
        readLoop(worker);
      }
    }
  }

  private void readLoop(SocketWorkerBase worker) {
    byte[] pending = new byte[0];
    try {
      InputStream in = worker.socket.getInputStream();
      byte[] buf = new byte[bufferSize];
      int n;
      while ((n = in.read(buf)) >= 0) {
        byte[] data = new byte[pending.length + n];
        System.arraycopy(pending, 0, data, 0, pending.length);
        System.arraycopy(buf, 0, data, pending.length, n);
        onData(worker.name, data, false);
        boolean[] handled = {true};
        if (supportsFraming()) markHandled(worker.name, data.length, handled);
        pending = handled[0] ? new byte[0] : data;
      }
      onData(worker.name, pending, true);
    } catch (IOException e) {
      if (!worker.isClosed()) forwardError(worker.name, e);
    } finally {
      closeWorker(worker);
      workers.remove(worker.name);
    }
  }
}
