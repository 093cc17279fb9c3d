package IxriRo;

/** The events of an MqttClient, given as the first argument of its constructor. */
public interface MqttCallback {
  void onConnected(int statusCode, String description);

  void onConnectionStatus(String connectionEvent, int statusCode, String description);

  void onDisconnected(int statusCode, String description);

  void onError(int errorCode, String description);

  void onLog(int logLevel, String message, String logType);

  void onMessageAck(int packetId, int direction, int index, int reasonCode);

  void onMessageReceived(int messageId, String topic, int qos, byte[] message, boolean retained, boolean duplicate);

  void onMessagePublished(int messageId, String topic, int qos, byte[] message, boolean retained, boolean duplicate);

  void onReadyToSend();

  void onSubscribed(String topicFilter, int qos, int resultCode);

  void onUnsubscribed(String topicFilter, int resultCode);
}
