package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** Socket listener, servlet I/O, SOAP requests and faults, cookies. */
class NetServicesTest {

  @Test
  void socketConnectionHandlerAcceptsOnLoopbackAndPassesDataToItsWorker() throws Exception {
    SocketConnectionHandler handler = new SocketConnectionHandler(new ConnectionManager(), null);
    handler.connect("127.0.0.1", 0);
    handler.setEnabled(true);
    try (Socket client = new Socket("127.0.0.1", handler.getLocalPort())) {
      client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
      client.shutdownOutput();
      assertEquals("ping", new String(client.getInputStream().readAllBytes(), StandardCharsets.US_ASCII));
    }
    handler.drainAndReset();
    assertTrue(handler.isStopped());
  }

  @Test
  void servletIoAndHttpResponseWriterWriteAResponse() throws Exception {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    Map<String, Object> seen = new TreeMap<>();
    jakarta.servlet.ServletOutputStream out = new jakarta.servlet.ServletOutputStream() {
      public void write(int b) { body.write(b); }
      public boolean isReady() { return true; }
      public void setWriteListener(jakarta.servlet.WriteListener l) { }
    };
    Object response = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletResponse.class}, (p, m, a) -> {
      switch (m.getName()) {
        case "getOutputStream": return out;
        case "getWriter": throw new IllegalStateException("getOutputStream() has been called");
        default: seen.put(m.getName(), a == null ? null : a.length == 1 ? a[0] : a[0] + "=" + a[1]); return null;
      }
    });
    Object request = Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {HttpServletRequest.class},
        (p, m, a) -> m.getName().equals("getHeader") ? "text/plain" : null);
    ServletIo.setResponseStatus(response, 201);
    ServletIo.addResponseHeader(response, "X-Test", "1");
    ServletIo.setResponseContentLength(response, 2);
    // the script engine's writer sends the request body as the response
    SessionState state = new SessionState();
    state.request.body = "ok".getBytes(StandardCharsets.US_ASCII);
    state.outputStream = ServletIo.responseOutputStream(response);
    HttpResponseWriter writer = new HttpResponseWriter();
    writer.writeOutput(state);
    assertEquals("ok", body.toString(StandardCharsets.US_ASCII));
    writer.writeErrorResponse(state, new EngineException("e", "bad input"));
    assertEquals("okERROR:bad input", body.toString(StandardCharsets.US_ASCII));
    assertEquals("{addHeader=X-Test=1, setContentLength=2, setStatus=201}", seen.toString());
    assertEquals("text/plain", ServletIo.requestHeader(request, "Content-Type"));
    assertNull(ServletIo.responseWriter(response));
  }

  @Test
  void soapRequestIsBuiltAndAFaultBecomesAnError() throws Exception {
    String[] posted = new String[1];
    String[] reply = new String[1];
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/soap", ex -> {
      try (InputStream in = ex.getRequestBody()) {
        posted[0] = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      byte[] b = reply[0].getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(reply[0].contains("Fault") ? 500 : 200, b.length);
      try (OutputStream o = ex.getResponseBody()) {
        o.write(b);
      }
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/soap";
    String env = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
    try {
      SoapRequestBuilder soap = new SoapRequestBuilder(null);
      soap.addNamespace("xmlns:m", "urn:prices");
      soap.addBodyElement("m:GetPrice/m:Item", "apple");
      reply[0] = env + "<m:GetPriceResponse xmlns:m=\"urn:prices\"><m:Price>1.25</m:Price></m:GetPriceResponse></soap:Body></soap:Envelope>";
      soap.invokeRequest(url, new Hashtable(), "/Envelope/Body", false);
      assertTrue(posted[0].contains("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""), posted[0]);
      assertTrue(posted[0].contains("<m:Item>apple</m:Item>"), posted[0]);
      assertEquals("/Envelope/Body/GetPriceResponse/Price=1.25", ((String[]) soap.getResults().get(0))[0] + "=" + ((String[]) soap.getResults().get(0))[1]);

      reply[0] = env + "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>No such item</faultstring></soap:Fault></soap:Body></soap:Envelope>";
      SoapRequestBuilder failing = new SoapRequestBuilder(null);
      Exception e = assertThrows(CodedException.class, () -> failing.invokeRequest(url, new Hashtable(), null, false));
      assertTrue(e.getMessage().contains("SOAP Fault: soap:Server"), e.getMessage());
    } finally {
      server.stop(0);
    }
  }

  @Test
  void cookieParse() {
    Cookie c = Cookie.parse("SID=31d4d96e; Path=/app; Domain=example.com; Expires=Wed, 09 Jun 2027 10:18:14 GMT; Secure");
    assertEquals("SID", c.getName());
    assertEquals("31d4d96e", c.getValue());
    assertEquals("/app", c.getPath());
    assertEquals("example.com", c.getDomain());
    assertEquals("Wed, 09 Jun 2027 10:18:14 GMT", c.getExpires());
    assertTrue(c.isSecure());
    assertFalse(Cookie.parse("a=1; Path=/").isSecure());
  }
}
