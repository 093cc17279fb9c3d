package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** Formatters a script names ([attr | pathroot()]) found and run through ExtensionLoader. */
class ScriptExtensionLoaderTest {
  private final ExtensionLoader loader = new ExtensionLoader();
  private final SessionState session = new SessionState();

  @Test
  void formattersFoundByName() throws Exception {
    assertEquals("/", loader.loadFormatter("PathRoot", session).format(new String[] {"/data/x.rsd"}, new String[0]));
    assertEquals("", loader.loadFormatter("pathroot", session).format(new String[] {""}, new String[0]));
    assertEquals("s3://b.s3.amazonaws.com/p/f?SharedKey=s&AccessKey=a",
        loader.loadFormatter("s3link", session).format(new String[0], new String[] {"s", "a", "b", "p/f"}));
    assertEquals("missingparameters", assertThrows(CodedException.class,
        () -> loader.loadFormatter("s3link", session).format(new String[0], new String[] {"s"})).getCode());
    assertEquals("rsb:load_formatter", assertThrows(CodedException.class,
        () -> loader.loadFormatter("nosuch", session)).getCode());
  }
}
