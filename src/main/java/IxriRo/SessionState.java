package IxriRo;

import java.io.OutputStream;

/** The state of one script request: the request message and the stream its response goes to. */
public class SessionState {
  public MessageData request = new MessageData();
  public OutputStream outputStream = null;
}
