package IxriRo;

import java.util.Vector;

/**
 * Holds the MqttClient events raised on other threads until the owner thread runs them in
 * dispatchPending, so the callback is only ever entered from the owner thread.
 */
public class CallbackDispatcher {
  private final MqttClient client;
  private final Vector pending = new Vector();

  public CallbackDispatcher(MqttClient client) {
    this.client = client;
  }

  private void queue(Runnable event) {
    synchronized (pending) {
      pending.add(event);
    }
  }

  /** True once every queued event has run. */
  public boolean isProcessed() {
    synchronized (pending) {
      return pending.isEmpty();
    }
  }

  /** Runs the queued events; call it on the owner thread. */
  public void dispatchPending() {
    while (true) {
      Runnable event;
      synchronized (pending) {
        if (pending.isEmpty()) return;
        event = (Runnable) pending.remove(0);
      }
      event.run();
    }
  }

  public void queueMessageReceived(int id, String topic, int qos, byte[] data, boolean retain, boolean dup) {
    queue(() -> client.fireMessageReceived(id, topic, qos, data, retain, dup));
  }

  public void queueMessagePublished(int id, String topic, int qos, byte[] data, boolean retain, boolean dup) {
    queue(() -> client.fireMessagePublished(id, topic, qos, data, retain, dup));
  }

  public void queueSubscribed(String topic, int qos, int code) {
    queue(() -> client.fireSubscribed(topic, qos, code));
  }

  public void queueUnsubscribed(String topic, int code) {
    queue(() -> client.fireUnsubscribed(topic, code));
  }

  public void queueMessageAck(int packetType, int packetId, int recvType, int reasonCode) {
    queue(() -> client.fireMessageAck(packetType, packetId, recvType, reasonCode));
  }
}
