package IxriRo;

import java.net.Socket;

/** The worker of a SocketConnectionHandler: what the handler passes it goes back to its connection. */
class SocketWorker extends SocketWorkerBase {
  SocketWorker(SocketConnectionHandler handler, Socket socket, Object settings, String name) {
    super(handler, socket, settings, name);
  }
}
