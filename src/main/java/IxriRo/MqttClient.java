package IxriRo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * MqttClient represents an MQTT client connection to an MQTT server, over TCP or WebSocket. It provides methods to
 * connect to an MQTT server, disconnect from the server, publish a message, subscribe/unsubscribe to topics, and
 * save or resume the session state.
 * <p>
 * Events such as incoming published messages and dropped connections are passed to the MqttCallback given as the
 * first constructor argument.
 */
public class MqttClient extends BaseConnection {
    /**
     * The index of each name is the numeric state kept in a PublishPacket. saveSession writes the
     * name and resumeSession maps it back with findStateIndex. Indexes 0 to 4 are outgoing states
     * and 5 to 9 incoming ones, and resumeSession picks the queue by that split, so entries must
     * keep their order and none may be inserted.
     */
    private static final String[] STATE_NAMES = {"OUTGOING_WAIT_PUBACK", "OUTGOING_WAIT_PUBREC",
            "OUTGOING_SEND_PUBREL", "OUTGOING_WAIT_PUBCOMP", "OUTGOING_SEND_FINISH",
            "INCOMING_SEND_PUBACK", "INCOMING_SEND_PUBREC", "INCOMING_WAIT_PUBREL",
            "INCOMING_SEND_PUBCOMP", "INCOMING_RECV_FINISH"};

    private ByteQueue inputBuffer = new ByteQueue();	//<<< received bytes not yet parsed into packets
    private ByteQueue outputBuffer = new ByteQueue();	//<<< bytes left over from a blocked write
    private Vector outgoingMessages = new Vector();	//<<< The queue of unacknowledged outgoing-messages
    private Vector incomingMessages = new Vector();	//<<< The queue of unacknowledged incoming-messages
    private Vector subUnsubMessages = new Vector();	//<<< The queue of unacknowledged subscribe/unsubscribe-messages
    private Vector pendingMessages = new Vector();
    private PublishPacket lastReceivedMessage = new PublishPacket(false, 0, false, "", 0, EMPTY_BYTES);	//<<< the last received message, used for the incoming user properties
    private PublishPacket outgoingUserProperties = new PublishPacket(false, 0, false, "", 0, EMPTY_BYTES);	//<<< holds the user properties of the publish packet(which will be sent)
    private int packetIdSeed = 1;	//<<< variable to hold the next packet Id to be assigned
    private int connectionState = 0;	//<<< 0 = disconnected, 1 = connecting, 2 = connected
    private int writeState = 0;	//<<< 0 = ready, 1 = leftover bytes pending, 2 = leftover bytes can be sent

    private boolean retain = false;		//<<< indicates whether the message is to be retained by the broker
    private boolean duplicate = false;		//<<< indicates whether this MQTT message is a duplicate
    private boolean sessionPresent = false;  //<<< the session present flag of the last CONNACK
    private String topicDelimiter = ",";	//<<< specifies the delimiter used in filter lists for Subscribe
    private String topicQoSArray = "";	//<<< specifies the array of QoS that correspond to the topic array
    private long lastReceivedTime = 0L;	//<<< The time the last packet was received
    private long lastSentTime = 0L;			//<<< The time last packet was sent
    private long pingSentTime = 0L;			//<<< The time the last ping request was sent
    private boolean autoReconnect = false;	//<<< to enable or disable automatic reconnections
    private boolean hasConnected = false;	//<<< Keeps track of whether client successfully connected to the server.
    //<<< This helps to determine whether a reconnection should happen if the connection fails.

    private String sessionStateFile = "";
    private int republishInterval = 60;		//<<< the interval (in seconds) that the client waits between automatic republish attempts
    private int outgoingPacketId = -1;		//<<< outgoing packet Id stored when the user calls Publish
    private String clientId = "";			//<<< the client Id to be used for the connection; if none is specified one is generated
    private String userName = "";			//<<< the user name for login with some MQTT servers (optional)
    private String password = "";			//<<< the user password for login with some MQTT servers (optional)
    private String willTopic = "";			//<<< the MQTT will topic (optional)
    private String willMessage = "";		//<<< the MQTT will message (optional)
    private int connectFlags = 2;			//<<< variable to hold the MQTT connect flags
    private int keepAliveInterval = 0;		//<<< the keep alive interval in seconds; if 0 keep alive is disabled
    private int mqttVersion = 4;			//<<< the protocol level sent in CONNECT: 4 or 5
    private WebSocketNetwork webSocketNetwork = null;  //<<< the web socket connection to the server as a client
    private boolean useWebSocket = false;	//<<< for the mqtt connection with the broker using the underlying websocket protocol
    private String hostName = "";
    private String serverUri = "";
    private StringList connectPropNames = new StringList();	//<<< the names for the properties of the CONNECT packet
    private StringList connectPropValues = new StringList(); //<<< the values for the properties of the CONNECT packet
    private StringList willPropNames = new StringList();	//<<< the names for Property Length and Will Properties in a will message
    private StringList willPropValues = new StringList(); //<<< the values for Property Length and Will Properties in a will message
    private StringList connAckPropNames = new StringList();	//<<< the names for the properties of connAck packet
    private StringList connAckPropValues = new StringList(); //<<< values for the properties of connAck packet
    private StringList disconnectPropNames = new StringList();	//<<< the names for the properties of disconnect packet
    private StringList disconnectPropValues = new StringList(); //<<< values for the properties of disconnect packet
    private StringList outgoingPropNames = new StringList();	//<<< the names for the publish-specific properties of a PUBLISH control packet 
    private StringList outgoingPropValues = new StringList(); //<<< the values for the publish-specific properties of a PUBLISH control packet
    private int disconnectReasonCode = 0;					  //<<< the reason code of disconnect packet
    private int subscriptionIdentifier = 0;					  //<<< the unique identifier for a subscribe
    private String topicRetainAsPublished = "";					  //<<< the value of Retain As Published subscription option
    private String topicNoLocal = "";					  //<<< the value of No Local subscription option
    private String topicRetainHandling = "";					  //<<< the value of Retain Handling subscription option

    private boolean useEmptyClientId = false;	//<<< determine whether to use an empty client Id
    private MqttCallback callback = null;	//<<< A reference to the MqttCallback instance.
    private CallbackDispatcher callbackDispatcher = null;   //<<< A reference to the callback dispatcher instance

