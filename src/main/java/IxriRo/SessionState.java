package IxriRo;

import java.io.OutputStream;

/** The state of one script request: the request message and the stream its response goes to. */
public class SessionState {
  public MessageData request = new MessageData();
  public OutputStream outputStream = null;
  private ExtensionRegistry extensionRegistry;

  /** The extensions this request can load by name; a new registry holds this program's formatters. */
  public ExtensionRegistry getExtensionRegistry() {
    if (extensionRegistry == null) {
      extensionRegistry = new ExtensionRegistry();
    }
    return extensionRegistry;
  }
}
