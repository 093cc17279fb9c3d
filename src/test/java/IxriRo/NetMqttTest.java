package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MqttClient against a mosquitto broker that the test starts on 127.0.0.1 with its own config:
 * one open plain listener, one TLS listener (self-signed certificate made with openssl) and one
 * listener that refuses every client.
 */
class NetMqttTest {
  static Process broker;
  static File dir;
  static int plain, tls, refusing;

  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      return s.getLocalPort();
    }
  }

  static void run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(0, p.waitFor(), out);
  }

  @BeforeAll
  static void startBroker() throws Exception {
    dir = Files.createTempDirectory("net-mqtt").toFile();
    run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "2", "-subj", "/CN=127.0.0.1",
        "-keyout", "key.pem", "-out", "cert.pem");
    plain = freePort();
    tls = freePort();
    refusing = freePort();
    // "user" keeps the broker under the test's own account (it would switch to "mosquitto" when root)
    String conf = "per_listener_settings true\npersistence false\nuser " + System.getProperty("user.name") + "\n"
        + "listener " + plain + " 127.0.0.1\nallow_anonymous true\n"
        + "listener " + tls + " 127.0.0.1\nallow_anonymous true\ncertfile " + dir + "/cert.pem\nkeyfile " + dir + "/key.pem\n"
        + "listener " + refusing + " 127.0.0.1\nallow_anonymous false\n";
    Files.writeString(new File(dir, "broker.conf").toPath(), conf);
    // Debian installs the broker in /usr/sbin, which a plain user's PATH may lack
    String mosquitto = new File("/usr/sbin/mosquitto").exists() ? "/usr/sbin/mosquitto" : "mosquitto";
    broker = new ProcessBuilder(mosquitto, "-c", dir + "/broker.conf").redirectErrorStream(true)
        .redirectOutput(new File(dir, "broker.out")).start();
    long deadline = System.currentTimeMillis() + 10000;
    while (true) {
      try (Socket s = new Socket("127.0.0.1", refusing)) {
        break;
      } catch (Exception e) {
        if (System.currentTimeMillis() > deadline) throw e;
        Thread.sleep(100);
      }
    }
  }

  @AfterAll
  static void stopBroker() throws Exception {
    if (broker != null) {
      broker.destroy();
      broker.waitFor();
    }
    for (File f : dir.listFiles()) f.delete();
    dir.delete();
  }

  /** Records the events it is given. */
  static class Events implements MqttCallback {
    final Vector received = new Vector();
    final Vector subscribed = new Vector();
    final Vector errors = new Vector();

    public void onConnected(int code, String description) { }
    public void onConnectionStatus(String event, int code, String description) { }
    public void onDisconnected(int code, String description) { }
    public void onError(int code, String description) { errors.add(code + " " + description); }
    public void onLog(int level, String message, String type) { }
    public void onMessageAck(int packetId, int direction, int index, int reasonCode) { }
    public void onMessageReceived(int id, String topic, int qos, byte[] message, boolean retained, boolean dup) {
      received.add(topic + " " + qos + " " + new String(message, StandardCharsets.UTF_8));
    }
    public void onMessagePublished(int id, String topic, int qos, byte[] message, boolean retained, boolean dup) { }
    public void onReadyToSend() { }
    public void onSubscribed(String topic, int qos, int code) { subscribed.add(topic + " " + code); }
    public void onUnsubscribed(String topic, int code) { }
  }

  static void roundTrip(MqttClient client, Events events, int port, String topic) {
    client.connectTo("127.0.0.1", port);
    assertTrue(client.isConnected());
    client.subscribe(topic + "/#", 2);
    assertEquals("[" + topic + "/# 2]", events.subscribed.toString());
    for (int qos = 0; qos <= 2; qos++) client.publishString(topic + "/q" + qos, qos, "message " + qos);
    long deadline = System.currentTimeMillis() + 10000;
    while (events.received.size() < 3 && System.currentTimeMillis() < deadline) client.doEvents();
    assertEquals("[" + topic + "/q0 0 message 0, " + topic + "/q1 1 message 1, " + topic + "/q2 2 message 2]",
        events.received.toString());
    assertEquals(0, client.getOutgoingMessages().size());
    assertEquals(0, client.getIncomingMessages().size());
    client.disconnect();
    assertFalse(client.isConnected());
  }

  @Test
  void mqtt311And5PublishAndReceiveAtEveryQos() {
    for (int version = 0; version <= 1; version++) {
      Events events = new Events();
      MqttClient client = new MqttClient(events, null);
      client.setProtocolVersion(version);
      if (version == 1) {
        // an MQTT 5 user property goes out with each publish and comes back with the message
        client.config("OutgoingUserPropCount=1");
        client.config("OutgoingUserPropName[0]=origin");
        client.config("OutgoingUserPropValue[0]=net-test");
      }
      roundTrip(client, events, plain, "net/v" + version);
      assertEquals("[]", events.errors.toString());
      if (version == 1) assertEquals("origin=net-test", client.config("IncomingUserPropName[0]") + "=" + client.config("IncomingUserPropValue[0]"));
    }
  }

  @Test
  void mqttOverTlsWithSelfSignedCertificate() {
    Events events = new Events();
    MqttClient client = new MqttClient(events, null);
    client.setSslAcceptServerCert(dir + "/cert.pem");
    client.setSecure(true);
    roundTrip(client, events, tls, "net/tls");
  }

  @Test
  void refusedConnectionReportsTheBrokersReason() {
    MqttClient v3 = new MqttClient(new Events(), null);
    ProtocolException e = assertThrows(ProtocolException.class, () -> v3.connectTo("127.0.0.1", refusing));
    assertEquals("The Client is not authorized to connect", e.getMessage());
    MqttClient v5 = new MqttClient(new Events(), null);
    v5.setProtocolVersion(1);
    e = assertThrows(ProtocolException.class, () -> v5.connectTo("127.0.0.1", refusing));
    assertEquals(500, e.getCode());
    assertTrue(e.getMessage().startsWith("(0x87)"), e.getMessage());
    assertFalse(v5.isConnected());
  }
}
