package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import cdata.sql.DriverException;
import cdata.sql.ErrorBehavior;
import java.util.ArrayList;
import java.util.Hashtable;
import org.junit.jupiter.api.Test;

class FilesErrorResponseTest {
  /** Feeds one error object as a streaming JSON reader reports it. */
  private static void error(ErrorResponseParser p, String code, String message, String status) {
    p.onStart(new StringBuilder("/json/errors/[1]"));
    p.onEnd(new StringBuilder("/json/errors/[1]/code"), code);
    p.onEnd(new StringBuilder("/json/errors/[1]/message"), message);
    p.onEnd(new StringBuilder("/json/errors/[1]/status"), status);
    p.onEnd(new StringBuilder("/json/errors/[1]"), null);
  }

  @Test
  void errorBodiesBecomeExceptions() throws Exception {
    Hashtable<String, String[]> config = new Hashtable<>();
    config.put("errorcodepath", new String[] {"/json/errors/*/code"});
    config.put("errormessagepath", new String[] {"/json/errors/*/message"});
    config.put("successcodepath", new String[] {"/json/errors/*/code"});
    config.put("errorretrypath", new String[] {"/json/errors/[1]/status"});
    config.put("errorretryvalue", new String[] {"RATE"});
    config.put("retrymatch", new String[] {"contains"});
    config.put("errormaxreqretries", new String[] {"4"});
    ErrorResponseParser p = new ErrorResponseParser(config);

    error(p, "404", "Item \\\"x\\\" not found", "");
    error(p, "409", "Conflict.", "");
    DriverException single = (DriverException) p.buildError();
    // every code is also a success code here, so none is reported
    assertNull(single);

    p = new ErrorResponseParser(new String[] {"/json/errors/*/message"}, new String[] {"/json/errors/*/code"},
        null, null, null, null, null, null);
    error(p, "404", "Item \\\"x\\\" not found", "");
    error(p, "409", "Conflict.", "");
    assertEquals("[404] Item \"x\" not found. [409] Conflict. ", p.buildError().getMessage());
    ArrayList<CodedException> all = p.buildErrors();
    assertEquals(2, all.size());
    assertEquals("[409] Conflict. ", all.get(1).getMessage());

    Hashtable<String, String[]> props = new Hashtable<>();
    props.put("status", new String[] {"/json/errors/*/status"});
    ErrorResponseParser withProps = new ErrorResponseParser(new String[] {"/json/errors/*/message"},
        new String[] {"/json/errors/*/code"}, null, null, null, null, null, null, props);
    error(withProps, "400", "Bad request.", "");   // no status is captured for this error
    error(withProps, "500", "Failed.", "DOWN");
    assertEquals(2, withProps.buildErrors().size());

    p.reset();
    assertNull(p.buildError());
    ErrorResponseParser retry = new ErrorResponseParser(config);
    error(retry, "429", "Slow down", "RATE_LIMITED");
    DriverException e = (DriverException) retry.buildError();
    assertEquals("RATE_LIMITED", e.getMessage());
    assertTrue(e.getBehavior() instanceof ErrorBehavior.Retry);
  }
}