    ///////////////////////////////////////////////////////////////////////////
    // MqttClient - Constructor
    ///////////////////////////////////////////////////////////////////////////
    public MqttClient(Object script, Object cookie) {
        super(script, cookie);

        if (script instanceof MqttCallback) {
            callback = (MqttCallback) script;
        }

        callbackDispatcher = new CallbackDispatcher(this);
        webSocketNetwork = new WebSocketNetwork(this);

        ///////////////////////////////////////////////////////////////////////////
        // Set some default property values
        ///////////////////////////////////////////////////////////////////////////
        setEncoding("UTF-8");
        setPort(1883);
        // MQTT is binary: received bytes go to onDataReceived, not to line reads
        setSingleLineMode(false);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Connected - Indicates whether the client is connected to the server.
    //
    // Overridden
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isConnected() {
        // True only when a CONNACK was accepted and the transport is still up.
        return connectionState == 2 && isSocketConnected();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Connect - Connects to the server when set to true, disconnects when set to false.
    //
    // Overridden
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setConnected(boolean bVal) {
        if (bVal) {
            // Setting true always tries to connect. Setting false disconnects only when connected.
            connectTo(getServerUri(), getPort());
        } else if (isConnected()) {
            disconnect();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Host - Specifies the host name.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public String getHost() {
        return hostName;
    }

    @Override
    public void setHost(String newVal) {
        // Kept here for getHost and also passed on to the base connection.
        hostName = newVal;
        super.setHost(newVal);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ServerURI - Specifies the mqtt server's uri.
    // A "ws://" or "wss://" uri selects the websocket transport.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setServerUri(String newVal) {
        // The transport is chosen from the URI scheme without regard to case, so setting the URI
        // switches between WebSocket and plain socket.
        useWebSocket = (newVal.toLowerCase().startsWith("ws://") || newVal.toLowerCase().startsWith("wss://"));
        serverUri = newVal;
    }

    @Override
    public String getServerUri() {
        return serverUri;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ClientId - Sets the client Id to be used for the connection.
    //
    // If the ClientId is empty when connecting with MQTT 3, a unique Id is generated unless
    // UseEmptyClientId is set. With MQTT 5 the Id assigned by the server is stored.
    ///////////////////////////////////////////////////////////////////////////
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String newVal) {
        clientId = newVal;
    }

    ///////////////////////////////////////////////////////////////////////////
    // KeepAliveInterval - Sets the keep alive interval in seconds; if 0 keep alive is disabled.
    // 
    // If KeepAliveInterval is set to 0, the client will not send ping requests to the server. If
    // the server does not respond to a ping request in time, the connection to the server will be terminated.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    @Override
    public void setKeepAliveInterval(int newVal) {
        // Any state but 0, including connecting, rejects the change, since the value is sent in
        // CONNECT.
        if (connectionState != 0) {
            throw new ProtocolException(212, "Cannot change KeepAliveInterval when already connected.");
        }
        keepAliveInterval = newVal;
    }

    ///////////////////////////////////////////////////////////////////////////
    // WillTopic - Specifies the MQTT will topic (optional).
    //
    // You cannot change this property if connected.
    ///////////////////////////////////////////////////////////////////////////
    public String getWillTopic() {
        return willTopic;
    }

    public void setWillTopic(String newVal) {
        if (connectionState != 0) {
            throw new ProtocolException(212, "You cannot change WillTopic when already connected.");
        }
        // Set the WillFlag
        if ((newVal == null) || (newVal.length() == 0)) {
            // Bit 2 (0x04) is the Will flag, and it follows whether a will topic is set.
            connectFlags = connectFlags & (~4);
            willTopic = "";
        } else {
            connectFlags = connectFlags | 4;
            willTopic = newVal;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Password - Specifies the password for login with some servers (optional).
    ///////////////////////////////////////////////////////////////////////////
    public String getPassword() {
        return password;
    }

    public void setPassword(String newVal) {
        // Set the PasswordFlag
        if ((newVal == null) || (newVal.length() == 0)) {
            // Bit 6 (0x40) is the password flag. Null and empty both clear it.
            connectFlags = connectFlags & (~0x40);
            password = "";
        } else {
            connectFlags = connectFlags | 0x40;
            password = newVal;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // UserName - Specifies the user name for login with some servers (optional).
    ///////////////////////////////////////////////////////////////////////////
    public String getUserName() {
        return userName;
    }

    public void setUserName(String newVal) {
        // Set the UserNameFlag
        if ((newVal == null) || (newVal.length() == 0)) {
            // Bit 7 (0x80) is the user name flag. Null and empty both clear it.
            connectFlags = connectFlags & (~0x80);
            userName = "";
        } else {
            connectFlags = connectFlags | 0x80;
            userName = newVal;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // WillMessage - Specifies the MQTT will message (optional).
    ///////////////////////////////////////////////////////////////////////////
    public String getWillMessage() {
        return willMessage;
    }

    public void setWillMessage(String newVal) {
        if (connectionState != 0) {
            throw new ProtocolException(212, "You cannot change WillMessage when already connected.");
        }
        willMessage = newVal;
    }

    ///////////////////////////////////////////////////////////////////////////
    // UseCleanSession - Indicates whether to use a persistent or a new session.
    //
    // If TRUE, the clean session flag is sent in the CONNECT packet. If FALSE, a ClientId is
    // required when connecting with MQTT 3.
    ///////////////////////////////////////////////////////////////////////////
    public boolean isCleanSession() {
        // Bit 1 (0x02) is the clean session flag, which is set by default.
        return (connectFlags & 2) != 0;
    }

    public void setCleanSession(boolean newVal) {
        if (newVal) {
            connectFlags = connectFlags | 2;
        } else {
            connectFlags = connectFlags & (~2);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // WillRetain - Indicates whether the will message is to be retained.
    ///////////////////////////////////////////////////////////////////////////
    public boolean isWillRetain() {
        // Bit 5 (0x20) is Will Retain.
        return (connectFlags & 0x20) != 0;
    }

    public void setWillRetain(boolean newVal) {
        if (connectionState != 0) {
            throw new ProtocolException(212, "You cannot change WillRetain when already connected.");
        }
        if (newVal) {
            connectFlags = connectFlags | 0x20;
        } else {
            connectFlags = connectFlags & (~0x20);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // WillQoS - Specifies the will QoS.
    ///////////////////////////////////////////////////////////////////////////
    public int getWillQoS() {
        // Bits 3 and 4 hold the Will QoS. Example: flags 0x16 give (0x16 & 0x18) >> 3 = 2.
        return (connectFlags & 0x18) >> 3;
    }

    public void setWillQoS(int newVal) {
        if (connectionState != 0) {
            throw new ProtocolException(212, "You cannot change WillQoS when already connected.");
        }
        checkQos(newVal);

        // Set the corresponding bits
        connectFlags = connectFlags & (~0x18);

        // The bits were cleared above, so QoS 0 leaves them zero, and QoS 2 sets 2 << 3 = 0x10.
        if (newVal > 0) {
            connectFlags = connectFlags | (newVal << 3);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // OutgoingMessages and IncomingMessages - Queues of outstanding messages.
    ///////////////////////////////////////////////////////////////////////////
    public Vector getOutgoingMessages() {
        return outgoingMessages;
    }

    public Vector getIncomingMessages() {
        return incomingMessages;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Ready - Provides information as to whether the underlying socket's output buffer has finished being sent.
    //
    // Input
    //    * none
    //
    // Return value
    //    * TRUE  - ready for next data chunk (buffer is empty)
    //    * FALSE - buffer is not ready for next chunk (waiting for WouldBlock state to finish)
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public boolean isReadyToSend() {
        // Ready only when the transport can send and no leftover bytes of a partial write remain.
        return isSocketReady() && outputBuffer.size() == 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // ProtocolVersion - Specifies the MQTT protocol version: 0 for MQTT 3, 1 for MQTT 5.
    ///////////////////////////////////////////////////////////////////////////
    public int getProtocolVersion() {
        // Maps the protocol level sent in CONNECT to this property: level 4 is 0 (MQTT 3) and
        // level 5 is 1 (MQTT 5).
        return mqttVersion == 4 ? 0 : 1;
    }

    public void setProtocolVersion(int newVal) {
        if (newVal == 0) mqttVersion = 4;
        else if (newVal == 1) mqttVersion = 5;
        else throw new ProtocolException(202, "Invalid MQTT version value. Valid version value is : MQTTv3 or MQTTv5");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Indicates whether MQTT version 5 is used.
    ///////////////////////////////////////////////////////////////////////////
    public boolean isMqttVersion5() {
        return mqttVersion == 5;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Intercepts property get and set requests
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected String handleProperty(PropertyRequest pr) {
        if (pr.isName("ProtocolVersion")) {
            // The get returns the protocol level (4 or 5), not the 0 or 1 of getProtocolVersion.
            if (pr.isGet()) return "" + mqttVersion;
        } else if (pr.isName("WillQoS")) {
            if (pr.isGet()) return "" + getWillQoS();
            else setWillQoS(pr.getInt());
        } else if (pr.isName("WillRetain")) {
            if (pr.isGet()) return "" + isWillRetain();
            else setWillRetain(pr.getBoolean());
        } else if (pr.isName("Retain")) {
            if (pr.isGet()) return "" + retain;
            else retain = pr.getBoolean();
        } else if (pr.isName("Duplicate")) {
            if (pr.isGet()) return "" + duplicate;
            else duplicate = pr.getBoolean();
        } else if (pr.isName("SessionPresent")) {
            if (pr.isGet()) {
                // Reads as an empty string unless connected.
                if (isConnected()) return "" + sessionPresent;
            }
        } else if (pr.isName("TopicDelimiter")) {
            if (pr.isGet()) return "" + topicDelimiter;
            else topicDelimiter = pr.getString();
        } else if (pr.isName("TopicQoSArray")) {
            if (pr.isGet()) return "" + topicQoSArray;
            else topicQoSArray = pr.getString();
        } else if (pr.isName("LogLevel")) {
            if (pr.isGet()) return "" + getLogLevel();
            else setLogLevel(pr.getInt());
        } else if (pr.isName("AutoReconnect")) {
            if (pr.isGet()) return "" + autoReconnect;
            else autoReconnect = pr.getBoolean();
        } else if (pr.isName("SessionStateFile")) {
            if (pr.isGet()) return "" + sessionStateFile;
            else sessionStateFile = pr.getString();
        } else if (pr.isName("RepublishInterval")) {
            if (pr.isGet()) return "" + republishInterval;
            else {
                republishInterval = pr.getInt();
                // Negative values are stored as 0, which turns automatic republishing off.
                if (republishInterval < 0) republishInterval = 0;
            }
        } else if (pr.isName("SendCustomPacket")) {
            if (!pr.isGet()) {
                // The decoded bytes are sent as one packet without going through the builders, and
                // nothing is queued for acknowledgement.
                byte[] messageBytes = ByteCodec.decodeBytes(pr.getRawString());
                MqttWireMessage packet = new MqttWireMessage(messageBytes);
                sendPacket(packet);
            }
        } else if (pr.isName("OutgoingPacketId") && pr.isGet()) {
            return "" + outgoingPacketId;
        } else if (pr.isName("ConnectProperties")) {
            if (pr.isGet()) return toJsonString(connectPropNames, connectPropValues);
            else fromJsonProperties(pr.getString(), connectPropNames, connectPropValues);
        } else if (pr.isName("ConnAckProperties") && pr.isGet()) {
            return toJsonString(connAckPropNames, connAckPropValues);
        } else if (pr.isName("DisconnectProperties")) {
            if (pr.isGet()) return toJsonString(disconnectPropNames, disconnectPropValues);
            else fromJsonProperties(pr.getString(), disconnectPropNames, disconnectPropValues);
        } else if (pr.isName("DisconnectReasonCode")) {
            if (pr.isGet()) return disconnectReasonCode + "";
            else disconnectReasonCode = pr.getInt();
        } else if (pr.isName("WillProperties")) {
            if (pr.isGet()) return toJsonString(willPropNames, willPropValues);
            else fromJsonProperties(pr.getString(), willPropNames, willPropValues);
        } else if (pr.isName("SubscriptionIdentifier")) {
            if (pr.isGet()) return subscriptionIdentifier + "";
            else subscriptionIdentifier = pr.getInt();
        } else if (pr.isName("TopicNLArray")) {
            if (pr.isGet()) return topicNoLocal;
            else topicNoLocal = pr.getString();
        } else if (pr.isName("TopicRAPArray")) {
            if (pr.isGet()) return topicRetainAsPublished;
            else topicRetainAsPublished = pr.getString();
        } else if (pr.isName("TopicRHArray")) {
            if (pr.isGet()) return topicRetainHandling;
            else topicRetainHandling = pr.getString();
        } else if (pr.isName("OutgoingMessageProperties")) {
            if (pr.isGet()) return toJsonString(outgoingPropNames, outgoingPropValues);
            else fromJsonProperties(pr.getString(), outgoingPropNames, outgoingPropValues);
        } else if (pr.isName("ClientTopicAliasMax")) {
            if (pr.isGet()) {
                // Names match without regard to case. With no entry the default "0" is returned,
                // and the setter adds or replaces the entry.
                int nPointer = findPropertyIndex(connectPropNames, "ClientTopicAliasMax");
                if (nPointer >= 0) return connectPropValues.getItem(nPointer);
                else return "0";
            } else setProperty(connectPropNames, connectPropValues, "ClientTopicAliasMax", pr.getInt() + "");
        } else if (pr.isName("ServerTopicAliasMax")) {
            if (pr.isGet()) {
                int nPointer = findPropertyIndex(connAckPropNames, "ServerTopicAliasMax");
                if (nPointer >= 0) return connAckPropValues.getItem(nPointer);
                else return "0";
            } else setProperty(connAckPropNames, connAckPropValues, "ServerTopicAliasMax", pr.getInt() + "");
        } else if (pr.isName("ResponseTopic")) {
            if (pr.isGet()) {
                int nPointer = findPropertyIndex(outgoingPropNames, "ResponseTopic");
                if (nPointer >= 0) return outgoingPropValues.getItem(nPointer);
                else return "";
            } else setProperty(outgoingPropNames, outgoingPropValues, "ResponseTopic", pr.getString());
        } else if (pr.isName("SessionExpInterval")) {
            if (pr.isGet()) {
                int nPointer = findPropertyIndex(connectPropNames, "SessionExpInterval");
                if (nPointer >= 0) return connectPropValues.getItem(nPointer);
                else return "";
            } else setProperty(connectPropNames, connectPropValues, "SessionExpInterval", pr.getLong() + "");
        } else if (pr.isName("TopicAlias")) {
            if (pr.isGet()) {
                int nPointer = findPropertyIndex(outgoingPropNames, "TopicAlias");
                if (nPointer >= 0) return outgoingPropValues.getItem(nPointer);
                else return "0";
            } else setProperty(outgoingPropNames, outgoingPropValues, "TopicAlias", pr.getInt() + "");
        } else if (pr.isName("OutgoingUserPropCount")) {
            StringList propNames = new StringList();
            StringList propValues = new StringList();
            outgoingUserProperties.getUserProperties(propNames, propValues);
            if (pr.isGet()) return propNames.size() + "";
            else {
                // The user property lists are read, changed and written back, so setting the count
                // truncates names and values together.
                propNames.truncate(pr.getInt());
                propValues.truncate(pr.getInt());
                outgoingUserProperties.setUserProperties(propNames, propValues);
            }
        } else if (pr.isName("OutgoingUserPropName")) {
            StringList propNames = new StringList();
            StringList propValues = new StringList();
            outgoingUserProperties.getUserProperties(propNames, propValues);
            if (pr.isGet()) return propNames.getItem(pr.getIndexNumber());
            else {
                propNames.setItem(pr.getIndexNumber(), pr.getString());
                outgoingUserProperties.setUserProperties(propNames, propValues);
            }
        } else if (pr.isName("OutgoingUserPropValue")) {
            StringList propNames = new StringList();
            StringList propValues = new StringList();
            outgoingUserProperties.getUserProperties(propNames, propValues);
            if (pr.isGet()) return propValues.getItem(pr.getIndexNumber());
            else {
                propValues.setItem(pr.getIndexNumber(), pr.getString());
                outgoingUserProperties.setUserProperties(propNames, propValues);
            }
        } else if (pr.isName("IncomingUserPropCount") && pr.isGet()) {
            StringList propNames = new StringList();
            StringList propValues = new StringList();
            lastReceivedMessage.getUserProperties(propNames, propValues);
            return propNames.size() + "";
        } else if (pr.isName("IncomingUserPropName") && pr.isGet()) {
            StringList propNames = new StringList();
            StringList propValues = new StringList();
            lastReceivedMessage.getUserProperties(propNames, propValues);
            return propNames.getItem(pr.getIndexNumber());
        } else if (pr.isName("IncomingUserPropValue") && pr.isGet()) {
            StringList propNames = new StringList();
            StringList propValues = new StringList();
            lastReceivedMessage.getUserProperties(propNames, propValues);
            return propValues.getItem(pr.getIndexNumber());
        } else if (pr.isName("UseEmptyClientId")) {
            if (pr.isGet()) return useEmptyClientId + "";
            else useEmptyClientId = pr.getBoolean();
        } else if (pr.isName("FirewallTunnelDigestAuthURI")) {
            return super.handleProperty(pr);
        } else {
            // Everything not handled above goes to the WebSocket transport when it is in use,
            // otherwise to the base connection.
            if (useWebSocket) return webSocketNetwork.handleProperty(pr);
            else return super.handleProperty(pr);
        }

        // Set requests, and gets with no value to report, return an empty string.
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Reset - Resets all properties, queues and the connection state to their defaults.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void reset() {
        // The base resets first, then the defaults here. resetState runs last and clears the
        // connection state.
        super.reset();

        ///////////////////////////////////////////////////////////////////////////
        // Reset properties
        ///////////////////////////////////////////////////////////////////////////
        connectFlags = 2;	//only clean session
        keepAliveInterval = 0;
        mqttVersion = 4;
        clientId = "";
        userName = "";
        password = "";
        willTopic = "";
        willMessage = "";
        packetIdSeed = 1;
        retain = false;
        duplicate = false;
        topicDelimiter = ",";
        topicQoSArray = "";

        ///////////////////////////////////////////////////////////////////////////
        // clear the queues
        ///////////////////////////////////////////////////////////////////////////
        outgoingMessages.clear();
        incomingMessages.clear();
        subUnsubMessages.clear();
        pendingMessages.clear();

        autoReconnect = false;
        sessionStateFile = "";
        useWebSocket = false;
        // A fresh WebSocket transport drops any settings of the old one.
        webSocketNetwork = new WebSocketNetwork(this);
        republishInterval = 60;
        hostName = "";
        serverUri = "";
        setEncoding("UTF-8");
        outgoingPacketId = -1;
        setPort(1883);
        setSingleLineMode(false);

        connectPropNames.clear();
        connectPropValues.clear();
        willPropNames.clear();
        willPropValues.clear();
        connAckPropNames.clear();
        connAckPropValues.clear();
        disconnectPropNames.clear();
        disconnectPropValues.clear();
        outgoingPropNames.clear();
        outgoingPropValues.clear();

        disconnectReasonCode = 0;
        subscriptionIdentifier = 0;
        topicRetainAsPublished = "";
        topicNoLocal = "";
        topicRetainHandling = "";
        resetState();
    }

    private void resetState() {
        // Clears only per-connection state; the queues, the properties and packetIdSeed are kept.
        sessionPresent = false;
        connectionState = 0;
        inputBuffer.clear();
        lastReceivedTime = 0L;
        lastSentTime = 0L;
        pingSentTime = 0L;
        hasConnected = false;
        outputBuffer.clear();
        writeState = 0;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Abort - Aborts the active connection.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void abort() throws ProtocolException {
        // Disconnect errors are ignored so that the socket is always closed.
        synchronized (syncLock) {
            try {
                setConnected(false);
            } catch (ProtocolException ex) {
                // swallow any exceptions
            }
            closeConnection();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Connect - Connects the client to an MQTT server.
    //
    // If called with the URI and port number parameters, the ServerUri and Port properties are set to the specified
    // values before connecting.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void connect() {
        connectTo(getServerUri(), getPort());
    }

    @Override
    public void connectTo(String uri, int port) {
        // An explicit connect counts for AutoReconnect only after its CONNACK.
        hasConnected = false;
        setServerUri(uri);
        setPort(port);

        performAction(0, buildConnectPacket());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Disconnect - Disconnects the client from the server.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void disconnect() throws ProtocolException {
        // Cleared first so that a failure while disconnecting does not start an automatic
        // reconnect.
        hasConnected = false;
        performAction(4, buildDisconnectPacket());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Subscribe - Subscribes the client to a filter of topics with the given QoS.
    //
    // If TopicQoSArray is set, it is used instead of the QoS parameter and cleared afterwards.
    // Note that this method only works when connected.
    ///////////////////////////////////////////////////////////////////////////
    public void subscribe(String topicFilter, int defaultQoS) {
        // A QoS list in TopicQoSArray replaces the single QoS for one call and is then cleared.
        String qos = (topicQoSArray.length() > 0) ? topicQoSArray : defaultQoS + "";
        performAction(2, buildSubscribePacket(8, topicFilter, qos));
        topicQoSArray = "";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Unsubscribe - Unsubscribes the client from a filter of topics.
    //
    // Note that this method only works when connected.
    ///////////////////////////////////////////////////////////////////////////
    public void unsubscribe(String topicFilter) {
        performAction(3, buildSubscribePacket(10, topicFilter, ""));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Publish - publishes the specified message with the given quality of service to the topic.
    //
    // The Qos parameter specifies the QoS for the message: 0, 1 or 2.
    ///////////////////////////////////////////////////////////////////////////
    public void publishString(String topic, int qos, String value) {
        publish(topic, qos, ByteCodec.getBytes(value));
    }

    public void publish(String topic, int qos, byte[] data) {
        // The topic may be empty only when a TopicAlias outgoing property is present. Any other
        // topic is checked for length and wildcards.
        if (!ByteCodec.isNullOrEmpty(topic) || outgoingPropNames.indexOf("TopicAlias") < 0) {
            validateTopic(topic);
        }

        checkQos(qos);

        MqttWireMessage message = buildPublishPacket(topic, qos, data);

        performAction(1, message);

        ///////////////////////////////////////////////////////////////////////////
        // Unset retain & duplicate; they apply to a single publish.
        ///////////////////////////////////////////////////////////////////////////
        duplicate = false;
        // Cleared after the publish so that these flags apply to one message only.
        retain = false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // SaveSession - Saves the session state of the connection.
    //
    // The session state contains the outstanding outgoing and incoming messages, except incoming QoS 1 messages.
    // It is returned, and also written to the file named by the SessionStateFile property if that is set.
    ///////////////////////////////////////////////////////////////////////////
    public String saveSession() {
        TextBuilder session = new TextBuilder();

        logDetail("Saving session data...", "Session");

        synchronized (syncLock) {
            logDebug("Outgoing messages count: " + outgoingMessages.size(), "Session");
            for (int i = 0; i < outgoingMessages.size(); i++) {
                PublishPacket msg = (PublishPacket) outgoingMessages.get(i);
                // Each line is "STATE_NAME|encoded packet bytes" ending in CRLF, the exact form
                // resumeSession parses.
                session.append(STATE_NAMES[msg.getState()] + "|" + ByteCodec.encodeBytes(msg.getBytes()) + "\r\n");
            }

            // The blank separator line is skipped by resumeSession, which picks the queue from the
            // state name, not the position.
            if (incomingMessages.size() > 0) session.append(" \r\n");		//add a separator

            logDebug("Incoming messages count: " + incomingMessages.size(), "Session");
            for (int i = 0; i < incomingMessages.size(); i++) {
                PublishPacket msg = (PublishPacket) incomingMessages.get(i);
                // Incoming QoS 1 messages are left out because they are acknowledged as soon as
                // they arrive.
                if (msg.getQos() != 1) {	// QoS 1 messages aren't saved.
                    session.append(STATE_NAMES[msg.getState()] + "|" + ByteCodec.encodeBytes(msg.getBytes()) + "\r\n");
                }
            }
        }

        //save the session state to the session file
        if (sessionStateFile.length() > 0) {
            // The file is overwritten each time, and the text is returned whether or not a file is
            // used. A write failure raises error 305.
            logDetail("Saving session data to file '" + sessionStateFile + "'...", "Session");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(sessionStateFile);
                fos.write(session.getBytes());
                fos.flush();
            } catch (IOException ex) {
                throw new ProtocolException(305, "Failed to save session data to file '" + sessionStateFile + "': " + ProtocolException.describe(ex));
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        logDetail("Successfully saved session data.", "Session");

        return session.getText();
    }

    ///////////////////////////////////////////////////////////////////////////
    // ResumeSession - Restores a previously saved session state.
    //
    // The outstanding messages are put back into the outgoing and incoming queues and the clean session
    // flag is cleared.
    //
    // If the SessionStateFile property specifies a path, the state is read from that file; otherwise
    // the given session state is used.
    ///////////////////////////////////////////////////////////////////////////
    public void resumeSession(String sessionState) {
        String state = "";

        // A non-empty SessionStateFile takes precedence, and the sessionState argument is then
        // ignored.
        if (sessionStateFile.length() > 0) {
            logDetail("Restoring session data from file '" + sessionStateFile + "'...", "Session");
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(sessionStateFile);
                byte[] data = new byte[fis.available()];
                fis.read(data, 0, data.length);
                state = ByteCodec.newString(data);
            } catch (IOException ex) {
                throw new ProtocolException(305, "Failed to restore session data from file '" + sessionStateFile + "': " + ProtocolException.describe(ex));
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ex) {
                    }
                }
            }
        } else {
            logDetail("Restoring session data...", "Session");
            state = sessionState;
        }

        Object ex = null;
        try {
            String[] messages = ByteCodec.split(state, "\r\n");
            for (int i = 0; i < messages.length; i++) {
                // Blank lines, including the separator written by saveSession, are skipped.
                if (messages[i].trim().length() == 0) continue;
                String[] msgVals = ByteCodec.split(messages[i], "|");
                // Only the first two fields separated by '|' are used.
                if (msgVals.length < 2) throw new ProtocolException(504, "The state data entry is malformed.");
                String msgState = msgVals[0].trim();
                String msgData = msgVals[1].trim();

                int msgTypeStateInt = findStateIndex(msgState);
                if (msgTypeStateInt == -1) {
                    throw new ProtocolException(504, "The message state is invalid.");
                }

                PublishPacket msg = (PublishPacket) MqttWireMessage.readPacket(new ByteQueue(ByteCodec.decodeBytes(msgData)));
                if (msg == null) {
                    throw new ProtocolException(504, "The message data is malformed.");
                }

                msg.setState(msgTypeStateInt);
                // States 0 to 4 go to the outgoing queue and 5 to 9 to the incoming queue. Entries
                // are added after anything already queued.
                if ((msgTypeStateInt >= 0) && (msgTypeStateInt <= 4)) {
                    outgoingMessages.add(msg);
                } else {
                    incomingMessages.add(msg);
                }
            }
        } catch (ProtocolException pe) {
            // Any ProtocolException in the loop, including the more specific ones above, is
            // reported as the same error 504.
            throw new ProtocolException(504, "The message data is malformed.");
        }

        // A resumed session only makes sense if the server keeps it too, so the clean session flag
        // is cleared. The restored outgoing messages are resent after the next CONNACK.
        setCleanSession(false);

        logDetail("Successfully restored session data.", "Session");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Security setting changed
    //
    // Switches between the default ports 1883 (plain) and 8883 (secure) if the
    // current port is the other default.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onSecurityChanged() {

        // Only the default ports are swapped; a custom port is left unchanged.
        if (isSecure() && getPort() == 1883) {
            setPort(8883);
        }

        if (!isSecure() && getPort() == 8883) {
            setPort(1883);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // RecvData - Store the data in the inputbuffer and handle each packet
    //
    // Overridden; the data coming from the mqtt broker (a complete packet or incomplete packet)
    // is stored in the byte queue 'inputBuffer'
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onDataReceived(final byte[] data, boolean bAll) {
        inputBuffer.append(data);

        // Read and handle each packet in the queue
        MqttWireMessage packet = null;
        // readPacket takes only complete packets from the queue. A partial packet stays buffered
        // until the rest arrives, and one read can yield several packets.
        while ((packet = MqttWireMessage.readPacket(inputBuffer)) != null) {
            handleReceivedPacket(packet);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Connected - Dispatch a connected event
    //
    // Overridden; an "OK" event is only passed on while connected.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnected(int error, String text) {
        if (callback != null) {
            // A successful connect event is passed on only once the MQTT session is up, not as
            // soon as the socket opens.
            if (error == 0 && text.equals("OK") && !isConnected()) {
                return;
            }
            callback.onConnected(error, text);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ConnectionStatus - Reports a change of the connection status.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onConnectionStatus(String status, int code, String description, String extra) {
        if (callback != null) callback.onConnectionStatus(status, code, description);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SocketDisconnect - Called if the connection is broken.
    //
    // Overridden; called if the connection is broken.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onDisconnected(int error, String text) {
        // Connection state and buffers are reset, but the message queues are kept so unfinished
        // messages can be resent on the next connection.
        resetState();
        if (callback != null) callback.onDisconnected(error, text);
    }

    ///////////////////////////////////////////////////////////////////////////
    // ProtocolError - Called if a protocol error has occured
    //
    // Overridden;  called if a protocol error has occured
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onError(int error, String text) {
        if (callback != null) callback.onError(error, text);
    }

    ///////////////////////////////////////////////////////////////////////////
    // SendCompleted - Called if the outbuffer has been successfully sent
    //
    // Overridden;  called if the outbuffer has been successfully sent
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onReadyToSend() {
        // While leftover bytes remain, the user's ready event is held back. writeState 1 becomes 2
        // so the next doEvents resends the leftover, and only after a complete resend is
        // onReadyToSend raised again with an empty buffer.
        if (outputBuffer.size() > 0) {
            //handle the leftover data if it exists when the data was written the first time.
            if (writeState == 1) writeState = 2;
        } else {
            if (callback != null) callback.onReadyToSend();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Log - Passes a log entry to the callback
    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void onLog(int level, String message, String context) {
        if (callback != null) callback.onLog(level, message, context);
    }

    ///////////////////////////////////////////////////////////////////////////
    // MessageReceived -
    //
    // Events raised on another thread are queued and handed to the owner thread.
    ///////////////////////////////////////////////////////////////////////////
    public void fireMessageReceived(int messageId, String topic, int qos, byte[] data, boolean retainMessage, boolean duplicate) {
        final int msgId = messageId;
        final String msgTopic = topic;
        final int msgQos = qos;
        final byte[] msgData = data;
        final boolean msgRetain = retainMessage;
        final boolean msgDuplicate = duplicate;

        // An event raised on a thread other than the owner is queued for the owner thread, and
        // this thread waits until it is handled. On the owner thread, or with no owner thread, the
        // callback runs directly.
        if (ownerThread != null && ThreadSync.currentThread() != ownerThread) {
            callbackDispatcher.queueMessageReceived(messageId, topic, qos, data, retainMessage, duplicate);
            waitForCallback();
        } else {
            if (callback != null)
                callback.onMessageReceived(msgId, msgTopic, msgQos, msgData, msgRetain, msgDuplicate);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handle the events of MQTT protocol.
    ///////////////////////////////////////////////////////////////////////////
    public void fireSubscribed(String topic, int qos, int returnCode) {
        if (ownerThread != null && ThreadSync.currentThread() != ownerThread) {
            callbackDispatcher.queueSubscribed(topic, qos, returnCode);
            waitForCallback();
        } else {
            if (callback != null) callback.onSubscribed(topic, qos, returnCode);
        }
    }

    public void fireUnsubscribed(String topic, int qos) {
        if (ownerThread != null && ThreadSync.currentThread() != ownerThread) {
            callbackDispatcher.queueUnsubscribed(topic, qos);
            waitForCallback();
        } else {
            if (callback != null) callback.onUnsubscribed(topic, qos);
        }
    }

    public void fireMessageAck(int packetType, int packetId, int recvType, int reasonCode) {
        if (ownerThread != null && ThreadSync.currentThread() != ownerThread) {
            callbackDispatcher.queueMessageAck(packetType, packetId, recvType, reasonCode);
            waitForCallback();
        } else {
            if (callback != null) callback.onMessageAck(packetType, packetId, recvType, reasonCode);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PublishMessage -
    //
    ///////////////////////////////////////////////////////////////////////////
    public void fireMessagePublished(int msgId, String topic, int qos, byte[] msg, boolean retainMessage, boolean duplicate) {
        final int messageId = msgId;
        final String msgTopic = topic;
        final int msgQos = qos;
        final byte[] msgData = msg;
        final boolean retain = retainMessage;
        final boolean dup = duplicate;

        if (ownerThread != null && ThreadSync.currentThread() != ownerThread) {
            callbackDispatcher.queueMessagePublished(msgId, topic, qos, msg, retainMessage, duplicate);
            waitForCallback();
        } else {
            if (callback != null)
                callback.onMessagePublished(msgId, msgTopic, msgQos, msg, retain, dup);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Wakes the owner thread and waits until the queued callback was handled or an error occurred.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void waitForCallback() {
        // Wakes the owner thread, then polls every 20 ms until the dispatcher reports the event
        // handled or an error is recorded.
        ThreadSync.signal(syncLock);
        while (lastError == null && !callbackDispatcher.isProcessed()) {
            ThreadSync.waitOn(syncLock, 20);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Processes network events, leftover bytes, keep alive pings and republishing.
    ///////////////////////////////////////////////////////////////////////////
    @Override
    void doEvents(int iMSecTimeout) throws ProtocolException {
        try {
            doSocketEvents(iMSecTimeout);
        } catch (ProtocolException e) {
            // A failure becomes a reconnect only when a connection has succeeded before and
            // AutoReconnect is on. Otherwise the caller gets it.
            if (hasConnected && autoReconnect) {
                //error handling
                onError(e.getCode(), e.getMessage());
                reconnect();
            } else {
                throw e;
            }
        } finally {
            // Callbacks queued by other threads are delivered here, and only on the owner thread,
            // even when the socket events threw.
            if (ThreadSync.currentThread() == ownerThread) callbackDispatcher.dispatchPending();
        }

        synchronized (syncLock) {
            ///////////////////////////////////////////////////////////////////////////
            // Continue with the leftover bytes if the last packet
            // could not be sent completely due to a WOULDBLOCK error.
            ///////////////////////////////////////////////////////////////////////////
            boolean error = false;	// flag to forbid republishing messages
            // Leftover bytes, pings and republishing run only while the MQTT session is up. The
            // error flag stops a failed leftover resend from being followed by more sends in the
            // same pass.
            if (isConnected()) {
                if (writeState == 2) {
                    try {
                        resendPendingBytes();
                    } catch (Exception e) {
                        error = true;
                    }

                    // The data was sent out, then set writeState to ready to allow other data to
                    // be sent out.
                    if (!error) {
                        // Called while outputBuffer is empty, so onReadyToSend passes the ready
                        // event on to the user. writeState goes back to 0 afterwards.
                        onReadyToSend();
                        writeState = 0;
                    }
                }

                ///////////////////////////////////////////////////////////////////////////
                // Send a ping request when we have been idle for the keep alive interval,
                // and disconnect if the server does not answer it in time.
                ///////////////////////////////////////////////////////////////////////////
                if ((getKeepAliveInterval() > 0) && !error) {
                    // Example: with a keep alive of 30 seconds, a ping goes out when no ping is
                    // outstanding and either nothing was received or nothing was sent for over
                    // 30000 ms. If no PINGRESP clears pingSentTime within another
                    // 30000 ms, the connection is closed and error 201 raised.
                    long now = System.currentTimeMillis();

                    // Send a ping request after the keep alive interval
                    if ((pingSentTime == 0) && (((now - lastReceivedTime) > ((getKeepAliveInterval()) * 1000))
                            || ((now - lastSentTime) > ((getKeepAliveInterval()) * 1000)))) {
                        sendPacket(new MqttWireMessage(12));
                        // pingSentTime stays non-zero until a PINGRESP (type 13) arrives, and the
                        // timeout check below waits on it.
                        pingSentTime = now;
                    }

                    // We've sent a ping NOW we are waiting for it...
                    if ((pingSentTime > 0) && ((now - pingSentTime) > ((getKeepAliveInterval()) * 1000))) {
                        // Close the network connection...
                        disconnect();

                        // Add an error message
                        throw new ProtocolException(201, "MQTT server failed to send PINGRESP within " + getKeepAliveInterval() + " seconds.");
                    }
                }

                ///////////////////////////////////////////////////////////////////////////
                // Check to see if we need to republish any messages that have no confirmation.
                // Republishing is skipped for MQTT 5.
                ///////////////////////////////////////////////////////////////////////////
                if ((republishInterval > 0) && !error && !isMqttVersion5()) {
                    // Example: with RepublishInterval 60, an unacknowledged message whose
                    // timestamp is older than now minus 60000 ms is resent. resendMessage leaves
                    // states other than 0, 1 and 3 alone.
                    long expireTime = System.currentTimeMillis() - (republishInterval * 1000);
                    for (int i = 0; i < outgoingMessages.size(); i++) {
                        PublishPacket msg = (PublishPacket) outgoingMessages.get(i);
                        if (expireTime > msg.getTimestamp()) {
                            this.resendMessage(msg, "RepublishInterval expired: ");
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Send messages to the MQTT server using different actions:
    // 0 = connect, 1 = publish, 2 = subscribe, 3 = unsubscribe, 4 = disconnect.
    ///////////////////////////////////////////////////////////////////////////
    private void performAction(int action, MqttWireMessage packet) {
        synchronized (syncLock) {
            // Lets the active transport prepare before any send.
            prepareSend();

            switch (action) {
                case 0:
                    // Only an established connection is rejected here; a connect in progress
                    // (state 1) is not.
                    if (connectionState == 2) {
                        throw new ProtocolException(104, "Already connected. To reconnect, close the current connection first.");
                    }

                    // The configured timeout is replaced by ConnectTimeout, or by 60 seconds when
                    // both are 0, so the wait for CONNACK is bounded. The finally block restores
                    // it on every path.
                    int currentTimeout = getTimeout();
                    if (getConnectTimeout() > 0) setTimeout(getConnectTimeout());
                    else if (getTimeout() == 0) setTimeout(60);
                    try {
                        // Connect the network connection...
                        setSocketConnected(true);

                        // Set the client state to connecting
                        connectionState = 1;

                        // Send connect request and wait for connack
                        sendPacket(packet);
                        // connectionState becomes 2 only when handleReceivedPacket accepts a
                        // CONNACK, so this loop pumps events until then or until the socket
                        // closes.
                        while (!isConnected()) {
                            processEvents();
                            if (!isSocketConnected()) {
                                throw new ProtocolException(1120, "Connection dropped by remote host.");
                            }
                        }

                        // Connected
                        onConnectionStatus("Connected to MQTT server.", 0, "OK", "");
                        onConnected(0, "OK");
                        // Set only after a CONNACK was accepted. doEvents and reconnect use it to
                        // decide whether a failure triggers a reconnect.
                        hasConnected = true;

                        // Restored before resending, so the resend wait and any later blocking
                        // publish use the user's timeout rather than the connect timeout.
                        setTimeout(currentTimeout);
                        // Republish any unfinished outgoing messages from the previous session.
                        resendOutgoingMessages();
                    }

                    catch (ProtocolException e) {
                        // Any failure during connect leaves the client disconnected, so a later
                        // connect is not rejected as already connected.
                        connectionState = 0;
                        onConnectionStatus("Disconnected from MQTT server.", e.getCode(), e.getMessage(), "");
                        throw e;
                    } finally {
                        setTimeout(currentTimeout);
                    }
                    break;
                case 4:
                    // Terminate connection if active
                    if (isConnected()) {
                        // Disconnect does nothing when not connected. The DISCONNECT packet is
                        // sent before the socket closes, and no reply is waited for.
                        sendPacket(packet);

                        // Close the network connection...
                        setSocketConnected(false);

                        connectionState = 0;
                        onConnectionStatus("Disconnected from MQTT server.", 0, "OK", "");
                    }
                    break;

                case 1:
                    if (!isConnected()) {
                        throw new ProtocolException(1117, "Action impossible while not connected.");
                    }

                    sendPacket(packet);

                    if (packet.getQos() > 0) //qos is 1 or 2
                    {
                        // By adding to the wait queue, we indicate message need to be waited for an ack
                        int state = (packet.getQos() == 2) ? 1 : 0;
                        ((PublishPacket) packet).setState(state);

                        // State 1 waits for PUBREC (QoS 2) and state 0 for PUBACK (QoS 1),
                        // matching STATE_NAMES. The message stays queued until its final
                        // acknowledgement removes it, which also keeps its packet Id reserved.
                        outgoingMessages.add(packet);
                        outgoingPacketId = packet.getPacketId();	// Store the message Id

                        // Block until acknowledged when a timeout is set
                        if (getTimeout() > 0) {
                            // This waits until the whole outgoing queue is empty, not only this
                            // message, so earlier unacknowledged messages also hold up the call.
                            while (outgoingMessages.size() > 0) {
                                processEvents();
                            }
                        }
                    } else  // Fire off the complete event since we are done with this message
                    {
                        PublishPacket msg = (PublishPacket) packet;
                        // QoS 0 has no packet Id and no acknowledgement, so OutgoingPacketId reads
                        // -1 and the published event fires at once.
                        outgoingPacketId = -1;
                        fireMessagePublished(-1, msg.getTopic(), msg.getQos(), msg.getPayload(), msg.isRetain(), msg.isDuplicate());
                    }
                    break;
                case 2:
                    if (!isConnected()) {
                        throw new ProtocolException(1117, "Action impossible while not connected.");
                    }

                    sendPacket(packet);

                    // Kept until its SUBACK or UNSUBACK arrives. The queued packet supplies the
                    // topic list when the ack is decoded, and it keeps its packet Id reserved
                    // meanwhile.
                    subUnsubMessages.add(packet);

                    // Block until acknowledged when a timeout is set
                    if (getTimeout() > 0) {
                        while (subUnsubMessages.size() > 0) {
                            processEvents();
                        }
                    }
                    break;
                case 3:
                    if (!isConnected()) {
                        throw new ProtocolException(1117, "Action impossible while not connected.");
                    }

                    sendPacket(packet);

                    subUnsubMessages.add(packet);

                    // Block until acknowledged when a timeout is set
                    if (getTimeout() > 0) {
                        while (subUnsubMessages.size() > 0) {
                            processEvents();
                        }
                    }
                    break;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Internal function for sending packets
    ///////////////////////////////////////////////////////////////////////////
    private void sendPacket(MqttWireMessage packet) {
        synchronized (syncLock) {
            // Leftover bytes of an earlier partial write must go out before this packet, or the
            // byte stream to the server would interleave two packets.
            if (outputBuffer.size() > 0) {
                resendPendingBytes();
            }

            if (isMqttVersion5()) checkServerLimits(packet);

            try {
                sendBytes(packet.getBytes());
            } catch (ProtocolException e) {
                // Code 135 with some bytes already written is a partial write. The unsent tail
                // goes into outputBuffer, writeState becomes 1, and the packet counts as sent. Any
                // other failure, or a would-block before any byte went out, is rethrown to the
                // caller.
                if (e.getCode() == 135 && getSocketBytesSent() > 0) {
                    outputBuffer.appendRange(packet.getBytes(), getSocketBytesSent(), packet.getBytes().length);
                    logInfo("TCP would block. " + getSocketBytesSent() + " out of " + packet.getBytes().length + " bytes sent successfully.");
                    writeState = 1;
                } else {
                    logDebug("Failed to send packet.", "Packet");
                    throw e;
                }
            }

            // lastSentTime is only read by the keep alive check in doEvents, so it is not updated
            // when keep alive is off.
            if (getKeepAliveInterval() > 0) lastSentTime = System.currentTimeMillis();
            logPacket(packet, true);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handle the packet coming from mqtt broker
    //
    ///////////////////////////////////////////////////////////////////////////
    private void handleReceivedPacket(MqttWireMessage packet) {
        // Like lastSentTime, this is only tracked while keep alive is on.
        if (getKeepAliveInterval() > 0) lastReceivedTime = System.currentTimeMillis();

        logPacket(packet, false);

        synchronized (syncLock) {
            try {
                // Received packets are checked against the ReceiveMaximum and MaximumPacketSize
                // the client itself sent in CONNECT.
                if (isMqttVersion5()) checkClientLimits(packet);
                switch (packet.getPacketType()) {
                    case 2:
                        // CONNACK
                        if (connectionState == 1) {

                            // Only bit 0 of the acknowledge flags byte carries the session present
                            // flag.
                            sessionPresent = (packet.readByte() & (1 << 0)) == 1; // session present flag

                            int returnCode = packet.readByte() & 0xFF;        // return or reason code
                            // Any non-zero code is a refusal. The state drops to 0, and the
                            // message comes from the MQTT 3 return code table or the MQTT 5 reason
                            // code table.
                            if (returnCode != 0) {
                                connectionState = 0;
                                throw new ProtocolException(500, isMqttVersion5() ? connectReasonMessage(returnCode) : connectReturnMessage(returnCode));
                            }
                            if (isMqttVersion5()) {
                                byte[] propertyBytes = packet.getBytesFrom(packet.getPropertiesPosition());
                                readProperties(propertyBytes, connAckPropNames, connAckPropValues);
                                int idx = findPropertyIndex(connAckPropNames, "TopicAliasMaximum");
                                // Servers send Topic Alias Maximum under the same property id the
                                // client uses for its own limit. Renaming it here keeps
                                // ServerTopicAliasMax separate from ClientTopicAliasMax.
                                if (idx >= 0) connAckPropNames.setItem(idx, "ServerTopicAliasMax");

                                // Retrieve the assigned client identifier if the client has connected with a zero length client identifier.
                                if (clientId.length() == 0 && connAckPropNames.indexOf("AssignedClientIdentifier") >= 0) {
                                    // Taken only when no client Id was set, so an Id the user set
                                    // is never replaced.
                                    this.clientId = connAckPropValues.getItem(connAckPropNames.indexOf("AssignedClientIdentifier"));
                                }
                            }
                            // Store the state so we can start sending publish packets etc
                            connectionState = 2;
                        } else {
                            // A CONNACK is accepted only while connecting (state 1).
                            throw new ProtocolException(500, "Already connected, but received a CONNACK packet.");
                        }
                        break;
                    case 13:
                        // PINGRESP - stop waiting for the ping response
                        pingSentTime = 0;
                        break;
                    case 3:
                        // Received a new publish message
                        PublishPacket msg = (PublishPacket) packet;
                        if (isMqttVersion5()) {
                            msg.setVersion5(true);
                            int pos = msg.getPropertiesPosition();
                            byte[] propertyBytes = msg.getBytesFrom(pos);
                            StringList userProps = new StringList();
                            StringList props = new StringList();
                            readProperties(propertyBytes, userProps, props);
                            msg.setProperties(userProps, props);
                        }
                        // Kept so the IncomingUserProp properties describe the latest PUBLISH,
                        // including QoS 0 ones.
                        lastReceivedMessage = msg;
                        // A duplicate delivery replaces the earlier copy in the incoming queue.
                        if (msg.isDuplicate()) {
                            // Only the first queued entry with the same packet Id is removed
                            // before the new copy is handled.
                            int index = findPacketIndex(incomingMessages, msg.getPacketId());
                            if (index >= 0) incomingMessages.removeElementAt(index);
                        }

                        switch (msg.getQos()) {
                            case 0:
                                fireMessageReceived(-1, msg.getTopic(), msg.getQos(), msg.getPayload(), msg.isRetain(), msg.isDuplicate());
                                break;
                            case 1:
                                // Add to incoming messages while the PUBACK is sent
                                msg.setState(5);
                                // A QoS 1 message stays in the queue only while the PUBACK is sent
                                // and the ack event fires. It is removed before the received event
                                // is raised.
                                incomingMessages.add(msg);

                                // Send the PubAck
                                sendPacket(buildAckPacket(4, msg.getPacketId()));

                                // Let the listener know that a message has completed
                                fireMessageAck(msg.getPacketId(), 1, incomingMessages.size() - 1, 0);

                                // Remove from the incoming queue
                                incomingMessages.removeElementAt(incomingMessages.size() - 1);

                                // Dispatch completed message
                                fireMessageReceived(msg.getPacketId(), msg.getTopic(), msg.getQos(), msg.getPayload(), msg.isRetain(), msg.isDuplicate());
                                break;
                            case 2:
                                // Add to incoming messages until the PUBREL arrives
                                msg.setState(6);
                                // A QoS 2 message stays queued in state 7 (INCOMING_WAIT_PUBREL)
                                // and reaches the user only when the PUBREL arrives.
                                incomingMessages.add(msg);

                                // Send the PubRec
                                sendPacket(buildAckPacket(5, msg.getPacketId()));

                                // Update the state
                                msg.setState(7);
                                break;
                        }
                        break;
                    case 4:
                        // A PUBACK completes an outgoing QoS 1 message
                        int ackPacketIndex = findPacketIndex(outgoingMessages, packet.getPacketId());

                        // If the packet id is not found in the queue, there's an error
                        if (ackPacketIndex < 0) {
                            // An unknown Id is reported through onError and the packet is dropped
                            // without raising an exception.
                            onError(500, "No unacknowledged packet found in OutgoingMessages queue with Id '" + packet.getPacketId() + "'.");
                            return;
                        }

                        PublishPacket outgoingMessage = (PublishPacket) outgoingMessages.get(ackPacketIndex);

                        if (outgoingMessage.getQos() != 1) {
                            throw new ProtocolException(500, "Sent a PUBLISH packet with QoS=2, but received a PUBACK packet.");
                        }

                        // Declared in this case but shared by the later cases of the switch, each
                        // of which assigns it before use.
                        int reasonCode = 0;
                        if (isMqttVersion5() && packet.getRemainingLength() > 2) {
                            packet.seekToReasonCode();
                            reasonCode = packet.readByte() & 0xFF;
                            // 0x10 (no matching subscribers) is not a failure. It is reported
                            // through onError and the message still completes.
                            if (reasonCode == 0x10) {
                                onError(reasonCode, ackReasonMessage(reasonCode));
                            }
                            // Failure codes (0x80 and up) throw only when a timeout is set. With
                            // no timeout the message completes and the code reaches the ack event.
                            if (reasonCode >= 0x80 && getTimeout() > 0) {
                                throw new ProtocolException(500, ackReasonMessage(reasonCode));
                            }
                        }

                        fireMessageAck(outgoingMessage.getPacketId(), 0, ackPacketIndex, reasonCode);
                        outgoingMessages.removeElementAt(ackPacketIndex);

                        // Let the listener know that a message has completed
                        fireMessagePublished(outgoingMessage.getPacketId(), outgoingMessage.getTopic(), outgoingMessage.getQos(), outgoingMessage.getPayload(), outgoingMessage.isRetain(), outgoingMessage.isDuplicate());
                        break;
                    case 5:
                        // PUBREC - this sends a PUBREL
                        int recPacketIndex = findPacketIndex(outgoingMessages, packet.getPacketId());

                        // If the packet id is not found in the queue, there's an error
                        if (recPacketIndex < 0) {
                            onError(500, "No unacknowledged packet found in OutgoingMessages queue with Id '" + packet.getPacketId() + "'.");
                            return;
                        }

                        PublishPacket msgPublishRec = (PublishPacket) outgoingMessages.get(recPacketIndex);

                        if (msgPublishRec.getQos() != 2) {
                            throw new ProtocolException(500, "Sent a PUBLISH packet with QoS=1, but received a PUBREC packet.");
                        }

                        if (isMqttVersion5() && packet.getRemainingLength() > 2) {
                            packet.seekToReasonCode();
                            reasonCode = packet.readByte() & 0xFF;
                            if (reasonCode == 0x10) {
                                onError(reasonCode, ackReasonMessage(reasonCode));
                            }
                            // On a failure code with no timeout, the ack event is raised and the
                            // message stays queued in its current state; no PUBREL is sent.
                            if (reasonCode >= 0x80) {
                                if (getTimeout() > 0) {
                                    throw new ProtocolException(500, ackReasonMessage(reasonCode));
                                } else {
                                    fireMessageAck(msgPublishRec.getPacketId(), 0, recPacketIndex, reasonCode);
                                    return;
                                }
                            }
                        }

                        // Update the state
                        msgPublishRec.setState(2);

                        // Send the PUBREL
                        sendPacket(buildAckPacket(6, msgPublishRec.getPacketId()));

                        // State 2 (SEND_PUBREL) covers the send itself. State 3 (WAIT_PUBCOMP)
                        // tells resendMessage to resend the PUBREL instead of the PUBLISH.
                        msgPublishRec.setState(3);

                        break;

                    case 6:
                        // PUBREL - this sends a PUBCOMP for an incoming QoS 2 message
                        int compPacketIndex = findPacketIndex(incomingMessages, packet.getPacketId());

                        // If the packet id is not found in the queue, there's an error
                        if (compPacketIndex < 0) {
                            onError(500, "No unacknowledged packet found in IncomingMessages queue with Id '" + packet.getPacketId() + "'.");
                            return;
                        }

                        PublishPacket msgPublishComp = (PublishPacket) incomingMessages.get(compPacketIndex);

                        if (msgPublishComp.getQos() != 2) {
                            throw new ProtocolException(500, "Sent a PUBLISH packet with QoS=1, but received a PUBCOMP packet.");
                        }

                        if (isMqttVersion5() && packet.getRemainingLength() > 2) {
                            packet.seekToReasonCode();
                            reasonCode = packet.readByte() & 0xFF;
                            // A failure code in a PUBREL throws only with a timeout. Otherwise the
                            // ack event fires and the message stays queued in state 7, with no
                            // PUBCOMP sent.
                            if (reasonCode >= 0x80) {
                                if (getTimeout() > 0) {
                                    throw new ProtocolException(500, ackReasonMessage(reasonCode));
                                } else {
                                    fireMessageAck(msgPublishComp.getPacketId(), 0, compPacketIndex, reasonCode);
                                    return;
                                }
                            }
                        }

                        // Update the state
                        msgPublishComp.setState(8);

                        // Send the PUBCOMP
                        sendPacket(buildAckPacket(7, msgPublishComp.getPacketId()));

                        // Let the listener know that a message has completed
                        fireMessageAck(packet.getPacketId(), 1, compPacketIndex, 0);

                        // Remove from the incoming queue
                        incomingMessages.removeElementAt(compPacketIndex);

                        // Fire the callback
                        fireMessageReceived(msgPublishComp.getPacketId(), msgPublishComp.getTopic(), msgPublishComp.getQos(), msgPublishComp.getPayload(), msgPublishComp.isRetain(), msgPublishComp.isDuplicate());
                        break;
                    case 7:
                        // PUBCOMP - completes an outgoing QoS 2 message
                        int relPacketIndex = findPacketIndex(outgoingMessages, packet.getPacketId());

                        // If the packet id is not found in the queue, there's an error
                        if (relPacketIndex < 0) {
                            onError(500, "No unacknowledged packet found in OutgoingMessages queue with Id '" + packet.getPacketId() + "'.");
                            return;
                        }

                        PublishPacket pubrel = (PublishPacket) outgoingMessages.get(relPacketIndex);

                        if (pubrel.getQos() != 2) {
                            throw new ProtocolException(500, "Sent a PUBLISH packet with QoS=1, but received a PUBCOMP packet.");
                        }

                        // Reset because the earlier cases assign this shared variable only on some
                        // paths.
                        reasonCode = 0;
                        if (isMqttVersion5() && packet.getRemainingLength() > 2) {
                            packet.seekToReasonCode();
                            reasonCode = packet.readByte() & 0xFF;
                            if (reasonCode >= 0x80 && getTimeout() > 0) {
                                throw new ProtocolException(500, ackReasonMessage(reasonCode));
                            }
                        }

                        // Let the listener know that a message has completed
                        fireMessageAck(pubrel.getPacketId(), 0, relPacketIndex, reasonCode);

                        // Remove from the outgoing queue
                        outgoingMessages.removeElementAt(relPacketIndex);

                        // Dispatch the completed message
                        fireMessagePublished(pubrel.getPacketId(), pubrel.getTopic(), pubrel.getQos(), pubrel.getPayload(), pubrel.isRetain(), pubrel.isDuplicate());
                        break;
                    case 9:
                        // SUBACK - Packet for a subscribe
                        int subIndex = findPacketIndex(subUnsubMessages, packet.getPacketId());

                        // If the packet id is not found in the queue, there's an error
                        if (subIndex < 0) {
                            throw new ProtocolException(500, "No unacknowledged packet found in SubUnsubPackets queue with Id '" + packet.getPacketId() + "'.");
                        }

                        // The queued SUBSCRIBE decodes the SUBACK, so each return code is matched
                        // by position to its topic filter and requested QoS.
                        MqttSubscribePacket suback = (MqttSubscribePacket) subUnsubMessages.get(subIndex);
                        suback.readSubAck(packet);

                        String[] subscribeTopicFilters = suback.getTopics();
                        int[] subscribeQoSes = suback.getQosArray();
                        byte[] subAckReasonCodes = suback.getReasonCodes();
                        for (int i = 0; i < subAckReasonCodes.length; i++) {
                            // Under MQTT 5, a failure code (0x80 and up) with a timeout set throws
                            // before the entry is removed. Otherwise every code, success or
                            // failure, goes to the subscribed event.
                            if (isMqttVersion5() && (subAckReasonCodes[i] & 0xFF) >= 0x80 && getTimeout() > 0) {
                                throw new ProtocolException(500, "Error occurs for topic " + subscribeTopicFilters[i] + ": " + subscribeReasonMessage(subAckReasonCodes[i] & 0xFF));
                            }
                            fireSubscribed(subscribeTopicFilters[i], subscribeQoSes[i], subAckReasonCodes[i]);
                        }

                        subUnsubMessages.removeElementAt(subIndex);

                        break;
                    case 11:
                        // UNSUBACK - Packet for a unsubscribe
                        int unsubIndex = findPacketIndex(subUnsubMessages, packet.getPacketId());

                        // If the packet id is not found in the queue, there's an error
                        if (unsubIndex < 0) {
                            throw new ProtocolException(500, "No unacknowledged packet found in SubUnsubPackets queue with Id '" + packet.getPacketId() + "'.");
                        }

                        if (isMqttVersion5()) {
                            MqttSubscribePacket unsuback = (MqttSubscribePacket) subUnsubMessages.get(unsubIndex);
                            unsuback.readUnsubAck(packet);

                            String[] unsubScribeTopicFilters = unsuback.getTopics();
                            byte[] unsubAckReasonCodes = unsuback.getReasonCodes();
                            for (int i = 0; i < unsubAckReasonCodes.length; i++) {
                                if ((unsubAckReasonCodes[i] & 0xFF) >= 0x80 && getTimeout() > 0) {
                                    throw new ProtocolException(500, "Error occurs for topic " + unsubScribeTopicFilters[i] + ": " + subscribeReasonMessage(unsubAckReasonCodes[i] & 0xFF));
                                }
                                fireUnsubscribed(unsubScribeTopicFilters[i], unsubAckReasonCodes[i]);
                            }
                        } else {
                            MqttSubscribePacket unsuback = (MqttSubscribePacket) subUnsubMessages.get(unsubIndex);
                            // An MQTT 3 UNSUBACK carries no per-topic codes, so one event is
                            // raised for the whole filter string with 0.
                            fireUnsubscribed(unsuback.getTopicFilter(), 0);
                        }
                        subUnsubMessages.removeElementAt(unsubIndex);
                        break;
                    case 14:
                        // DISCONNECT sent by the server (MQTT 5)
                        if (isMqttVersion5()) {
                            // A DISCONNECT from the server always ends in an exception carrying
                            // the reason code and any ReasonString, which the catch below passes
                            // to reportError.
                            disconnectReasonCode = packet.readByte() & 0xFF;

                            byte[] propertyBytes = packet.getBytesFrom(packet.getPropertiesPosition());
                            readProperties(propertyBytes, disconnectPropNames, disconnectPropValues);
                            String serverReference = "";
                            if (disconnectPropNames.indexOf("ServerReference") >= 0) {
                                serverReference = disconnectPropValues.getItem(disconnectPropNames.indexOf("ServerReference"));
                            }
                            if (disconnectReasonCode == 0x9C || disconnectReasonCode == 0x9D) {
                                if (serverReference.length() > 0) {

                                }
                            }

                            String error = "reason code: " + disconnectReasonCode + ", description: " + disconnectReasonMessage(disconnectReasonCode);
                            if (disconnectPropNames.indexOf("ReasonString") >= 0) {
                                error = error + ", reason string: " + disconnectPropValues.getItem(disconnectPropNames.indexOf("ReasonString"));
                            }
                            throw new ProtocolException(500, error);
                        }
                        break;
                }
                // Wakes threads waiting on syncLock, such as waitForCallback, after each handled
                // packet.
                ThreadSync.signal(syncLock);
            } catch (ProtocolException e) {
                // Protocol errors found while handling a packet go to the transport's error
                // handling instead of leaving onDataReceived.
                reportError((Exception) e);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Sends the bytes left over from a blocked write.
    ///////////////////////////////////////////////////////////////////////////
    private void resendPendingBytes() {
        if (outputBuffer.size() == 0) return;

        // With no timeout the call must not block, so an unready socket raises the same
        // would-block code 135 that the callers already handle.
        if (getTimeout() == 0) {
            if (!isSocketReady()) {
                throw new ProtocolException(135, "Operation would block.");
            }
        }

        // The buffer is emptied before sending. On a partial write only the unsent remainder is
        // put back, so bytes the socket already took are not sent twice.
        byte[] b = outputBuffer.toByteArray();
        outputBuffer.clear();

        try {
            sendBytes(b);
            logInfo("Successfully sent all " + b.length + " leftover bytes.");
        } catch (ProtocolException e) {
            if (e.getCode() == 135 && getSocketBytesSent() > 0) {
                outputBuffer.appendRange(b, getSocketBytesSent(), b.length);
                logInfo("Successfully sent " + getSocketBytesSent() + " leftover bytes; " + outputBuffer.size() + " bytes still remain.");
                writeState = 1; //leftover bytes pending
            }

            // The exception is rethrown even after the remainder was saved. doEvents catches it
            // and, for this pass, skips the ready event, the keep alive check and republishing.
            throw e;
        }

    }

    ///////////////////////////////////////////////////////////////////////////
    // Republishes the unfinished outgoing messages of the previous session on successive connection to broker
    //
    ///////////////////////////////////////////////////////////////////////////
    private void resendOutgoingMessages() {
        // Look in outgoing messages queue and resend messages needing an ack
        logInfo("Connected. Resending outgoing messages...");

        // Every queued message is resent once, then the call blocks until all their
        // acknowledgements arrive.
        for (int i = 0; i < outgoingMessages.size(); i++) {
            resendMessage((PublishPacket) outgoingMessages.get(i), "");
        }

        while (outgoingMessages.size() > 0) {
            processEvents();
        }

        logInfo("Successfully resent outgoing messages.");
    }

    private void resendMessage(PublishPacket message, String logPrefix) {
        if (message.getState() == 0
                || message.getState() == 1) {
            logInfo(logPrefix + "Resending message with Id " + message.getPacketId() + ".");

            // A resent PUBLISH carries the DUP flag. Its state goes back to 0 (WAIT_PUBACK) for
            // QoS 1 or to 1 (WAIT_PUBREC) for QoS 2.
            message.setDuplicate(true);
            sendPacket(message);
            int state = (message.getQos() == 1) ? 0 : 1;
            message.setState(state);
        } else if (message.getState() == 3) {
            logInfo(logPrefix + "Resending PUBREL for message with Id " + message.getPacketId() + ".");

            // A message already past PUBREC needs only its PUBREL again, and its state stays 3.
            sendPacket(buildAckPacket(6, message.getPacketId()));
            message.setState(3);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Retrieves the string value of stateName and returns corresponding int value.
    //
    ///////////////////////////////////////////////////////////////////////////
    private int findStateIndex(String strTheStateName) {
        for (int i = 0; i < STATE_NAMES.length; i++) {
            if (STATE_NAMES[i].equals(strTheStateName)) return i;
        }
        return -1;
    }

    ///////////////////////////////////////////////////////////////////////////
    // automatically attempt to reconnect until connected
    //
    ///////////////////////////////////////////////////////////////////////////
    private void reconnect() {
        // doEvents reconnects only while hasConnected is set, so a failure during the attempts
        // below comes back to this loop instead of starting a nested reconnect.
        hasConnected = false;    // Must be reset
        this.closeSocket(false, false);

        // Retries with no limit until a CONNACK is accepted.
        while (!isConnected()) {
            try {
                connectionState = 0;
                pingSentTime = 0;
                // Leftover bytes from the broken connection are dropped; they belong to a packet
                // the new connection never started.
                outputBuffer.clear();
                logDetail("Starting reconnection...", "Reconnect");

                // Connect to MQTT and listen for a response
                performAction(0, buildConnectPacket());

                logDetail("Successfully reconnected.", "Reconnect");
            } catch (Exception e) {
                onError(0, "Error while reconnecting: " + ProtocolException.describe(e));
                logDetail("Failed to reconnect: " + ProtocolException.describe(e), "Reconnect");

                // Wait 5 seconds before the next attempt while still processing events
                long timeout = System.currentTimeMillis() + 5000;
                // During the 5 second pause, socket events keep being pumped in 50 ms steps, and
                // their errors are discarded.
                while (System.currentTimeMillis() < timeout) {
                    try {
                        doSocketEvents(50);
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // nextPacketId - packet Id generator
    //
    // Private method used to get the next packet Id. Ids wrap from 65535 to 1, skipping
    // Ids of outstanding messages that are waiting for acknowledgements.
    ///////////////////////////////////////////////////////////////////////////
    private int nextPacketId() {
        // Number of Ids tried
        int triedCount = 0;

        // Skip Ids that are still in use
        while (isPacketIdInUse(packetIdSeed) && triedCount < 65535) {
            // Ids run from 1 to 65535 and wrap to 1, so 0 is never handed out. Ids still held by
            // queued publishes or by pending subscribe and unsubscribe packets are skipped, trying
            // at most 65535 Ids.
            packetIdSeed++;
            triedCount++;
            if (packetIdSeed > 65535) {
                packetIdSeed = 1;
            }
        }

        // Exhaustive check was performed but still no unique packet Id was found
        if (triedCount > 65535) {
            throw new ProtocolException(501, "No more packet Ids are available.");
        }

        int newPacketId = packetIdSeed;

        // The seed moves past the Id just returned, so the next call starts searching after it.
        // Example: a seed of 65535 returns 65535, and the next search begins at 1.
        packetIdSeed++;
        if (packetIdSeed > 65535) {
            packetIdSeed = 1;
        }

        return newPacketId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // buildAckPacket - common MQTT-wiring packet for PUBACK,PUBREC,PUBREL,PUBCOMP
    //
    // Private method used to build an acknowledgement packet of a given packet type.
    ///////////////////////////////////////////////////////////////////////////
    private MqttWireMessage buildAckPacket(int packetType, int messageId) {
        MqttWireMessage packet = new MqttWireMessage(packetType);

        // PUBREL
        if (packetType == 6) {
            // PUBREL is the only acknowledgement here with flag bits set in its fixed header.
            packet.setFlags(1);
        }

        packet.writeShort(messageId);

        // MQTT 5 acknowledgements carry a reason code, and 0 means success.
        if (isMqttVersion5()) packet.writeByte(0);	// reason code

        return packet;
    }

    ///////////////////////////////////////////////////////////////////////////
    // buildConnectPacket - the connect packet for initiating a connection
    //
    // Private method used to build the a connect packet based on the user connection properties
    ///////////////////////////////////////////////////////////////////////////
    private MqttWireMessage buildConnectPacket() {
        MqttWireMessage packet = new MqttWireMessage(1);

        packet.writeString("MQTT");		// Set the protocol name
        packet.writeByte(mqttVersion);	// Set the protocol version

        // A copy is changed so that clearing the will bits leaves the stored flags intact. 32 is
        // Will Retain (0x20) and 24 the two Will QoS bits (0x18).
        int flags = connectFlags;

        // Clear the WillRetain and WillQoS bits when no WillTopic is set
        if (willTopic.length() == 0) flags = flags & (~32) & (~24);

        packet.writeByte(flags);			// Set the connect flags byte

        packet.writeShort(keepAliveInterval);	// Set keep alive
        // Under MQTT 5 the CONNECT properties follow the keep alive field.
        if (isMqttVersion5()) {
            WireBuffer wr = new WireBuffer();
            writeProperties(wr, connectPropNames, connectPropValues);
            packet.writeBytes(wr.toByteArray());	// Props
        } else {
            // Generate a unique client Id if not specified
            if (clientId.length() == 0) {
                // Without a clean session the server must find the session by Id, so an empty Id
                // is rejected. With a clean session an Id is generated unless UseEmptyClientId is
                // set. This applies to MQTT 3 only; MQTT 5 sends the Id as it is.
                if (!isCleanSession()) {
                    ProtocolException invalidEx = new ProtocolException(202, "Must specify a ClientId when not using a clean session.");
                    throw invalidEx;
                }
                if (!useEmptyClientId) clientId = generateClientId();
            }
        }

        // Write the client Id
        packet.writeString(clientId);
        // Write the will message
        if (willTopic.length() > 0) {
            // The payload order is fixed: client Id, will properties (MQTT 5), will topic, will
            // message, user name, password. Each optional field is written under the same
            // condition that sets its flag bit.
            if (isMqttVersion5()) {
                WireBuffer wa = new WireBuffer();
                writeProperties(wa, willPropNames, willPropValues);
                packet.writeBytes(wa.toByteArray());    // Will properties
            }
            packet.writeString(willTopic);
            packet.writeString(willMessage);
        }

        // Write username and password if set
        if (userName.length() > 0) {
            packet.writeString(userName);
        }

        if (password.length() > 0) {
            packet.writeString(password);
        }

        return packet;
    }

    ///////////////////////////////////////////////////////////////////////////
    // buildDisconnectPacket - the disconnect packet for initiating a disconnection
    //
    ///////////////////////////////////////////////////////////////////////////
    private MqttWireMessage buildDisconnectPacket() {
        // An MQTT 3 DISCONNECT has no body. MQTT 5 adds the reason code and the properties.
        MqttWireMessage packet = new MqttWireMessage(14);
        if (isMqttVersion5()) {
            packet.writeByte(disconnectReasonCode);
            WireBuffer wp = new WireBuffer();
            writeProperties(wp, disconnectPropNames, disconnectPropValues);
            packet.writeBytes(wp.toByteArray());	// Disconnect properties
        }
        return packet;
    }

    ///////////////////////////////////////////////////////////////////////////
    // build Subscribe or Unsubscribe packet
    //
    // With MQTT 5 the subscription options are taken from the TopicNLArray, TopicRAPArray
    // and TopicRHArray properties; the last value is used for any further topics.
    ///////////////////////////////////////////////////////////////////////////
    private MqttWireMessage buildSubscribePacket(int packetType, String topicFilter, String topicQoSes) {
        MqttSubscribePacket packet = null;

        // Both SUBSCRIBE (type 8) and UNSUBSCRIBE (type 10) take a fresh packet Id here.
        packet = new MqttSubscribePacket(packetType, nextPacketId(), topicFilter, topicQoSes, topicDelimiter);
        if (isMqttVersion5()) {
            packet.setVersion5(true);
            packet.setSubscriptionIdentifier(subscriptionIdentifier);
            String[] noLocal_s = ByteCodec.splitList(topicNoLocal, ",", true, false);
            String[] retainAsPublished_s = ByteCodec.splitList(topicRetainAsPublished, ",", true, false);
            String[] retainHandling_s = ByteCodec.splitList(topicRetainHandling, ",", true, false);

            // Build the subscription options byte for each topic filter.
            int noLocal = 0;
            boolean retainAsPublished = false;
            int retainHandling = 0;
            // When all three option lists are empty, no options are set on the packet.
            if (noLocal_s.length == 0 && retainAsPublished_s.length == 0 && retainHandling_s.length == 0) {
                return packet;
            }
            // Options follow the topics as split by TopicDelimiter, while the option lists always
            // split on commas. When a list is shorter than the topic list, its last value is
            // reused.
            String[] filterArr = ByteCodec.split(topicFilter, topicDelimiter);
            byte[] tempArr = new byte[filterArr.length];
            for (int i = 0; i < filterArr.length; i++) {
                if (noLocal_s.length > 0) {
                    int index = i < noLocal_s.length ? i : noLocal_s.length - 1;
                    noLocal = Boolean.parseBoolean(noLocal_s[index]) ? 1 : 0;
                    // Subscription options byte: bit 2 No Local, bit 3 Retain As Published, bits
                    // 4-5 Retain Handling. Example: true, false and 2 give 0x04 | 0x20 = 0x24.
                    tempArr[i] = (byte) (tempArr[i] | (noLocal << 2));
                }
                if (retainAsPublished_s.length > 0) {
                    int index = i < retainAsPublished_s.length ? i : retainAsPublished_s.length - 1;
                    retainAsPublished = Boolean.parseBoolean(retainAsPublished_s[index]);
                    tempArr[i] = (byte) (tempArr[i] | ((retainAsPublished ? 1 : 0) << 3));
                }
                if (retainHandling_s.length > 0) {
                    int index = i < retainHandling_s.length ? i : retainHandling_s.length - 1;
                    retainHandling = (int) ByteCodec.parseLong(retainHandling_s[index]);
                    tempArr[i] = (byte) (tempArr[i] | ((retainHandling & 3) << 4));
                }
            }
            packet.setSubscriptionOptions(tempArr);
        }
        return packet;
    }

    ///////////////////////////////////////////////////////////////////////////
    // buildPublishPacket builds the publish packet to be sent to the MQTT server
    //
    // Private method used to build a Publish Packet for a given topic, QoS and payload
    ///////////////////////////////////////////////////////////////////////////
    private MqttWireMessage buildPublishPacket(String topic, int qos, byte[] bytePayload) {
        // Packet Ids are drawn only for QoS 1 and 2, and QoS 0 uses 0. Retain and Duplicate are
        // read here from their one-shot properties.
        PublishPacket ret = new PublishPacket(duplicate, qos, retain, topic,
                (qos > 0) ? nextPacketId() : 0, bytePayload);
        if (isMqttVersion5()) {
            ret.setVersion5(true);
            ret.setProperties(outgoingPropNames, outgoingPropValues);

            StringList strProps = new StringList(), values = new StringList();
            outgoingUserProperties.getUserProperties(strProps, values);
            // outgoingUserProperties is not cleared after a publish, so the same user properties
            // go with every later publish until they are changed.
            if (strProps.size() > 0) ret.setUserProperties(strProps, values);
        }
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Next methods are for MQTT version 5 only.
    ///////////////////////////////////////////////////////////////////////////

    // Encodes a value as an MQTT variable byte integer (at most 4 bytes).
    public static byte[] encodeVariableInt(int value) {
        byte digit;
        byte[] ret = new byte[4];
        int index = 0;

        // Variable byte integer: 7 value bits per byte, lowest group first, with the top bit set
        // while more bytes follow. Example: 321 gives 321 % 128 = 65 and 321 / 128 = 2, so the
        // bytes are 0xC1 (65 | 0x80) then 0x02.
        do {
            digit = (byte) (value % (0x01 << 7)); // get last 7 digits
            value = value / (0x01 << 7); // discard last 7 digits
            if (value > 0) {
                digit = (byte) (digit | (0x01 << 7)); // carry on mark
            }
            ret[index++] = digit;
        } while (value > 0 && index < 4);

        // The loop stops after 4 bytes, the MQTT maximum, and only the bytes used are returned. A
        // value of 0 encodes as one 0x00 byte.
        return ByteCodec.copyOfRange(ret, 0, index);
    }

    private static void writeBinary(WireBuffer wr, byte[] bytes) {
        // Strings and binary data carry a two-byte length prefix, so a value can be at most 65535
        // bytes.
        wr.writeUnsignedShort(bytes.length);
        wr.write(bytes);
    }

    private static byte[] readBinary(WireBuffer rd) {
        return rd.readBytes(rd.readUnsignedShort());
    }

    public static void writeProperties(WireBuffer wr, StringList strProps, StringList strValues) {
        // The output is cleared, and the properties are built in a separate buffer because MQTT 5
        // puts their total length, as a variable byte integer, in front of them. Example:
        // ReceiveMaximum 10 alone gives 0x21 0x00 0x0A, so wr receives 0x03 and then those three
        // bytes. An empty list gives a single 0x00.
        wr.reset();
        WireBuffer buffer = new WireBuffer();
        for (int i = 0; i < strProps.size(); i++) {
            String propName = strProps.getItem(i);
            String value = strValues.getItem(i);
            if (ByteCodec.equalsIgnoreCase(propName, "PayloadFormatIndicator")) {
                // A numeric property with value -1 is left out, and so is a string property with
                // an empty value. Boolean properties are always written, as 1 only for a
                // case-insensitive "TRUE".
                if (strValues.getInt(i) != -1) {
                    buffer.writeUnsignedByte(1);
                    buffer.writeByte((byte) (strValues.getInt(i) & 0xFF));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "MessageExpInterval")) {
                if (strValues.getInt(i) != -1) {
                    buffer.writeUnsignedByte(2);
                    buffer.writeInt(strValues.getInt(i));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ContentType")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(3);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ResponseTopic")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(8);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "CorrelationData")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(9);
                    // Binary properties are held as encoded strings and decoded back to bytes
                    // here, the reverse of readProperties.
                    writeBinary(buffer, ByteCodec.decodeBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "SubscriptionIdentifier")) {
                if (strValues.getInt(i) != -1) {
                    buffer.writeUnsignedByte(11);
                    buffer.write(encodeVariableInt(strValues.getInt(i)));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "SessionExpInterval")) {
                // Parsed as a long so values up to 4294967295 fit the unsigned four-byte field; -1
                // leaves the property out.
                long sei = ByteCodec.parseLong(value);
                if (sei != -1) {
                    buffer.writeUnsignedByte(17);
                    buffer.writeUnsignedInt(sei);
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "AssignedClientIdentifier")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(18);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ServerKeepAlive")) {
                if (strValues.getInt(i) != -1) {
                    buffer.writeUnsignedByte(19);
                    buffer.writeShort((short) (strValues.getInt(i) & 0xFFFF));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "AuthenticationMethod")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(21);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "AuthenticationData")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(22);
                    writeBinary(buffer, ByteCodec.decodeBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "RequestProblemInformation")) {
                buffer.writeUnsignedByte(23);
                buffer.writeUnsignedByte(ByteCodec.equalsIgnoreCase(strValues.getItem(i), "TRUE") ? 1 : 0);
            } else if (ByteCodec.equalsIgnoreCase(propName, "WillDelayInterval")) {
                if (strValues.getInt(i) != -1) {
                    buffer.writeUnsignedByte(24);
                    buffer.writeInt(strValues.getInt(i));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "RequestResponseInformation")) {
                buffer.writeUnsignedByte(25);
                buffer.writeUnsignedByte(ByteCodec.equalsIgnoreCase(strValues.getItem(i), "TRUE") ? 1 : 0);
            } else if (ByteCodec.equalsIgnoreCase(propName, "ResponseInformation")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(26);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ServerReference")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(28);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ReasonString")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(31);
                    writeBinary(buffer, ByteCodec.getBytes(value));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ReceiveMaximum")) {
                if (strValues.getInt(i) != -1) {

                    buffer.writeUnsignedByte(33);
                    buffer.writeShort((short) (strValues.getInt(i) & 0xFFFF));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "ClientTopicAliasMax")) {
                if (strValues.getInt(i) != -1) {

                    buffer.writeUnsignedByte(34);
                    buffer.writeShort((short) (strValues.getInt(i) & 0xFFFF));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "TopicAlias")) {
                if (strValues.getInt(i) != -1) {

                    buffer.writeUnsignedByte(35);
                    buffer.writeShort((short) (strValues.getInt(i) & 0xFFFF));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "MaximumQoS")) {
                if (strValues.getInt(i) != -1) {

                    buffer.writeUnsignedByte(36);
                    buffer.writeByte((byte) (strValues.getInt(i) & 0xFF));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "RetainAvailable")) {
                buffer.writeUnsignedByte(37);
                buffer.writeUnsignedByte(ByteCodec.equalsIgnoreCase(strValues.getItem(i), "TRUE") ? 1 : 0);
            } else if (ByteCodec.equalsIgnoreCase(propName, "UserProperty")) {
                if (!ByteCodec.isNullOrEmpty(value)) {
                    buffer.writeUnsignedByte(38);
                    // User properties are held as "name:value", the form readProperties produces.
                    // A value that does not split into exactly two parts is rejected.
                    String[] prop = MqttWireMessage.split(value, ":");
                    if (prop.length != 2) {
                        throw new ProtocolException(202, "Invalid User Property value(" + value + ").");
                    }
                    writeBinary(buffer, ByteCodec.getBytes(prop[0]));
                    writeBinary(buffer, ByteCodec.getBytes(prop[1]));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "MaximumPacketSize")) {
                if (strValues.getInt(i) != -1) {

                    buffer.writeUnsignedByte(39);
                    buffer.writeInt(strValues.getInt(i));
                }
            } else if (ByteCodec.equalsIgnoreCase(propName, "WildcardSubscriptionAvailable")) {
                buffer.writeUnsignedByte(40);
                buffer.writeUnsignedByte(ByteCodec.equalsIgnoreCase(strValues.getItem(i), "TRUE") ? 1 : 0);
            } else if (ByteCodec.equalsIgnoreCase(propName, "SubscriptionIdentifierAvailable")) {
                buffer.writeUnsignedByte(41);
                buffer.writeUnsignedByte(ByteCodec.equalsIgnoreCase(strValues.getItem(i), "TRUE") ? 1 : 0);
            } else if (ByteCodec.equalsIgnoreCase(propName, "SharedSubscriptionAvailable")) {
                buffer.writeUnsignedByte(42);
                buffer.writeUnsignedByte(ByteCodec.equalsIgnoreCase(strValues.getItem(i), "TRUE") ? 1 : 0);
            } else {
                // Names match without regard to case. Any other name makes the whole list fail.
                throw new ProtocolException(202, "Unsupported property name(" + propName + ").");
            }
        }
        wr.write(encodeVariableInt(buffer.size()));
        wr.write(buffer.toByteArray());
    }

    public static void readProperties(byte[] bytes, StringList strProps, StringList strValues) {
        WireBuffer rd = new WireBuffer(bytes);
        while (rd.available() > 0) {
            // Names and values are appended in pairs, so both lists stay aligned by index. The
            // lists are appended to, not cleared.
            int id = rd.readUnsignedByte();
            switch (id) {
                case 1:
                    strProps.addString("PayloadFormatIndicator");
                    strValues.addInt(rd.readUnsignedByte());
                    break;
                case 2:
                    strProps.addString("MessageExpInterval");
                    strValues.addInt(rd.readInt());
                    break;
                case 3:
                    strProps.addString("ContentType");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 8:
                    strProps.addString("ResponseTopic");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 9:
                    strProps.addString("CorrelationData");
                    strValues.addString(ByteCodec.encodeBytes(readBinary(rd)));
                    break;
                case 11:
                    strProps.addString("SubscriptionIdentifier");
                    strValues.addInt(MqttWireMessage.readVariableInt(rd, null));
                    break;
                case 17:
                    strProps.addString("SessionExpInterval");
                    strValues.addInt(rd.readInt());
                    break;
                case 18:
                    strProps.addString("AssignedClientIdentifier");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 19:
                    strProps.addString("ServerKeepAlive");
                    strValues.addInt(rd.readUnsignedShort());
                    break;
                case 21:
                    strProps.addString("AuthenticationMethod");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 22:
                    strProps.addString("AuthenticationData");
                    strValues.addString(ByteCodec.encodeBytes(readBinary(rd)));
                    break;
                case 23:
                    strProps.addString("RequestProblemInformation");
                    strValues.addString(rd.readUnsignedByte() == 1 ? "True" : "False");
                    break;
                case 24:
                    strProps.addString("WillDelayInterval");
                    strValues.addInt(rd.readInt());
                    break;
                case 25:
                    strProps.addString("RequestResponseInformation");
                    strValues.addString(rd.readUnsignedByte() == 1 ? "True" : "False");
                    break;
                case 26:
                    strProps.addString("ResponseInformation");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 28:
                    strProps.addString("ServerReference");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 31:
                    strProps.addString("ReasonString");
                    strValues.addString(ByteCodec.decodeUtf8(readBinary(rd)));
                    break;
                case 33:
                    strProps.addString("ReceiveMaximum");
                    strValues.addInt(rd.readUnsignedShort());
                    break;
                case 34:
                    // Stored as TopicAliasMaximum rather than ClientTopicAliasMax; the CONNACK
                    // handler renames it for the server side.
                    strProps.addString("TopicAliasMaximum");
                    strValues.addInt(rd.readUnsignedShort());
                    break;
                case 35:
                    strProps.addString("TopicAlias");
                    strValues.addInt(rd.readUnsignedShort());
                    break;
                case 36:
                    strProps.addString("MaximumQoS");
                    strValues.addInt(rd.readUnsignedByte());
                    break;
                case 37:
                    strProps.addString("RetainAvailable");
                    strValues.addString(rd.readUnsignedByte() == 1 ? "True" : "False");
                    break;
                case 38:
                    strProps.addString("UserProperty");
                    String key = ByteCodec.decodeUtf8(readBinary(rd));
                    String value = ByteCodec.decodeUtf8(readBinary(rd));
                    // Name and value are joined with ':' so that writeProperties can split them
                    // again.
                    strValues.addString(key + ":" + value);
                    break;
                case 39:
                    strProps.addString("MaximumPacketSize");
                    strValues.addInt(rd.readInt());
                    break;
                case 40:
                    strProps.addString("WildcardSubscriptionAvailable");
                    strValues.addString(rd.readUnsignedByte() == 1 ? "True" : "False");
                    break;
                case 41:
                    strProps.addString("SubscriptionIdentifierAvailable");
                    strValues.addString(rd.readUnsignedByte() == 1 ? "True" : "False");
                    break;
                case 42:
                    strProps.addString("SharedSubscriptionAvailable");
                    strValues.addString(rd.readUnsignedByte() == 1 ? "True" : "False");
                    break;
            }
        }
    }

    private static String toJsonString(StringList strProps, StringList strValues) {
        JsonCursor jb = new JsonCursor(null, new Object());
        jb.startObject();
        for (int i = 0; i < strProps.size(); i++) {
            String prop = strProps.getItem(i);
            String value = strValues.getItem(i);
            // Each name/value pair becomes one member of a single JSON object, in list order.
            jb.addField(prop, value, 2);
        }
        jb.endObject();
        return jb.getText();
    }

    private static void fromJsonProperties(String json, StringList strProps, StringList strValues) {
        // Both lists are cleared even for empty input, so setting an empty string removes all
        // properties of that group.
        strProps.clear();
        strValues.clear();

        if (ByteCodec.isNullOrEmpty(json)) return;
        // parse the json object and read its entries
        JsonCursor jb = new JsonCursor(null, new Object());
        jb.setJsonMode(true);
        // Parsed strictly. Each child of the root object becomes one name/value pair, in document
        // order.
        jb.setText(json);
        jb.parse();
        jb.select("/json");
        Vector entries = jb.getChildren();
        for (int i = 0; i < entries.size(); i++) {
            JsonEntry entry = (JsonEntry) entries.get(i);
            strProps.addString(entry.getName());
            strValues.addString(entry.getValue());
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // Miscellaneous private methods
    //
    ///////////////////////////////////////////////////////////////////////////
    private String generateClientId() {
        // The current time in milliseconds followed by this instance's hash code, so two clients
        // started in the same millisecond can still get different Ids.
        return System.currentTimeMillis() + "" + hashCode();
    }

    private void validateTopic(String topic) {
        // The limit applies to the encoded bytes, not the characters, because MQTT strings carry a
        // two-byte length.
        int payloadSize = ByteCodec.getBytes(topic).length;

        if (payloadSize < 1 || payloadSize > 65535) {
            throw new ProtocolException(502, "Topic name must be between '1' and '65535' characters long.");
        }

        // Wildcards may appear in subscription filters but not in a published topic name.
        if (topic.contains("#") || topic.contains("+") || topic.contains("\0")) {
            throw new ProtocolException(502, "Topic name must not contain any wildcard or null characters (#, +, \\0).");
        }
    }

    private boolean isPacketIdInUse(int packetId) {
        // Ids of incoming messages are not checked; those were assigned by the server.
        return (findPacketIndex(outgoingMessages, packetId) >= 0 || findPacketIndex(subUnsubMessages, packetId) >= 0);
    }

    private int findPacketIndex(Vector packets, int packetId) {
        // Returns the first packet with the Id, or -1. The Vector keeps packets in the order they
        // were queued.
        for (int i = 0; i < packets.size(); i++) {
            if (((MqttWireMessage) packets.get(i)).getPacketId() == packetId) {
                return i;
            }
        }
        return -1;
    }

    private void checkQos(int qos) {
        // Only 0, 1 and 2 are MQTT QoS levels.
        if (qos > 2 || qos < 0) {
            throw new ProtocolException(505, "Invalid QoS; must be 0, 1, or 2.");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // checkServerLimits = verify an outgoing packet against the limits sent by the server
    //
    ///////////////////////////////////////////////////////////////////////////
    private void checkServerLimits(final MqttWireMessage packet) {
        int recvMaxidx = connAckPropNames.indexOf("ReceiveMaximum");
        // Every outgoing packet is checked under MQTT 5 against the limits in the CONNACK
        // properties. The count compared is the outgoing queue before this packet is added.
        if (recvMaxidx >= 0 && connAckPropValues.getInt(recvMaxidx) < outgoingMessages.size()) {
            throw new ProtocolException(500, "The number of QoS 1 and QoS 2 unacked publications exceeds Server's Receive Maximum limitation");
        }
        int maxQosidx = connAckPropNames.indexOf("MaximumQoS");
        // Only PUBLISH (type 3) packets are checked against MaximumQoS.
        if (packet.getPacketType() == 3 && maxQosidx >= 0) {
            int maxQoS = connAckPropValues.getInt(maxQosidx);
            if (packet.getQos() > maxQoS) {
                throw new ProtocolException(500, "The QoS level of the current publications exceeds Server's Maximin QoS limitation");
            }
        }
        int maxPktSizeidx = connAckPropNames.indexOf("MaximumPacketSize");
        if (maxPktSizeidx >= 0 && connAckPropValues.getInt(maxPktSizeidx) < packet.getBytes().length) {
            throw new ProtocolException(500, "The size of the current packet Server's Maximin Packet Size limitation");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // checkClientLimits = verify a received packet against the limits sent in CONNECT
    //
    ///////////////////////////////////////////////////////////////////////////
    private void checkClientLimits(MqttWireMessage packet) {
        int recvMaxidx = connectPropNames.indexOf("ReceiveMaximum");
        if (recvMaxidx >= 0 && connectPropValues.getInt(recvMaxidx) < incomingMessages.size()) {
            throw new ProtocolException(500, "The number of QoS 1 and QoS 2 unacked publications exceeds Client's Receive Maximum limitation");
        }
        int maxPktSizeidx = connectPropNames.indexOf("MaximumPacketSize");
        if (maxPktSizeidx >= 0 && connectPropValues.getInt(maxPktSizeidx) < packet.getBytes().length) {
            throw new ProtocolException(500, "The size of the current packet Client's Maximin Packet Size limitation");
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Return the message corresponding to standard MQTT connect packet return code.
    ///////////////////////////////////////////////////////////////////////////
    private String connectReturnMessage(int code) {
        // MQTT 3 CONNACK return codes 1 to 5. Any other code gets a generic text.
        if (code == 2) {
            return "The Client identifier is correct UTF-8 but not allowed by the Server";
        }
        if (code == 1) {
            return "The Server does not support the level of the MQTT protocol requested by the Client";
        }
        if (code == 3) {
            return "The Network Connection has been made but the MQTT service is unavailable";
        }
        if (code == 4) {
            return "The data in the user name or password is malformed";
        }
        if (code == 5) {
            return "The Client is not authorized to connect";
        }
        return "Unknown connection return code";
    }

    public static String connectReasonMessage(int code) {
        // MQTT 5 CONNACK reason codes. Unknown codes are shown in decimal.
        if (code == 0x80)
            return "(0x80)The Server does not wish to reveal the reason for the failure, or none of the other Reason Codes apply.";
        if (code == 0x81) return "(0x81)Data within the CONNECT packet could not be correctly parsed.";
        if (code == 0x82) return "(0x82)Data in the CONNECT packet does not conform to this specification.";
        if (code == 0x83) return "(0x83)The CONNECT is valid but is not accepted by this Server.";
        if (code == 0x84)
            return "(0x84)The Server does not support the version of the MQTT protocol requested by the Client.";
        if (code == 0x85)
            return "(0x85)The Client Identifier is a valid string but is not allowed by the Server.";
        if (code == 0x86)
            return "(0x86)The Server does not accept the User Name or Password specified by the Client.";
        if (code == 0x87) return "(0x87)The Client is not authorized to connect.";
        if (code == 0x88) return "(0x88)The MQTT Server is not available.";
        if (code == 0x89) return "(0x89)The Server is busy. Try again later.";
        if (code == 0x8A) return "(0x8A)This Client has been banned by administrative action. Contact the server administrator.";
        if (code == 0x8C)
            return "(0x8C)The authentication method is not supported or does not match the authentication method currently in use.";
        if (code == 0x90)
            return "(0x90)The Will Topic Name is not malformed, but is not accepted by this Server.";
        if (code == 0x95) return "(0x95)The CONNECT packet exceeded the maximum permissible size.";
        if (code == 0x97) return "(0x97)An implementation or administrative imposed limit has been exceeded.";
        if (code == 0x99)
            return "(0x99)The Will Payload does not match the specified Payload Format Indicator.";
        if (code == 0x9A)
            return "(0x9A)The Server does not support retained messages, and Will Retain was set to 1.";
        if (code == 0x9B)
            return "(0x9B)The Server does not support the QoS set in Will QoS.";
        if (code == 0x9C)
            return "(0x9C)The Client should temporarily use another server.";
        if (code == 0x9D)
            return "(0x9D)The Client should permanently use another server.";
        if (code == 0x9F) return "(0x9F)The connection rate limit has been exceeded.";

        return "(" + code + ")Unknown reason code.";
    }

    public static String disconnectReasonMessage(int code) {
        if (code == 0x80)
            return "(0x80)The Connection is closed but the sender either does not wish to reveal the reason, or none of the other Reason Codes apply.";
        if (code == 0x81)
            return "(0x81)The received packet does not conform to this specification.";
        if (code == 0x82)
            return "(0x82)An unexpected or out of order packet was received.";
        if (code == 0x83)
            return "(0x83)The packet received is valid but cannot be processed by this implementation.";
        if (code == 0x87) return "(0x87)The request is not authorized.";
        if (code == 0x89)
            return "(0x89)The Server is busy and cannot continue processing requests from this Client.";
        if (code == 0x8B) return "(0x8B)The Server is shutting down.";
        if (code == 0x8D)
            return "(0x8D)The Connection is closed because no packet has been received for 1.5 times the Keepalive time.";
        if (code == 0x8E)
            return "(0x8E)Another Connection using the same ClientID has connected causing this Connection to be closed.";
        if (code == 0x8F)
            return "(0x8F)The Topic Filter is correctly formed, but is not accepted by this Sever.";
        if (code == 0x90)
            return "(0x90)The Topic Name is correctly formed, but is not accepted by Server.";
        if (code == 0x93)
            return "(0x93)The Server has received more than Receive Maximum publication for which it has not sent PUBACK or PUBCOMP.";
        if (code == 0x94)
            return "(0x94)The Server has received a PUBLISH packet containing a Topic Alias which is greater than the Maximum Topic Alias it sent in the CONNECT or CONNACK packet.";
        if (code == 0x95) return "(0x95)The packet size is greater than Maximum Packet Size for Server.";
        if (code == 0x96) return "(0x96)The received data rate is too high.";
        if (code == 0x97) return "(0x97)An implementation or administrative imposed limit has been exceeded.";
        if (code == 0x98)
            return "(0x98)The Connection is closed due to an administrative action.";
        if (code == 0x99)
            return "(0x99)The payload format does not match the one specified by the Payload Format Indicator.";
        if (code == 0x9A)
            return "(0x9A)The Server has does not support retained messages.";
        if (code == 0x9B)
            return "(0x9B)The Server has does not support retained messages.";
        if (code == 0x9C)
            return "(0x9C)The Client should temporarily change its Server.";
        if (code == 0x9D)
            return "(0x9D)The Server is moved and the Client should permanently change its server location.";
        if (code == 0x9E)
            return "(0x9E)The Server does not support Shared Subscriptions.";
        if (code == 0x9F)
            return "(0x9F)This connection is closed because the connection rate is too high.";
        if (code == 0xA0)
            return "(0xA0)The maximum connection time authorized for this connection has been exceeded.";
        if (code == 0xA1)
            return "(0xA1)The Server does not support Subscription Identifiers; the subscription is not accepted.";
        if (code == 0xA2)
            return "(0xA2)The Server does not support Wildcard Subscriptions; the subscription is not accepted.";

        return "(" + code + ")Unknown disconnect reason code.";
    }

    public static String ackReasonMessage(int code) {
        // Used for the reason codes of PUBACK, PUBREC, PUBREL and PUBCOMP.
        if (code == 0x10) return "(0x10)No matching subscribers.";
        if (code == 0x80) return "(0x80)Unspecified error.";
        if (code == 0x83) return "(0x83)Implementation specific error.";
        if (code == 0x87) return "(0x87)Not authorized.";
        if (code == 0x90) return "(0x90)Topic Name invalid.";
        if (code == 0x91) return "(0x91)Packet Identifier in use.";
        if (code == 0x92) return "(0x92)Packet Identifier not found.";
        if (code == 0x97) return "(0x97)Quota exceeded.";
        if (code == 0x99) return "(0x99)Payload format invalid.";

        return "(" + code + ")Unknown reason code.";
    }

    private String subscribeReasonMessage(int code) {
        // Used for the reason codes of both SUBACK and UNSUBACK.
        if (code == 0) return "(0x00)Granted QoS 0.";
        if (code == 1) return "(0x01)Granted QoS 1.";
        if (code == 2) return "(0x02)Granted QoS 2.";
        if (code == 0x11) return "(0x11)(0x11)No subscription existed.";
        if (code == 0x80) return "(0x80)Unspecified error.";
        if (code == 0x83) return "(0x83)Implementation specific error.";
        if (code == 0x87) return "(0x87)Not authorized.";
        if (code == 0x8F) return "(0x8F)Topic Filter invalid.";
        if (code == 0x91) return "(0x91)Packet Identifier in use.";
        if (code == 0x97) return "(0x97)Quota exceeded.";
        if (code == 0x9E) return "(0x9E)Shared Subscriptions not supported.";
        if (code == 0xA1) return "(0xA1)Subscription Identifiers not supported.";
        if (code == 0xA2) return "(0xA2)Wildcard Subscriptions not supported.";

        return "(" + code + ")Unknown reason code.";
    }

    private int findPropertyIndex(StringList properties, String name) {
        // Returns the first match without regard to case, or -1.
        for (int i = 0; i < properties.size(); i++) {
            if (ByteCodec.equalsIgnoreCase(properties.getItem(i), name)) return i;
        }
        return -1;
    }

    private void setProperty(StringList propNames, StringList propValues, String name, String value) {
        int idx = findPropertyIndex(propNames, name);
        // Adds a name/value pair when no name matches without regard to case, otherwise replaces
        // the value, so the two lists stay aligned.
        if (idx < 0) {
            propNames.addString(name);
            propValues.addString(value);
        } else {
            propValues.setItem(idx, value);
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // websockets and sockets share the interface; direct to the websocket or the socket.
    ///////////////////////////////////////////////////////////////////////////
    private void doSocketEvents(int iMSecTimeout) {
        if (useWebSocket) {
            webSocketNetwork.doEvents(iMSecTimeout);
        } else {
            super.doEvents(iMSecTimeout);
        }
    }

    private boolean isSocketConnected() {
        return useWebSocket ? webSocketNetwork.isConnected() : super.isConnected();
    }

    private boolean isSocketReady() {
        return useWebSocket ? webSocketNetwork.isReadyToSend() : super.isReadyToSend();
    }

    private void closeSocket(boolean bLinger, boolean bForce) {
        if (useWebSocket) {
            webSocketNetwork.shutdown(bLinger, bForce);
        } else {
            super.shutdown(bLinger, bForce);
        }
    }

    private int getSocketBytesSent() {
        return useWebSocket ? webSocketNetwork.getBytesSent() : super.getBytesSent();
    }

    private void setSocketConnected(boolean bActive) {
        if (useWebSocket) {
            if (bActive) {
                webSocketNetwork.setHost(getHost());
                webSocketNetwork.setLocalHost(getLocalHost());
                webSocketNetwork.setUrl(getServerUri());
                // WebSocket settings are copied from the client on each connect, so changes made
                // before connecting take effect.
                if (getPort() > 0) webSocketNetwork.setRemotePort(getPort());
                webSocketNetwork.setFirewall(getFirewall());
                webSocketNetwork.setProxy(getProxy());
                webSocketNetwork.setSslCert(getSslCert());
                webSocketNetwork.setTimeout(getTimeout());
                webSocketNetwork.setSslSettings(getSslSettings());
                webSocketNetwork.setConnected(true);
            } else {
                webSocketNetwork.disconnect();
            }
        } else {
            // The plain socket gets the server URI only when connecting.
            if (bActive) super.setServerUri(getServerUri());
            super.setConnected(bActive);
        }
    }

    private void sendBytes(byte[] bytes) {
        if (useWebSocket) {
            webSocketNetwork.send(bytes);
        } else {
            super.send(bytes);
        }
    }

    private void reportError(Exception e) {
        if (useWebSocket) webSocketNetwork.handleError(e);
        else super.handleError(e);
    }

    private void prepareSend() {
        if (useWebSocket) webSocketNetwork.beforeAction();
        else super.beforeAction();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Log the MQTT packet in HEX format
    //
    ///////////////////////////////////////////////////////////////////////////
    private void logPacket(MqttWireMessage packet, boolean bSend) {
        // Packet dumps are built only at log level 3 or higher.
        if (getLogLevel() < 3) return;

        TextBuilder tb = new TextBuilder();
        byte[] packetBytes = packet.getBytes();
        // The packet type is the upper nibble of the first byte. Example: 0x32 gives 3 (PUBLISH).
        int packetType = (packetBytes[0] >> 4) & 0x0F;
        tb.appendFormat("[MQTT] %s packet type (%d) %s.\r\n",
                bSend ? "Outgoing" : "Incoming",
                packetType, MqttWireMessage.getTypeName(packetType));
        tb.appendHexDump(packetBytes);

        onLog(3, tb.getText(), "Packet");
    }

    ///////////////////////////////////////////////////////////////////////////
    // Write log messages using private method for convenient coding
    //
    ///////////////////////////////////////////////////////////////////////////
    private void logInfo(final String message) {
        log(1, message, "Info");
    }

    private void logDetail(String message, String context) {
        log(2, message, context);
    }

    private void logDebug(String message, String context) {
        log(3, message, context);
    }

    private void log(int level, String message, String context) {
        // Messages above the current LogLevel are dropped before they reach the callback.
        if (level > getLogLevel()) return;
        onLog(level, message, context);
    }

}
