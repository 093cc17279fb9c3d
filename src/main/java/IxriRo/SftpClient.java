/*
 * Runs an SFTP client over an SSH session. It connects, negotiates the protocol version, and then
 * does directory, attribute and transfer work by building SFTP request packets, stamping them with
 * a length and request id in sendPacket, and matching the replies that onChannelData puts into
 * packetQueue. When useSftpChannel is set, most public operations hand off to an SftpChannel.
 * Otherwise executeAction runs one numbered action at a time, guarded by currentAction and
 * syncLock. Transfers take local/remote pairs from pendingTransfers, or a single file from the
 * remoteFile/localFile fields, and run them through a synchronous or a pipelined loop. Results and
 * progress go to an SftpClientListener when the event target implements one.
 */
package IxriRo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * SFTP client that runs the SFTP subsystem over an SSH session channel.
 */
public class SftpClient extends SshClient implements TransferListener {
	/**
	 * Set at connect to the lower of requestedVersion and the version the server reports. It then
	 * decides packet layouts: from 4 up, stat requests carry a flags word and mkdir carries an
	 * extra byte; up to 3, directory entries carry a long name.
	 */
	public int negotiatedVersion = 0;
	/**
	 * Version offered in the FXP_INIT packet; the ProtocolVersion property reads and sets it.
	 */
	private int requestedVersion = 3;

	// ************************************************************************
	// Private Property Variables
	// ************************************************************************
	private int transferMode = 0;

	/**
	 * True while one thread is writing a packet; sendPacket waits on syncLock until it is clear,
	 * so length and id stamping never interleave.
	 */
	private boolean sendingPacket = false;
	/**
	 * Raised around a request/response exchange and cleared with a signal on syncLock once it
	 * ends, so waiting threads can re-check their conditions.
	 */
	private boolean waitingForPacket = false;
	/**
	 * Set by interrupt and cleared when an action starts; checkAbort and the transfer loops poll
	 * it to stop work.
	 */
	private boolean abortRequested = false;

	/**
	 * Status code from the last STATUS reply that receiveResponse read. Callers such as readLink,
	 * canonicalizePath and fileExists inspect it after a call returns, to tell an accepted
	 * non-zero status from plain success.
	 */
	private int lastStatusCode = 0;
	/**
	 * Request id read from the most recent reply; receiveResponse compares it with the id the
	 * caller expects.
	 */
	private int lastResponseId = 0;

	/**
	 * Action number being run, or 0 when idle. Besides marking busy, openRemoteFile and
	 * FileUtils.createOpenPacket receive it, so it also picks how a remote file is opened.
	 */
	private int currentAction = 0;

	/**
	 * Channel opened at connect that carries the sftp subsystem or the fallback command.
	 * sendPacket writes to it, and the window checks read it.
	 */
	private ChannelBase sessionChannel = null;

	/**
	 * When true, connect and change-directory resolve remotePath with an FXP_REALPATH request.
	 */
	private boolean canonicalizePath = true;
	/**
	 * Working directory that relative remote names are joined to. After canonicalizePath runs it
	 * ends with the separator.
	 */
	private String remotePath = "";
	/**
	 * Target file name, absolute path, or listing mask (readDirectoryListing uses it as one or
	 * more wildcard masks).
	 */
	private String remoteFile = "";
	/**
	 * Argument for the next action. executeAction clears it when any action other than connect
	 * ends.
	 */
	private String requestPath = "";
	private String localFile = "";
	private boolean ignoreCase = true;

	/**
	 * Caller-supplied streams used for single-file transfers instead of localFile; closeStreams
	 * decides whether a transfer closes them.
	 */
	private OutputStream localOutputStream = null;
	private InputStream localInputStream = null;
	/**
	 * Offset where the next single-file transfer starts. Transfer code sets it back to 0 once the
	 * transfer is set up.
	 */
	private long startByte = 0L;
	/**
	 * Copied into each transfer's dataLimit; a positive value caps the bytes a download keeps.
	 */
	private long transferredDataLimit = 0L;

	/**
	 * Largest data payload of one read or write request, held between 4096 and 131072 by
	 * setMaxFileData.
	 */
	private int maxFileData = 0;

	// ************************************************************************
	// Private variables related to the SFTP protocol.
	// ************************************************************************
	private byte[] lengthBuffer = null;
	/**
	 * lengthBytesRead, packetLength, packetBuffer and packetBufferPos hold the partly received
	 * packet while onChannelData reassembles it across channel data chunks.
	 */
	private int lengthBytesRead = 0;
	private int packetLength = 0;
	private byte[] packetBuffer = null;
	private int packetBufferPos = 0;
	/**
	 * Complete incoming packets, without their length prefix, placed by FileUtils.insertSorted;
	 * receiveResponse takes from the front.
	 */
	private Vector packetQueue = new Vector();
	/**
	 * 0 while onChannelData collects the 4-byte length, 1 while it collects the packet body.
	 */
	private int parseState = 0;
	/**
	 * Id of the last request sent. sendPacket increments it before stamping, so after a send it
	 * names that packet's expected reply.
	 */
	private int requestId = 0;
	/**
	 * Handle of the directory opened by openRemoteDirectory, or emptyHandle when none is open.
	 */
	private byte[] dirHandle = emptyHandle;
	/**
	 * Cached attributes of remoteFile. Changing the remote file or the GetSymLinkAttrs setting
	 * clears it, so getFileAttributes fetches it again.
	 */
	private SftpAttributes fileAttributes = null;
	private String fileTimeFormat = "";

	/**
	 * Entries collected by the last listing, after mask and ignore filtering.
	 */
	private Vector directoryEntries = new Vector();

	private boolean overwriteEnabled = false;
	private boolean allowBackslashInName = false;
	private boolean asyncTransfer = true;
	private boolean preserveFileTime = false;

	/**
	 * Most requests a single async transfer may have waiting for replies; each transfer's state
	 * gets this value as its window.
	 */
	private int maxOutstandingPackets = 32;

	private SftpClientListener listener = null;
	/**
	 * Line-end byte sequences swapped in both directions when transferMode is 1 and
	 * FileUtils.isValidPattern accepts the pair.
	 */
	private byte[] serverEol = Constants.DEFAULT_SERVER_EOL;
	private byte[] localEol = Constants.DEFAULT_LOCAL_EOL;
	/**
	 * With realTimeUpload set, an upload that reads no data keeps waiting for the local file to
	 * grow until an age timer of realTimeUploadAgeLimit runs out.
	 */
	private boolean realTimeUpload = false;
	private boolean checkInterrupt = true;
	private int realTimeUploadAgeLimit = 1;
	// Pairs of remote file and local file, in that order.
	private Vector pendingTransfers = new Vector();
	/**
	 * Cap on how many transfers from pendingTransfers are in progress at once.
	 */
	private int simultaneousTransferLimit = 5;
	/**
	 * A value of 2 or 3 is appended as a control byte to FXP_REALPATH requests; other values add
	 * nothing.
	 */
	private int realPathControlFlag = 1;

	/**
	 * Passed to the SftpChannel when it is created.
	 */
	private int channelTimeout = 2000;

	/**
	 * File names that addDirectoryEntry drops, compared without regard to case.
	 */
	private String[] ignoreEntries = new String[0];

	private String fileMaskDelimiter = "";
	private String excludeFileMask = "";

	/**
	 * Run with an "exec" request when the server refuses the "sftp" subsystem; if it is empty,
	 * that refusal ends the connect.
	 */
	private String sftpServerCommand = "test -x /usr/lib/sftp-server && exec /usr/lib/sftp-server\ntest -x /usr/local/lib/sftp-server && exec /usr/local/lib/sftp-server\nexec sftp-server";

	/**
	 * Results of the last space query, in bytes; 0 when the query failed.
	 */
	private long freeSpace = 0L;
	private long totalSpace = 0L;

	/**
	 * Channel-based implementation, created lazily by openSessionChannel. In channel mode most
	 * public methods call it directly.
	 */
	private SftpChannel channel = null;
	private boolean suppressErrors = false;
	private boolean getSymLinkAttrs = false;
	private boolean reconnectOnDisconnect = true;
	private boolean normalizeRemotePath = true;

	private boolean useSftpChannel = false;
	/**
	 * Error caught during executeAction, rethrown from its finally block unless suppressErrors is
	 * set.
	 */
	private ProtocolException pendingError = null;
	/**
	 * True while openSessionChannel is building the channel; other callers wait on syncLock until
	 * it clears.
	 */
	private boolean channelOpening = false;
	private boolean useFxpStat = true;
	private boolean useServerFileTime = false;
	private boolean ignoreMkdirErrors = false;
	/**
	 * Parameters for the copy-file and copy-data extension requests, filled by the CopyRemoteFile
	 * and CopyRemoteData properties.
	 */
	private String copyDestFile = "";
	private long copyLength = 0L;
	private long copyWriteOffset = 0L;

	/**
	 * Attributes of the entry being reported during a listing, readable through the Attr*
	 * properties while the listener handles that entry; null at other times.
	 */
	private SftpAttributes currentAttrs = null;

	private boolean udpEnabled = false;
	/** The prefix of absolute remote paths. */
	private String pathSeparator = "/";
	/** The handle of no open file or directory. */
	private static final byte[] emptyHandle = new byte[0];
	/** Leaves md5 out of the hash algorithms asked for by check-file. */
	private boolean disableMd5 = false;
	/** Whether streams handed in by the caller are closed after a transfer. */
	private boolean closeStreams = true;
	/**
	 * Stream that was active before UDP was enabled, restored when it is disabled.
	 */
	private DataStream savedStream = null;

	public SftpClient(Object eventTarget, Object connectionHandler) {
		// The base class gets the target as passed; only a target that implements
		// SftpClientListener also receives the SFTP-level events.
		super(eventTarget, connectionHandler);
		if (eventTarget instanceof SftpClientListener)
			this.listener = (SftpClientListener) eventTarget;
		// Defaults must exist before the change-directory action runs. That action is exempt from
		// the connection check, and while unconnected it only stores the path: requestPath ""
		// becomes ".", remotePath is still empty so nothing is joined, no REALPATH is sent, and
		// remotePath ends as ".".
		resetState();
		this.changeDirectory("");
		((SshTransport) this).setTextMode(false);
	}

	/**
	 * Restores protocol, transfer and parser state to defaults; resetConnection also calls it.
	 * Settings it does not touch, such as useSftpChannel, excludeFileMask, sftpServerCommand and
	 * useFxpStat, stay as they are across a reset.
	 */
	private void resetState() {
		negotiatedVersion = 0;
		requestedVersion = 3;
		transferMode = 0;
		sendingPacket = false;
		waitingForPacket = false;
		abortRequested = false;
		lastStatusCode = 0;
		lastResponseId = 0;
		currentAction = 0;
		sessionChannel = null;
		canonicalizePath = true;
		remotePath = "";
		remoteFile = "";
		requestPath = "";
		localFile = "";
		ignoreCase = true;
		startByte = 0L;
		transferredDataLimit = 0L;
		maxFileData = 0;
		freeSpace = 0L;
		totalSpace = 0L;
		lengthBuffer = null;
		lengthBytesRead = 0;
		packetLength = 0;
		packetBuffer = null;
		packetBufferPos = 0;
		packetQueue = new Vector();
		parseState = 0;
		requestId = 0;
		dirHandle = emptyHandle;
		fileAttributes = null;
		fileTimeFormat = "";

		directoryEntries = new Vector();
		overwriteEnabled = false;
		allowBackslashInName = false;
		asyncTransfer = true;
		preserveFileTime = false;
		maxOutstandingPackets = 32;

		serverEol = Constants.DEFAULT_SERVER_EOL;
		localEol = Constants.DEFAULT_LOCAL_EOL;
		realTimeUpload = false;
		checkInterrupt = true;
		realTimeUploadAgeLimit = 1;
		pendingTransfers = new Vector();
		simultaneousTransferLimit = 5;
		realPathControlFlag = 1;

		ignoreEntries = new String[0];

		fileMaskDelimiter = "";

		// Any caller stream still held is closed and dropped; close failures are ignored so the
		// reset always completes.
		if (localOutputStream != null) {
			try {
				localOutputStream.close();
			} catch (IOException ie) {
			}
			localOutputStream = null;
		}
		if (localInputStream != null) {
			try {
				localInputStream.close();
			} catch (IOException ie) {
			}
			localInputStream = null;
		}
		// The length buffer is re-created here because it was set to null above and onChannelData
		// writes into it.
		lengthBuffer = new byte[4];
		setTcpNoDelay(true);
		setKeepAlive(true);
		// Also re-creates packetBuffer sized for the new limit.
		this.setMaxFileData(32768);
		setEncoding("UTF8");
		setReceiveBufferSize(1048576);
	}

	/**
	 * Sets the event target. A target derived from SftpClientListener also receives
	 * the SFTP events of this class.
	 * 
	 * @param eventTarget
	 *            the event target that receives events from this class.
	 */
	@Override
	public void setEventTarget(Object eventTarget) {
		if (eventTarget instanceof SftpClientListener) {
			this.listener = (SftpClientListener) eventTarget;
		}
		super.setEventTarget(eventTarget);
	}

	/**
	 * Public entry to executeAction, subject to the same busy and connection checks.
	 */
	public void startAction(int action) {
		executeAction(action);
	}

	public void setRequestPath(String value) {
		requestPath = value;
	}

	public Vector getDirectoryEntries() {
		return directoryEntries;
	}

	public boolean isIdle() {
		return currentAction == 0;
	}

	public void setIgnoreCase(boolean value) {
		ignoreCase = value;
	}

	public boolean isIgnoreCase() {
		return ignoreCase;
	}

	/**
	 * Clamps, then sizes packetBuffer to hold a data payload plus headers and never below 32 KB.
	 * For example, 1000 gives 4096 with a 32768-byte buffer; 200000 gives 131072 with a
	 * 131328-byte buffer. onChannelData can still grow the buffer for longer packets.
	 */
	public void setMaxFileData(int value) {
		maxFileData = Math.max(4096, Math.min(value, 131072));
		packetBuffer = new byte[Math.max(maxFileData + 256, 32 * 1024)];
	}

	public int getMaxFileData() {
		return maxFileData;
	}

	private String getLocalEol() {
		// Converts the line-end bytes to and from their display form through ByteUtils, for the
		// LocalEOL and ServerEOL properties.
		return ByteUtils.toDisplayString(localEol);
	}

	private void setLocalEol(String value) {
		localEol = ByteUtils.fromDisplayString(value);
	}

	private String getServerEol() {
		return ByteUtils.toDisplayString(serverEol);
	}

	private void setServerEol(String value) {
		serverEol = ByteUtils.fromDisplayString(value);
	}

	public void setTransferMode(int value) {
		// Only 0 and 1 are accepted; 1 turns on line-end conversion in the transfer loops.
		if (value != 0 && value != 1) {
			throw new ProtocolException(202,
					"TransferMode must be either tmBinary or tmASCII.");
		}
		transferMode = value;
	}

	public int getTransferMode() {
		return transferMode;
	}

	public void setOverwriteEnabled(boolean value) {
		overwriteEnabled = value;
		// Also pushed to an existing channel, since the channel keeps its own copy from when it
		// was opened.
		if (channel != null) {
			channel.setForceWrite(overwriteEnabled);
		}
	}

	public boolean isOverwriteEnabled() {
		return overwriteEnabled;
	}

	public void setLocalFile(String value) {
		localFile = value;
	}

	public String getLocalFile() {
		return localFile;
	}

	public void setRemoteFile(String value) {
		// In channel mode the channel's stat path is the remote file. Either way the cached
		// attributes are cleared because they described the previous file.
		if (this.useSftpChannel)
			channel.setStatPath(value);
		else
			remoteFile = value;
		fileAttributes = null;
	}

	public String getRemoteFile() {
		if (this.useSftpChannel)
			return channel.getStatPath();
		else
			return remoteFile;
	}

	public long getStartByte() {
		return startByte;
	}

	public void setStartByte(long value) {
		startByte = value;
	}

	public long getTransferredDataLimit() {
		return transferredDataLimit;
	}

	public void setTransferredDataLimit(long value) {
		transferredDataLimit = value;
	}

	public void changeDir(String path) {
		this.changeDirectory(path);
	}

	/**
	 * Channel mode hands off directly. Otherwise the request path is set and the action run under
	 * syncLock, so another thread cannot replace requestPath in between.
	 */
	public void changeDirectory(String path) {
		if (this.useSftpChannel) {
			channel.changeDirectory(path);
			return;
		}
		synchronized (syncLock) {
			this.setRequestPath(path);
			this.executeAction(11);
		}
	}

	/**
	 * Reads under syncLock because the change-directory action writes remotePath on the worker
	 * thread.
	 */
	public String getRemotePath() {
		if (this.useSftpChannel) {
			return channel.getCurrentDirectory();
		}

		synchronized (syncLock) {
			return remotePath;
		}
	}

	public void setCanonicalizePath(boolean value) {
		canonicalizePath = value;
	}

	public boolean isCanonicalizePath() {
		return canonicalizePath;
	}

	/**
	 * Acts only on a real change, so enabling twice does not overwrite savedStream with the UDP
	 * stream and lose the original.
	 */
	public void setUdpEnabled(boolean value) {
		if (value != udpEnabled) {
			udpEnabled = value;
			if (udpEnabled) {
				savedStream = dataStream;
				dataStream = new UdpStream(this, null, syncLock);
			} else {
				dataStream = savedStream;
			}
		}
	}

	public boolean isUdpEnabled() {
		return udpEnabled;
	}

	@Override
	void waitForData(int timeout) throws ProtocolException {
		// Waits on the base stream first, then also on the UDP stream when UDP is on.
		super.waitForData(timeout);

		if (!isUdpEnabled())
			return;
		if (dataStream instanceof UdpStream)
			((UdpStream) dataStream).waitForData(timeout);
	}

	@Override
	public void resetConnection() {
		// Base connection state is reset before the SFTP state, which closes any held local
		// streams.
		super.resetConnection();
		resetState();
	}

	public void startUploadResume() {
		executeAction(5);
	}

	/**
	 * Touching a file means opening it and closing the handle; in channel mode the channel opens
	 * it by its stat path.
	 */
	public void touchRemoteFile(String path) {
		if (this.useSftpChannel) {
			channel.setStatPath(path);
			channel.openFile(false);
			return;
		}
		this.setRequestPath(path);
		this.executeAction(14);
	}

	public void deleteRemoteFile(String path) {
		// Any cache the channel holds for the full path is dropped before deleting, even when
		// channel mode is off, so a later channel lookup cannot return the deleted file.
		if (channel != null) {
			channel.invalidateCache((this.useSftpChannel ? channel.getCurrentDirectory() : getRemotePath())
					+ path);
		}
		if (this.useSftpChannel) {
			channel.setStatPath(path);
			channel.deleteFile(false);
			return;
		}
		this.setRequestPath(path);
		this.executeAction(6);
	}

	public void startDownload() {
		executeAction(3);
	}

	/**
	 * Creates the channel on first use, or waits out one already opening, before reading the chunk
	 * into data.
	 */
	public int receiveChannelData(String path, String file, long offset,
			int length, byte[] data) {
		if (channel == null || this.channelOpening)
			this.openSessionChannel();
		return channel.readRemoteChunk(path, file, offset, length, data);
	}

	@Override
	public void abort() throws ProtocolException {
		// Action 0 is handled first in executeAction and goes straight to interrupt, so it works
		// while another action is running.
		executeAction(0);
	}

	public void listDirectory() {
		if (this.useSftpChannel) {
			channel.listDirectory(false);
			return;
		}
		executeAction(8);
	}

	@Override
	protected void connect() {
		// Channel mode connects the transport, opens the channel and sets its starting directory
		// itself; otherwise the connect action does all of the setup.
		if (this.useSftpChannel) {
			super.connect();
			beginActivity();
			channel = null;
			openSessionChannel();
			channel.changeDirectory("");
			return;
		}
		executeAction(1);
	}

	@Override
	public void logoff() {
		logAt(1, "Starting SFTP logoff", "Info");
		// Action 26 is exempt from the connection check, so logoff runs even after a disconnect.
		executeAction(26);
	}

	/**
	 * Creates each missing component of the path, not only the last one; see the make-directory
	 * action.
	 */
	public void makeDirectories(String path) {
		if (this.useSftpChannel) {
			channel.makeDirectory(path, false);
			return;
		}
		this.setRequestPath(path);
		this.executeAction(9);
	}

	public void removeDirectory(String path) {
		if (this.useSftpChannel) {
			channel.removeDirectory(path, false);
			return;
		}
		this.setRequestPath(path);
		this.executeAction(10);
	}

	/**
	 * Renames the current remoteFile to newName, which is resolved against remotePath when
	 * relative.
	 */
	public void renameRemoteFile(String newName) {
		if (this.useSftpChannel) {
			channel.renameFile(newName, false);
			return;
		}
		this.setRequestPath(newName);
		this.executeAction(7);
	}

	public void setLocalOutputStream(OutputStream value) {
		localOutputStream = value;
	}

	public void startUpload() {
		executeAction(4);
	}

	public void sendChannelData(String path, String file, long offset,
			int length, byte[] data) {
		// Same lazy channel creation as receiveChannelData, before writing the chunk at offset.
		if (channel == null || this.channelOpening)
			this.openSessionChannel();
		channel.writeRemoteChunk(path, file, offset, length, data);
	}

	public void setLocalInputStream(InputStream value) {
		localInputStream = value;
	}

	/**
	 * Applies fileAttributes to remoteFile; the action then re-reads the attributes from the
	 * server.
	 */
	public void updateFileProperties() {
		if (this.useSftpChannel) {
			channel.setAttributes(fileAttributes, false);
			return;
		}
		this.startAction(12);
	}

	/**
	 * Stored as two elements, remote first, so the transfer loops can take a pair from the front
	 * and remove index 0 twice.
	 */
	public void addPendingTransfer(String localFile, String remoteFile) {
		synchronized (syncLock) {
			pendingTransfers.add(remoteFile);
			pendingTransfers.add(localFile);
		}
	}

	public void clearPendingTransfers() {
		synchronized (syncLock) {
			pendingTransfers.clear();
		}
	}

	// ************************************************************************
	// Methods
	// ************************************************************************
	public boolean hasRemoteFile() {
		return remoteFileExists();
	}

	@Override
	protected String configure(PropertyRequest p) {
		if (p.isNamed("FileTimeFormat")) {
			if (p.isGet())
				return fileTimeFormat;
			fileTimeFormat = p.getString();
		} else if (p.isNamed("TransferMode")) {
			if (p.isGet())
				return "" + getTransferMode();
			setTransferMode(p.getInt());
		} else if (p.isNamed("DisableRealPath")) {
			if (p.isGet())
				return "" + !isCanonicalizePath();
			// The property is stated in the negative, so its value is inverted in both directions.
			setCanonicalizePath(!p.getBoolean());
		} else if (p.isNamed("MaxFileData")) {
			if (p.isGet())
				return "" + getMaxFileData();
			setMaxFileData(p.getInt());
		} else if (p.isNamed("ProtocolVersion")) {
			if (p.isGet())
				return "" + requestedVersion;
			requestedVersion = p.getInt();
		} else if (p.isNamed("IgnoreFileMaskCasing")) {
			if (p.isGet())
				return "" + isIgnoreCase();
			setIgnoreCase(p.getBoolean());
		} else if (p.isNamed("StartByte")) {
			if (p.isGet())
				return "" + getStartByte();
			setStartByte(p.getLong());
		} else if (p.isNamed("TransferredDataLimit")) {
			if (p.isGet())
				return "" + getTransferredDataLimit();
			setTransferredDataLimit(p.getLong());
		} else if (p.isNamed("ResetRemotePath")) {
			if (p.isGet())
				return remotePath;
			setRemotePath(p.getString());
		} else if (p.isNamed("LocalEOL")) {
			if (p.isGet())
				return "" + getLocalEol();
			setLocalEol(p.getString());
		} else if (p.isNamed("ServerEOL")) {
			if (p.isGet())
				return "" + getServerEol();
			setServerEol(p.getString());
		} else if (p.isNamed("RealTimeUpload")) {
			if (p.isGet())
				return "" + realTimeUpload;
			realTimeUpload = p.getBoolean();
		} else if (p.isNamed("CheckInterrupt")) {
			if (p.isGet())
				return "" + checkInterrupt;
			checkInterrupt = p.getBoolean();
		} else if (p.isNamed("RealTimeUploadAgeLimit")) {
			if (p.isGet())
				return "" + realTimeUploadAgeLimit;
			realTimeUploadAgeLimit = p.getInt();
		} else if (p.isNamed("IgnoreEntries")) {
			if (p.isGet())
				return ByteUtils.join(ignoreEntries, ",");
			// Comma-separated; ByteUtils.splitValues is given the flags true and false.
			ignoreEntries = ByteUtils.splitValues(p.getString(), ",", true, false);
		} else if (p.isNamed("SimultaneousTransferLimit")) {
			if (p.isGet())
				return "" + simultaneousTransferLimit;
			simultaneousTransferLimit = p.getInt();
		} else if (p.isNamed("NegotiatedProtocolVersion") && p.isGet()) {
			return "" + negotiatedVersion;
		} else if (p.isNamed("RealPathControlFlag")) {
			if (p.isGet())
				return "" + realPathControlFlag;
			realPathControlFlag = p.getInt();
		} else if (p.isNamed("AllowBackslashInName")) {
			if (p.isGet())
				return "" + allowBackslashInName;
			allowBackslashInName = p.getBoolean();
		} else if (p.isNamed("ReadLink") && !p.isGet()) {
			// Set-only properties that act: ReadLink returns the link target; SendSFTPPacket takes
			// a base64 packet and returns the base64 reply.
			return readLink(p.getString());
		} else if (p.isNamed("SendSFTPPacket") && !p.isGet()) {
			return sendRawPacket(p.getString());
		} else if (p.isNamed("AsyncTransfer")) {
			if (p.isGet())
				return "" + asyncTransfer;
			asyncTransfer = p.getBoolean();
		} else if (p.isNamed("PreserveFileTime")) {
			if (p.isGet())
				return "" + preserveFileTime;
			preserveFileTime = p.getBoolean();
		} else if (p.isNamed("MaxOutstandingPackets")) {
			if (p.isGet())
				return "" + maxOutstandingPackets;
			maxOutstandingPackets = p.getInt();
		} else if (p.isNamed("FileMaskDelimiter")) {
			if (p.isGet())
				return fileMaskDelimiter;
			fileMaskDelimiter = p.getRawString();
		} else if (p.isNamed("ExcludeFileMask")) {
			if (p.isGet())
				return excludeFileMask;
			excludeFileMask = p.getRawString();
		} else if (p.isNamed("CheckFileHash") && p.isGet()) {
			// Runs the hash check; a mismatch is raised as error 1109 by executeAction unless
			// errors are suppressed, so reaching the return means the check did not throw.
			this.executeAction(15);
			return "True";
		} else if (p.isNamed("FreeSpace") && p.isGet()) {
			return "" + freeSpace;
		} else if (p.isNamed("TotalSpace") && p.isGet()) {
			return "" + totalSpace;
		} else if (p.isNamed("GetSpaceInfo") && p.isGet()) {
			// Channel mode queries synchronously and copies the results; otherwise action 16 fills
			// freeSpace and totalSpace, which FreeSpace and TotalSpace then report.
			if (this.useSftpChannel) {
				channel.queryDiskSpace(false);
				freeSpace = channel.getFreeSpace();
				totalSpace = channel.getTotalSpace();
			} else {
				this.executeAction(16);
			}
		} else if (p.isNamed("GetSymLinkAttrs")) {
			if (p.isGet())
				return "" + getSymLinkAttrs;
			// The cache is cleared only on a real change, because cached attributes came from the
			// other kind of stat.
			if (getSymLinkAttrs != p.getBoolean()) {
				getSymLinkAttrs = p.getBoolean();
				fileAttributes = null;
			}
		} else if (p.isNamed("NormalizeRemotePath")) {
			if (p.isGet())
				return "" + normalizeRemotePath;
			normalizeRemotePath = p.getBoolean();
		} else if (p.isNamed("AttrAccessTime") && p.isGet()) {
			// Only meaningful inside a directory-entry callback; outside a listing currentAttrs is
			// null and these return "" or "-1".
			return (currentAttrs == null) ? "" : formatTime(currentAttrs.accessTime);
		} else if (p.isNamed("AttrCreationTime") && p.isGet()) {
			return (currentAttrs == null) ? "" : formatTime(currentAttrs.createdTime);
		} else if (p.isNamed("AttrFileType") && p.isGet()) {
			return (currentAttrs == null) ? "-1" : currentAttrs.fileType + "";
		} else if (p.isNamed("AttrGroupId") && p.isGet()) {
			return (currentAttrs == null) ? "" : currentAttrs.gidText;
		} else if (p.isNamed("AttrLinkCount") && p.isGet()) {
			return (currentAttrs == null) ? "-1" : currentAttrs.linkCount + "";
		} else if (p.isNamed("AttrOwnerId") && p.isGet()) {
			return (currentAttrs == null) ? "" : currentAttrs.uidText;
		} else if (p.isNamed("AttrPermission") && p.isGet()) {
			return (currentAttrs == null) ? "-1" : currentAttrs.permissions + "";
		} else if (p.isNamed("SftpServerExec") || p.isNamed("ExecFallbackCommand")) {
			if (p.isGet())
				return sftpServerCommand;
			sftpServerCommand = p.getString();
		} else if (p.isNamed("UseFxpStat")) {
			if (p.isGet())
				return "" + useFxpStat;
			useFxpStat = p.getBoolean();
		} else if (p.isNamed("UseServerFileTime")) {
			if (p.isGet())
				return "" + useServerFileTime;
			useServerFileTime = p.getBoolean();
		} else if (p.isNamed("OpenFile") && p.isGet()) {
			// Opens the channel's current file for writing and returns its handle as hex; the
			// channel must already exist.
			return ByteUtils.toHex(openRemoteHandle(channel.getCurrentDirectory(), channel.getStatPath(), true));
		} else if (p.isNamed("CloseFile") && !p.isGet()) {
			closeFile(ByteUtils.fromHex(p.getRawString()));
		} else if (p.isNamed("SendFileData") && !p.isGet()) {
			byte[] data = ByteUtils.fromHex(p.getRawString());
			// Writes the hex-decoded bytes at startByte through the channel's current directory
			// and file.
			channel.writeRemoteChunk(channel.getCurrentDirectory(), channel.getStatPath(), startByte, data.length, data);
		} else if (p.isNamed("UseSFTPChannel") || p.isNamed("EnableDirectUpload")) {
			if (p.isGet())
				return "" + this.useSftpChannel;
			this.useSftpChannel = p.getBoolean();
		} else if (p.isNamed("IgnoreMkdirPathErrors")) {
			if (p.isGet())
				return "" + ignoreMkdirErrors;
			this.ignoreMkdirErrors = p.getBoolean();
		} else if (p.isNamed("CopyRemoteFile") && !p.isGet()) {
			copyDestFile = p.getRawString();
			this.executeAction(27);
		} else if (p.isNamed("CopyRemoteData") && !p.isGet()) {
			// Offsets are reset first so a key left out of the value means 0. Example:
			// "destfile=b.bin;length=4096;writeoffset=0" sets all three; an item without "=", or
			// with "=" first, is skipped; an unparsable number becomes 0.
			this.copyLength = 0L;
			this.copyWriteOffset = 0L;
			String[] vals = ByteUtils.split(p.getRawString(), ";", true);
			for (int i = 0; i < vals.length; i++) {
				int idx = vals[i].indexOf("=");
				if (idx > 0) {
					String name = vals[i].substring(0, idx);
					String value = vals[i].substring(idx + 1);
					if (ByteUtils.equalsIgnoreCase(name, "destfile")) {
						this.copyDestFile = value;
					} else if (ByteUtils.equalsIgnoreCase(name, "length")) {
						try {
							this.copyLength = Long.parseLong(value);
						} catch (Exception e) {
							this.copyLength = 0L;
						}
					} else if (ByteUtils.equalsIgnoreCase(name, "writeoffset")) {
						try {
							this.copyWriteOffset = Long.parseLong(value);
						} catch (Exception e) {
							this.copyWriteOffset = 0L;
						}
					}
				}
			}
			this.executeAction(28);
		} else if (p.isNamed("UseUDP")) {
			if (p.isGet())
				return "" + this.isUdpEnabled();
			this.setUdpEnabled(p.getBoolean());
		} else {
			return super.configure(p);
		}

		return "";
	}

	public static String describePacket(WireBuffer packet, boolean direction,
			boolean veryVerbose, boolean debugFiles) {
		StringBuffer output = new StringBuffer();
		output.append("[SFTP] ");
		output.append(direction ? "Outgoing" : "Incoming");
		output.append(" packet type ");
		// Outgoing packets still carry their 4-byte length prefix.
		int startByte = (direction ? 4 : 0);
		String command = "------";
		int start = (packet.getByte(startByte) & 0xFF);
		output.append("(" + start + ")");
		output.append(start >= 100 ? ": " : (start >= 10) ? " : " : "  : ");
		switch (start) {
		case 1:
			command = "SSH_FXP_INIT";
			break;
		case 2:
			command = "SSH_FXP_VERSION";
			break;
		case 3:
			command = "SSH_FXP_OPEN";
			break;
		case 4:
			command = "SSH_FXP_CLOSE";
			break;
		case 5:
			command = "SSH_FXP_READ";
			break;
		case 6:
			command = "SSH_FXP_WRITE";
			break;
		case 7:
			command = "SSH_FXP_LSTAT";
			break;
		case 8:
			command = "SSH_FXP_FSTAT";
			break;
		case 9:
			command = "SSH_FXP_SETSTAT";
			break;
		case 10:
			command = "SSH_FXP_FSETSTAT";
			break;
		case 11:
			command = "SSH_FXP_OPENDIR";
			break;
		case 12:
			command = "SSH_FXP_READDIR";
			break;
		case 13:
			command = "SSH_FXP_REMOVE";
			break;
		case 14:
			command = "SSH_FXP_MKDIR";
			break;
		case 15:
			command = "SSH_FXP_RMDIR";
			break;
		case 16:
			command = "SSH_FXP_REALPATH";
			break;
		case 17:
			command = "SSH_FXP_STAT";
			break;
		case 18:
			command = "SSH_FXP_RENAME";
			break;
		case 19:
			command = "SSH_FXP_READLINK";
			break;
		case 20:
			command = "SSH_FXP_SYMLINK";
			break;
		case 101:
			command = "SSH_FXP_STATUS";
			break;
		case 102:
			command = "SSH_FXP_HANDLE";
			break;
		case 103:
			command = "SSH_FXP_DATA";
			break;
		case 104:
			command = "SSH_FXP_NAME";
			break;
		case 105:
			command = "SSH_FXP_ATTRS";
			break;
		case 200:
			command = "SSH_FXP_EXTENDED";
			break;
		case 201:
			command = "SSH_FXP_EXTENDED_REPLY";
			break;
		}
		output.append(command);
		start = startByte;
		WireBuffer reader = new WireBuffer(packet.toByteArray());
		reader.readBytes(startByte);
		// INIT and VERSION carry no request id; every other type has one right after the type
		// byte.
		if (packet.getByte(start) != 1
				&& packet.getByte(start) != 2)
			output.append(", RequestId: " + packet.getInt(start + 1));
		// Size leaves out the length prefix of outgoing packets.
		output.append(", Size: " + (packet.getLength() - startByte));
		long offset = 0L;
		long totalLength = 0L;
		byte[] handle;
		// Adds the path, handle, offset and length fields for the types where they help to tell
		// requests apart.
		switch (packet.getByte(start)) {
		case 3:
			reader.resetPosition();
			reader.readInt();
			output.append(" (Path=" + reader.readString("UTF8") + ")");
			break;
		case 4:
			reader.resetPosition();
			reader.readInt();
			handle = reader.readByteString();
			output.append(" (Handle=" + ByteUtils.toHex(handle) + ")");
			break;
		case 5:
			reader.resetPosition();
			reader.readInt();
			handle = reader.readByteString();
			offset = reader.readLong();
			totalLength = reader.readInt() & 0xFFFFFFFFL;
			output.append(" (Offset=" + offset + " Len=" + totalLength + " Handle="
					+ ByteUtils.toHex(handle) + ")");
			break;
		case 6:
			reader.resetPosition();
			reader.readInt();
			handle = reader.readByteString();
			offset = reader.readLong();
			totalLength = reader.readInt() & 0xFFFFFFFFL;
			output.append(" (Offset=" + offset + " Len=" + totalLength + " Handle="
					+ ByteUtils.toHex(handle) + ")");
			// Write and data packets carry file content, so their hex dump appears only when file
			// data logging is on.
			if (!debugFiles)
				veryVerbose = false;
			break;
		case 7:
			reader.resetPosition();
			reader.readInt();
			output.append(" (Path=" + reader.readString("UTF8") + ")");
			break;
		case 17:
			reader.resetPosition();
			reader.readInt();
			output.append(" (Path=" + reader.readString("UTF8") + ")");
			break;
		case 102:
			reader.resetPosition();
			reader.readInt();
			handle = reader.readByteString();
			output.append(" (Handle=" + ByteUtils.toHex(handle) + ")");
			break;
		case 103:
			reader.resetPosition();
			reader.readInt();
			output.append(" (Len=" + reader.readInt() + ")");
			if (!debugFiles)
				veryVerbose = false;
			break;
		}
		if (veryVerbose) {
			HexDumper dumpDetails = new HexDumper();
			dumpDetails.setLineBreak("\r\n");
			dumpDetails.append(packet.copyBytes(startByte, packet.getLength() - startByte));
			output.append(dumpDetails.getText());
		}
		return output.toString();
	}

	public void logPacket(WireBuffer packet, boolean direction) {
		// Level 2 logs one line per packet; level 3 and above adds the hex dump.
		if (getLogLevel() > 1) {
			logAt(getLogLevel(),
					describePacket(packet, direction, getLogLevel() > 2, this.isLogSftpFileData()),
					"Info");
		}
	}

	private void setRemotePath(String value) {
		remotePath = value;
	}

	private boolean isTransferring() {
		// Only download, upload and listing count; interrupt uses this to choose between dropping
		// the socket and letting the running loop wind down.
		synchronized (syncLock) {
			return currentAction == 3 || currentAction == 4
					|| currentAction == 8;
		}
	}

	@Override
	void interrupt() {
		// Without a running transfer it interrupts the socket and disconnects. During a transfer
		// it sets abortRequested and, when called from another thread, waits until the worker
		// changes currentAction, so the caller returns after the loop has reacted. Repeat calls
		// return at once while a request is still pending.
		if (!isConnected()) {
			return;
		}

		boolean justTheSocket = !this.isTransferring();

		synchronized (syncLock) {
			if (abortRequested)
				return;
			abortRequested = true;
			MapSupport.signalAll(syncLock);
		}

		if (justTheSocket) {
			super.interrupt();
			this.disconnect(false, false);
		} else if (Thread.currentThread() != getWorkerThread()) {
			// Wait until the running transfer notices the abort request.
			int action = this.currentAction;
			while (this.currentAction == action) {
				this.waitForSignal();
			}
		}
	}

	private void openSessionChannel() {
		// Callers wait while another thread builds the channel, then return if one exists. A new
		// channel takes the first free id from nextChannelId upward, wrapping modulo the maximum
		// count: with nextChannelId 5, ids 5 and 6 in use and a maximum of 8, it takes 7. A full
		// cycle with no free id fails with 1020.
		synchronized (syncLock) {
			while (this.channelOpening) {
				this.waitForSignal();
			}
			if (channel != null) {
				return;
			}
			this.channelOpening = true;
			try {
				if (channel != null) {
					return;
				}

				int channelId = nextChannelId;
				while (MapSupport.get(channels, "" + channelId) != null) {
					channelId = (channelId + 1) % this.getMaxChannelCount();
					if (channelId == nextChannelId)
						throw new ProtocolException(1020, "No channels available.");
				}

				nextChannelId = channelId;
				((SshTransport) this).logInfo("Attempting to open \"session\" channel ["
						+ channelId + "].");

				// The channel is registered before its settings are copied from this client and
				// its subsystem opened, so data arriving for its id can be routed to it.
				channel = new SftpChannel(this, "session", "" + channelId);
				channel.initLocal(channelId, getMaxWindowSize(), getMaxPacketSize());
				MapSupport.put(channels, "" + channelId, channel);
				channel.setForceWrite(overwriteEnabled);
				channel.setModeFlags(transferMode);
				channel.setFollowSymlinks(allowBackslashInName);
				channel.setBufferSize(maxFileData);
				channel.setCommandBytes(localEol);
				channel.setMaxProtocolVersion(requestedVersion);
				channel.setChannelTimeout(channelTimeout);
				channel.setFallbackCommand(sftpServerCommand);
				channel.setTimeZone(fileTimeFormat);
				channel.openSftpSubsystem(this);
			} finally {
				// Cleared in finally so a failed open does not leave later callers waiting
				// forever.
				this.channelOpening = false;
			}
		}
	}

	private void executeAction(int action) {
		// Central dispatcher. previousAction is restored at the end, so a nested action such as
		// the automatic reconnect gives control back to the outer one.
		int previousAction = currentAction;
		synchronized (syncLock) {
			if (action == 0) {
				interrupt();
				return;
			}
			// Only one action at a time: any action other than abort fails with 143 while another
			// runs.
			if (currentAction != 0)
				throw new ProtocolException(143, "Busy performing current action.");
			switch (action) {
			// Connect, action 2, change directory and logoff skip the connection check. Other
			// actions need a connection and, with reconnectOnDisconnect, run a nested connect
			// first.
			case 1:
			case 2:
			case 11:
			case 26:
				break;
			default:
				if (!isConnected()) {
					if (this.reconnectOnDisconnect) {
						startAction(1);
						break;
					}
					throw new ProtocolException(32000, "Connection disconnected.");
				}
				break;
			}
			this.currentAction = action;
			// A new action starts with no abort pending, whatever an earlier interrupt left
			// behind.
			this.abortRequested = false;
		}
		beginActivity();
		pendingError = null;
		try {
			switch (action) {
			case 1: { // connect
				super.connect();
				beginActivity();
				channel = null;

				// Asks for the "sftp" subsystem on a new session channel. If the server refuses
				// and a fallback command is set, that command is run with "exec" on the same
				// channel instead.
				sessionChannel = this.openChannelByName("session");
				try {
					this.startChannelService(sessionChannel, "subsystem", "sftp");
				} catch (ProtocolException pex) {
					if (ByteUtils.isEmpty(sftpServerCommand)) {
						((SshTransport) this)
								.logInfo("Request for sftp subsystem failed, fallback command is empty.");
						throw pex;
					}
					((SshTransport) this)
							.logInfo("Request for sftp subsystem failed, attempting fallback.");
					this.startChannelService(sessionChannel, "exec", sftpServerCommand);
				}

				// FXP_INIT carries only the version, and sendPacket stamps no id on type 1. The
				// reply is therefore awaited with id 0, and receiveResponse skips the id check for
				// VERSION packets.
				WireBuffer type = FileUtils.createPacket((byte) 1);
				type.writeInt(requestedVersion);
				WireBuffer callback = sendRequest(type, (byte) 2, 0, "FXP initialization");
				int serverVersion = callback.readInt();
				// For example, requested 3 and server 6 gives 3; requested 6 and server 3 gives 3.
				// Only versions above 3 read the extension pairs.
				negotiatedVersion = Math.min(requestedVersion, serverVersion);
				if (negotiatedVersion > 3) {
					// Extension pairs follow the version; only "newline" is used.
					while (callback.getPosition() < callback.getLength()) {
						String name = callback.readString();
						String value = callback.readString();
						if (name.equals("newline")) {
							serverEol = ByteUtils.fromDisplayString(value);
							break;
						}
					}
				}
				((SshTransport) this)
						.logInfo("Negotiated SFTP protocol draft version: "
								+ negotiatedVersion);
				if (canonicalizePath) {
					try {
						// Resolves the start directory. A remotePath of "." ends with "." and so
						// gets no slash, and REALPATH returns the server's absolute path with a
						// separator added. A failure is re-raised with the path in its message and
						// the same code.
						remotePath = this.canonicalizePath(this.addTrailingSlash(remotePath));
					} catch (ProtocolException ex) {
						String newMessage = "Could not resolve initial remote path \""
								+ remotePath + "\": " + ex.getMessage();
						throw new ProtocolException(ex.getCode(), newMessage);
					}
				}
				return;
			}
			case 3:
				// Async mode pipelines many read requests per file; the sync loop waits for each
				// reply before sending the next.
				if (asyncTransfer) {
					this.processAsyncDownloads();
					return;
				}
				this.processSyncDownloads();
				return;
			// Upload and upload-resume share both loops; the loops use currentAction to decide
			// whether to stat first and where writing starts.
			case 4:
			case 5:
				if (asyncTransfer) {
					this.processAsyncUploads();
					return;
				}
				this.processSyncUploads();
				return;
			case 6: { // delete file
				String newPath;
				// A path starting with the separator is taken as absolute; anything else is joined
				// to remotePath. FXP_REMOVE must be answered with an OK status.
				if (this.requestPath.startsWith(FileUtils.toPosixSeparator(
						allowBackslashInName, pathSeparator))) {
					newPath = this.requestPath;
				} else {
					newPath = FileUtils.combinePath(allowBackslashInName,
							remotePath, this.requestPath);
				}
				WireBuffer type = FileUtils.createPacket((byte) 13);
				type.writeString(newPath, getEncoding());
				sendRequest(type, (byte) 101, 0, "File delete");
				return;
			}
			case 7: { // rename
				// The target is resolved like a delete path. The source is always built by joining
				// remotePath and remoteFile.
				String newPath = this.requestPath;
				if (!this.requestPath.startsWith(FileUtils.toPosixSeparator(
						allowBackslashInName, pathSeparator))) {
					newPath = FileUtils.combinePath(allowBackslashInName,
							remotePath, newPath);
				}
				if (negotiatedVersion == 1) {
					String message = "Server does not support renaming (version "
							+ negotiatedVersion + ").";
					throw new ProtocolException(1104, message);
				}
				String originalPath = FileUtils.combinePath(allowBackslashInName,
						remotePath, remoteFile);
				WireBuffer type = FileUtils.createPacket((byte) 18);
				type.writeString(originalPath, getEncoding());
				type.writeString(newPath, getEncoding());
				sendRequest(type, (byte) 101, 0, "File rename");
				return;
			}
			case 8: // list
				this.readDirectoryListing();
				return;
			case 9: { // make dir
				// Components are created from "/" for absolute paths or from remotePath otherwise.
				// With remotePath "/home/u/" and request "a/b", the directories tried are
				// /home/u/a and then /home/u/a/b.
				String stringValue;
				if (this.requestPath.startsWith(PathConstants.SEPARATOR)) {
					stringValue = "/";
				} else {
					stringValue = remotePath;
				}
				String[] configTable = ByteUtils.splitPath(this.requestPath, PathConstants.SEPARATOR);
				// In this mode parents are created blindly and their failures ignored; only the
				// final directory's MKDIR must succeed.
				if (ignoreMkdirErrors) {
					for (int cc = 0; cc < configTable.length - 1; cc++) {
						stringValue = FileUtils.combinePath(
								allowBackslashInName, stringValue, configTable[cc]);
						WireBuffer type = FileUtils.createPacket((byte) 14);
						type.writeString(stringValue, getEncoding());
						// An empty attribute flags word; from version 4 an extra byte follows it.
						type.writeInt(0);
						if (negotiatedVersion >= 4) {
							type.writeUInt8(2);
						}
						try {
							sendRequest(type, (byte) 101, 0, "Make directory");
						} catch (ProtocolException pex) {
							// Parent directories may already exist.
						}
					}
					String lastPath = FileUtils.combinePath(allowBackslashInName,
							stringValue, configTable[configTable.length - 1]);

					WireBuffer type = FileUtils.createPacket((byte) 14);
					type.writeString(lastPath, getEncoding());
					type.writeInt(0);
					if (negotiatedVersion >= 4) {
						type.writeUInt8(2);
					}
					sendRequest(type, (byte) 101, 0, "Make directory");
					return;
				}
				// Default mode stats each component and sends MKDIR only for the missing ones, so
				// a failure on a missing component ends the action.
				for (int cc = 0; cc < configTable.length; cc++) {
					stringValue = FileUtils.combinePath(allowBackslashInName,
							stringValue, configTable[cc]);
					if (!this.fileExists(stringValue)) {
						WireBuffer type = FileUtils.createPacket((byte) 14);
						type.writeString(stringValue, getEncoding());
						type.writeInt(0);
						if (negotiatedVersion >= 4) {
							type.writeUInt8(2);
						}
						sendRequest(type, (byte) 101, 0, "Make directory");
					}
				}
				return;
			}
			case 10: { // delete dir
				String newPath;
				// Absolute paths are recognised by PathConstants.SEPARATOR here, not the converted
				// separator used by delete and rename.
				if (this.requestPath.startsWith(PathConstants.SEPARATOR)) {
					newPath = this.requestPath;
				} else {
					newPath = FileUtils.combinePath(allowBackslashInName,
							remotePath, this.requestPath);
				}
				WireBuffer type = FileUtils.createPacket((byte) 15);
				type.writeString(newPath, getEncoding());
				sendRequest(type, (byte) 101, 0, "Remove directory");
				return;
			}
			case 11: { // change directory, no SFTP command of its own
				// Sends no packet of its own; it only updates remotePath. With remotePath
				// "/home/u/" and request "docs", the path becomes /home/u/docs, gets a trailing
				// slash, and is resolved by REALPATH when connected. An empty request means "."
				// and keeps the current directory. The old listing is cleared because it belonged
				// to the previous directory.
				String stringValue = this.requestPath;
				if (stringValue == null || stringValue.length() == 0)
					stringValue = ".";
				if (remotePath != null && remotePath.length() > 0 && !stringValue.equals("."))
					stringValue = FileUtils.combinePath(allowBackslashInName,
							remotePath, stringValue);
				if (this.isConnected() && canonicalizePath) {
					stringValue = this.canonicalizePath(this.addTrailingSlash(stringValue));
				}
				remotePath = stringValue;
				this.directoryEntries.clear();
				return;
			}
			case 12: {
				// fileAttributes must be set first, usually through setFileAttributes.
				if (fileAttributes == null) {
					throw new ProtocolException(1100,
							"FileAttributes must be set to a valid value before attempting to update remote file properties.");
				}
				SftpTransfer handle = null;
				try {
					if (channel != null) {
						channel.invalidateCachedPath(remotePath, remoteFile);
					}
					// From version 4 the attributes are set on an open handle (FSETSTAT); below
					// that they are set by path (SETSTAT).
					if (negotiatedVersion >= 4)
						handle = this.openRemoteFile(remoteFile, startByte);
					WireBuffer type;
					if (handle != null) {
						type = FileUtils.createPacket((byte) 10);
						type.writeByteString(handle.getHandle());
					} else {
						String path = FileUtils.combinePath(
								allowBackslashInName, remotePath, remoteFile);
						type = FileUtils.createPacket((byte) 9);
						type.writeString(path, getEncoding());
					}
					// fileAttributes is applied to the packet through readFrom before sending.
					fileAttributes.readFrom(type, negotiatedVersion);
					sendRequest(type, (byte) 101, 0, "Set file properties");
				} finally {
					// The handle is closed even when setting fails, but only while still
					// connected.
					if (negotiatedVersion >= 4 && this.isConnected() && handle != null) {
						closeFile(handle.getHandle());
					}
				}
				// break rather than return, so the attributes are read back after the switch.
				break;
			}
			// Fetching attributes does nothing in the switch; the stat after it is the whole
			// action.
			case 13:
				break;
			case 14: { // touch
				String newPath;
				if (this.requestPath.startsWith(FileUtils.toPosixSeparator(
						allowBackslashInName, pathSeparator))) {
					newPath = this.requestPath;
				} else {
					newPath = FileUtils.combinePath(allowBackslashInName,
							remotePath, this.requestPath);
				}
				// Opened with currentAction 14 as the open mode, then closed again at once.
				SftpTransfer handle = null;
				try {
					handle = this.openRemoteFile(newPath, 0L);
				} finally {
					if (handle != null) {
						closeFile(handle.getHandle());
					}
				}
				return;
			}
			case 15:
				verifyRemoteHash();
				return;
			case 16:
				queryFreeSpace();
				return;
			case 26:
				super.logoff();
				return;
			case 27:
				copyRemoteFile();
				return;
			case 28:
				copyRemoteData();
				return;
			default:
				return;
			}
			// Actions 12 and 13 end by reading the file attributes.
			fileAttributes = statRemote(remoteFile, getSymLinkAttrs);
		} catch (ProtocolException pex) {
			// Errors are reported as warnings first, then kept for the finally block.
			onWarning(pex.getCode(), pex.getMessage());
			pendingError = pex;
			return;
		} finally {
			endActivity();

			synchronized (syncLock) {
				// Clears the request path except after connect, restores the previous action, and
				// rethrows any kept error. A rethrow skips waitForEvents and cancelOperations.
				if (currentAction != 1)
					requestPath = "";
				currentAction = previousAction;
				if (pendingError != null && !suppressErrors)
					throw pendingError;
				waitForEvents();
			}
			if (channel != null) {
				channel.cancelOperations();
			}
		}
	}

	private SftpAttributes statRemote(String curRemoteFile,
			boolean getSymLinkAttrs) {
		if (!curRemoteFile.startsWith(FileUtils.toPosixSeparator(
				allowBackslashInName, pathSeparator))) {
			curRemoteFile = FileUtils.combinePath(allowBackslashInName,
					remotePath, curRemoteFile);
		}
		if (this.useFxpStat) {
			WireBuffer type = FileUtils
					.createPacket(getSymLinkAttrs ? (byte) 7 : (byte) 17);
			type.writeString(curRemoteFile, getEncoding());
			if (negotiatedVersion >= 4) {
				type.writeInt(0xFFFF);
			}

			WireBuffer callback = sendRequest(type, (byte) 105, 0,
					"Get file properties");
			return new SftpAttributes(callback, negotiatedVersion);
		}

		// Without FXP_STAT the attributes are taken from the directory listing.
		String statDir = this.remotePath;
		String statName = curRemoteFile;
		// Splits at the last separator: "/data/in/a.txt" gives directory "/data/in/" and name
		// "a.txt". A name without a separator is looked up in remotePath.
		int sepIdx = curRemoteFile.lastIndexOf(FileUtils.toPosixSeparator(
				allowBackslashInName, pathSeparator));
		if (sepIdx >= 0) {
			statDir = curRemoteFile.substring(0, sepIdx + 1);
			statName = curRemoteFile.substring(sepIdx + 1);
		}
		this.openRemoteDirectory(statDir);
		boolean done = false;

		try {
			do {
				this.checkAbort();

				WireBuffer type = FileUtils.createPacket((byte) 12);
				type.writeByteString(this.dirHandle);
				// Status 1 is accepted here and marks the end of the listing.
				WireBuffer callback = this.sendRequest(type, (byte) 104, 1,
						"Read remote directory");
				if (this.getPacketType(callback) == 104) {
					int numEntries = callback.readInt();
					for (int i = 0; i < numEntries; i++) {
						String name = callback.readString(getEncoding());
						// Versions up to 3 send a long name after each name; it is read only to
						// move past it.
						if (negotiatedVersion <= 3) {
							callback.readString(getEncoding());
						}
						SftpAttributes attrs = new SftpAttributes(callback,
								negotiatedVersion);

						if (name.equals(statName)) {
							return attrs;
						}
					}
				} else if (this.getPacketType(callback) == 101) {
					// SSH_FX_EOF
					done = true;
				}
			} while (!done);
		} finally {
			// The directory handle is closed even when the name is found or an error occurs.
			this.closeRemoteDirectory();
		}
		return null;
	}

	private void verifyRemoteHash() {
		// Opens remoteFile at startByte and sends an extended request (type byte -56 is 200,
		// SSH_FXP_EXTENDED) named check-file-handle, listing the hash algorithms it accepts. The
		// reply (-55, that is 201) gives the algorithm the server chose, then the hash bytes. The
		// whole localFile is hashed with the same algorithm and compared byte by byte. A length or
		// byte mismatch, or a local hashing failure, raises 1109.
		SftpTransfer openHandle = null;
		try {
			openHandle = this.openRemoteFile(remoteFile, this.startByte);

			WireBuffer type = FileUtils.createPacket((byte) -56);
			type.writeText("check-file-handle");
			type.writeByteString(openHandle.getHandle());
			type.writeText(disableMd5 ? "sha256,sha224,sha384,sha512,sha1"
					: "sha256,sha224,sha384,sha512,sha1,md5");
			// Offset 0, length 0 and block size 0 go to the server as they stand.
			type.writeLong(0L);
			type.writeLong(0L);
			type.writeInt(0);

			WireBuffer callback = this.sendRequest(type, (byte) -55,
					0, "Check file hash");
			String algorithm = callback.readString();
			byte[] hash = callback.readBytes(callback.remaining());

			ByteQueue localHashValue = new ByteQueue();
			try {
				long localLength = new File(this.localFile).length();
				localHashValue.append(
						FileUtils.computeHash(this.localFile, 0L, localLength,
								algorithm));
			} catch (Exception ex) {
				// No local hash; the comparison below fails.
			}

			if (localHashValue.length() == hash.length) {
				boolean matched = true;
				for (int i = 0; i < hash.length; i++) {
					if (localHashValue.get(i) != hash[i]) {
						matched = false;
						break;
					}
				}
				if (matched)
					return;
			}
			throw new ProtocolException(1109,
					"Hashes do not match. The remote file is different from the localfile.");
		} finally {
			// The remote handle is closed whether or not the hashes match.
			if (openHandle != null)
				closeFile(openHandle.getHandle());
		}
	}

	private void queryFreeSpace() {
		WireBuffer type = FileUtils.createPacket((byte) -56);
		type.writeText("statvfs@openssh.com");
		type.writeText(this.remotePath);
		WireBuffer callback = new WireBuffer();
		try {
			callback = this.sendRequest(type, (byte) -55, 0, "Statvfs");
			long bsize, frsize, blocks, bfree, bavail, files, ffree, favail, fsid, flag, namemax;
			bsize = callback.readLong();
			frsize = callback.readLong();
			blocks = callback.readLong();
			bfree = callback.readLong();
			bavail = callback.readLong();
			files = callback.readLong();
			ffree = callback.readLong();
			favail = callback.readLong();
			fsid = callback.readLong();
			flag = callback.readLong();
			namemax = callback.readLong();
			this.freeSpace = bfree * bsize;
			this.totalSpace = blocks * bsize;
			return;
		} catch (Exception ex) {
			this.totalSpace = 0L;
			this.freeSpace = 0L;
			onWarning(ProtocolException.codeOf(ex), ProtocolException.describe(ex));
			// Fall back to the older space-available extension.
			type = FileUtils.createPacket((byte) -56);
			type.writeText("space-available");
			type.writeText(this.remotePath);
			callback = new WireBuffer();
			try {
				callback = this.sendRequest(type, (byte) -55, 0,
						"Query avaliable space");
			} catch (Exception ex2) {
				this.totalSpace = 0L;
				this.freeSpace = 0L;
				onWarning(ProtocolException.codeOf(ex2), ProtocolException.describe(ex2));
				return;
			}
			try {
				long totalBytes = callback.readLong();
				long freeBytes = callback.readLong();
				long userTotalBytes = callback.readLong();
				long userFreeBytes = callback.readLong();
				callback.readInt();
				this.freeSpace = (freeBytes > 0L) ? freeBytes : userFreeBytes;
				this.totalSpace = (totalBytes > 0L) ? totalBytes : userTotalBytes;
			} catch (Exception ex2) {
				this.totalSpace = 0L;
				this.freeSpace = 0L;
			}
			return;
		}
	}

	public void copyRemoteFile() {
		// Sends the copy-file extension with both paths resolved against remotePath when relative;
		// overwriteEnabled goes in as the overwrite flag. The server must answer with an OK
		// status.
		String filePath = this.remoteFile;
		if (!filePath.startsWith(FileUtils.toPosixSeparator(
				allowBackslashInName, pathSeparator)))
			filePath = FileUtils.combinePath(allowBackslashInName, remotePath,
					this.remoteFile);
		String newPath = this.copyDestFile;
		if (!newPath.startsWith(FileUtils.toPosixSeparator(allowBackslashInName,
				pathSeparator)))
			newPath = FileUtils.combinePath(allowBackslashInName, remotePath,
					this.copyDestFile);

		WireBuffer type = FileUtils.createPacket((byte) -56);
		type.writeText("copy-file");
		type.writeText(filePath);
		type.writeText(newPath);
		type.writeBoolean(overwriteEnabled);
		this.sendRequest(type, (byte) 101, 0, "Copy remote file");
	}

	public void copyRemoteData() {
		// Copies bytes between two handles with the copy-data extension: the source is read from
		// startByte for copyLength bytes and written to the destination at copyWriteOffset.
		SftpTransfer source = null, destination = null;
		try {
			String filePath = this.remoteFile;
			if (!filePath.startsWith(FileUtils.toPosixSeparator(
					allowBackslashInName, pathSeparator)))
				filePath = FileUtils.combinePath(allowBackslashInName,
						remotePath, this.remoteFile);

			// openRemoteFile picks its open mode from the current action.
			try {
				// currentAction is switched to download and then upload for each open, so
				// openRemoteFile stats the source and opens each file in the matching mode; it is
				// set back to 28 after each open, so executeAction still sees this action.
				this.currentAction = 3;
				source = this.openRemoteFile(filePath, 0L);
			} finally {
				this.currentAction = 28;
			}

			String newPath = this.copyDestFile;
			if (!newPath.startsWith(FileUtils.toPosixSeparator(
					allowBackslashInName, pathSeparator)))
				newPath = FileUtils.combinePath(allowBackslashInName,
						remotePath, this.copyDestFile);

			try {
				this.currentAction = 4;
				destination = this.openRemoteFile(newPath, this.copyWriteOffset);
			} finally {
				this.currentAction = 28;
			}

			WireBuffer type = FileUtils.createPacket((byte) -56);
			type.writeText("copy-data");
			type.writeByteString(source.getHandle());
			type.writeLong(startByte);
			type.writeLong(copyLength);
			type.writeByteString(destination.getHandle());
			type.writeLong(copyWriteOffset);

			this.sendRequest(type, (byte) 101, 0, "Copy remote data");
		} finally {
			// Both handles are closed, even when the copy fails.
			if (source != null)
				this.closeRemoteHandle(source.getHandle());
			if (destination != null)
				this.closeRemoteHandle(destination.getHandle());
		}
	}

	private WireBuffer sendRequest(WireBuffer type, byte rType,
			int expectedStatus, String description) {
		try {
			synchronized (syncLock) {
				waitingForPacket = true;
				lastStatusCode = 0;
			}
			sendPacket(type);
			return receiveResponse(rType, expectedStatus, this.requestId,
					description);
		} finally {
			// Always clears the waiting flag and wakes waiters, even when the reply is an error.
			synchronized (syncLock) {
				waitingForPacket = false;
				MapSupport.signalAll(syncLock);
			}
		}
	}

	private String sendRawPacket(String raw) {
		// The decoded bytes follow a 4-byte placeholder that sendPacket overwrites with the
		// length. Unless the first byte is 1, sendPacket also overwrites the next four bytes with
		// a request id, so raw input must leave room for one. The reply is returned base64-encoded
		// without a length prefix.
		byte[] data = this.fromBase64(raw);
		WireBuffer type = new WireBuffer();
		// Room for the length field, filled in by sendPacket.
		type.writeInt(0);
		type.writeRaw(data);
		WireBuffer response = this.sendRequest(type, (byte) 0, -1, "");
		return ((SshTransport) this).toBase64(response.toByteArray());
	}

	@Override
	protected boolean canSend() {
		// Sending also pauses while the client is suspended.
		return super.canSend() && !suspended;
	}

	private void sendPacket(WireBuffer type) {
		// One writer at a time; then it waits until the transport allows sending.
		synchronized (syncLock) {
			while (sendingPacket) {
				this.waitForSignal();
			}
			if (!sendingPacket) {
				while (!this.canSend()) {
					this.waitForSignal();
				}
			}
			sendingPacket = true;
		}
		try {
			// The length excludes its own 4 bytes: a 13-byte buffer gets length 9.
			type.putUInt32(0, (long) (type.getLength() - 4));
			// Every packet but FXP_INIT carries a request id.
			if (type.getByte(4) != 1)
				type.putUInt32(5, (long) ++requestId);

			sessionChannel.writeData(type.getBuffer(), 0, type.getLength());
		} finally {
			// Logged even when the write fails, and the sending flag is always released.
			logPacket(type, true);
			synchronized (syncLock) {
				sendingPacket = false;
				MapSupport.signalAll(syncLock);
			}
		}
	}

	protected WireBuffer receiveResponse(int expectedResponseType,
			int expectedStatusCode, int expectedResponseId, String description) {
		synchronized (syncLock) {
			waitingForPacket = true;
			try {
				while (packetQueue.size() == 0) {
					this.waitForSignal();
					if (!isConnected()) {
						throw new ProtocolException(1001,
								"Encountered error while waiting for packet: server disconnected.");
					}
				}
			} finally {
				waitingForPacket = false;
				MapSupport.signalAll(syncLock);
			}
		}
		WireBuffer response = (WireBuffer) packetQueue.elementAt(0);
		packetQueue.removeElementAt(0);
		int messageType = this.getPacketType(response);
		try {
			if (messageType != 2) {
				lastResponseId = response.readInt();
				if (lastResponseId != expectedResponseId) {
					String msg = description
							+ " failed: received invalid response from server (expected response id "
							+ expectedResponseId + "; received "
							+ lastResponseId + ").";
					throw new ProtocolException(1105, msg);
				}
			}
			if (expectedStatusCode != -1) {
				if (messageType == 101) {
					lastStatusCode = response.readInt();
					if (lastStatusCode != 0
							&& lastStatusCode != expectedStatusCode) {
						String message;
						if (negotiatedVersion > 2)
							message = response.readString(getEncoding());
						else
							message = FileUtils.errorMessage(lastStatusCode);

						String errorMessage = description + " failed ["
								+ lastStatusCode + "]";
						if (message != null && message.length() > 0)
							errorMessage = errorMessage + ": " + message;
						// Messages always end with a period, so "Open remote file failed [2]"
						// gains one.
						if (!errorMessage.endsWith("."))
							errorMessage = errorMessage + ".";

						throw new ProtocolException(1103, errorMessage);
					}
				} else if (messageType != expectedResponseType) {
					String message = description
							+ " failed: received invalid response from server (expected response type "
							+ expectedResponseType + "; received "
							+ messageType + ").";
					throw new ProtocolException(1105, message);
				}
			}

			// The reply is handed back only while the remote window has room, so the caller's next
			// request can be sent.
			while (sessionChannel.getRemoteWindow() <= 0L) {
				this.waitForSignal();
			}
		} finally {
			logPacket(response, false);
		}
		return response;
	}

	private void closeRemoteHandle(byte[] handle) {
		// Nothing is sent once disconnected, or for the empty handle that stands for "nothing
		// open".
		if (!isConnected()) {
			return;
		}
		if (!ByteQueue.equal(handle, emptyHandle)) {
			WireBuffer type = FileUtils.createPacket((byte) 4);
			type.writeByteString(handle);
			sendRequest(type, (byte) 101, 0,
					"Close file handle(" + ByteUtils.toHex(handle) + ")");
		}
	}

	private void finishTransfers(Vector transfers) {
		// Final cleanup for a transfer loop: closes every local side still open, and sends a
		// remote close for each handle unless the transfer reached stage 10, where its close has
		// already been answered.
		for (int i = 0; i < transfers.size(); i++) {
			SftpTransfer curTransfer = (SftpTransfer) transfers.get(i);
			if (!curTransfer.isClosed()) {
				curTransfer.close();
			}
			if (curTransfer.getHandle() != null
					&& curTransfer.getHandle().length > 0
					&& this.isConnected()
					&& curTransfer.state.getStage() != 10)
				closeFile(curTransfer.getHandle());
		}
	}

	public void openRemoteDirectory(String path) {
		if (this.useSftpChannel) {
			channel.openDirectory(path);
			return;
		}
		WireBuffer type = FileUtils.createPacket((byte) 11);
		type.writeString(path, getEncoding());
		// The handle is kept in dirHandle until closeRemoteDirectory sends FXP_CLOSE for it.
		dirHandle = sendRequest(type, (byte) 102, 0, "Open remote directory").readByteString();
	}

	public void closeRemoteDirectory() {
		if (this.useSftpChannel) {
			channel.closeDirectory();
			return;
		}
		this.closeRemoteHandle(dirHandle);
		// Reset so a second close, or a close with nothing open, sends no packet.
		dirHandle = emptyHandle;
	}

	private void readDirectoryListing() {
		// Reads the whole of remotePath with READDIR until an EOF status or an empty name packet,
		// filtering each entry before it is added. Both start and end are reported through the
		// listener with action 1.
		directoryEntries.clear();

		if (remotePath == null || remotePath.length() == 0)
			throw new ProtocolException(1106,
					"You must set RemotePath before attempting to list the directory.");

		this.openRemoteDirectory(remotePath);
		boolean done = false;

		try {
			this.notifyFileStarted(1, "", remotePath);

			do {
				this.checkAbort();

				WireBuffer type = FileUtils.createPacket((byte) 12);
				type.writeByteString(dirHandle);
				WireBuffer callback = this.sendRequest(type, (byte) 104, 1,
						"Read remote directory");
				if (this.getPacketType(callback) == 104) {
					int numEntries = callback.readInt();
					if (numEntries == 0) {
						this.logAt(1,
								"Empty directory listing packet. Aborting read remote directory.",
								"Info");
						done = true;
					}
					for (int i = 0; i < numEntries; i++) {
						String name = callback.readString(getEncoding());
						String longName = name;
						if (negotiatedVersion <= 3) {
							longName = callback.readString(getEncoding());
						}
						SftpAttributes attrs = new SftpAttributes(callback,
								negotiatedVersion);
						// Exposed to Attr* property reads while addDirectoryEntry fires the entry
						// event; cleared after each entry.
						currentAttrs = attrs;

						DirectoryEntry entry = new DirectoryEntry(
								longName, name,
								attrs.directory, attrs.symlink, attrs.size,
								formatTime(attrs.modifiedTime));
						entry.setPermissions(attrs.getPermissionsOctalSource());
						// Numeric owner and group ids are taken when they parse; other values
						// leave the entry's ids unset.
						if (attrs.getUidText().length() > 0) {
							try {
								entry.setOwnerId(Integer.parseInt(attrs.getUidText()));
							} catch (Exception ex) {
							}
						}
						if (attrs.getGroupText().length() > 0) {
							try {
								entry.setGroupId(Integer.parseInt(attrs.getGroupText()));
							} catch (Exception ex) {
							}
						}
						// With no include mask and no exclude mask every entry is accepted.
						boolean accept = ByteUtils.isEmpty(this.remoteFile)
								&& ByteUtils.isEmpty(this.excludeFileMask);
						if (!accept) {
							// check filters
							if (!ByteUtils.isEmpty(this.fileMaskDelimiter)) {
								// delimited lists of masks
								if (!ByteUtils.isEmpty(this.remoteFile)) {
									String[] masks = ByteUtils.split(
											this.remoteFile,
											this.fileMaskDelimiter, true);
									for (int i1 = 0; i1 < masks.length
											&& !accept; i1++) {
										accept = WildcardMatcher.matches(name,
												masks[i1], this.ignoreCase);
									}
								} else {
									accept = true;
								}
								if (!ByteUtils.isEmpty(this.excludeFileMask)) {
									boolean found = false;
									String[] excludedMasks = ByteUtils.split(
											this.excludeFileMask,
											this.fileMaskDelimiter, true);
									for (int i1 = 0; i1 < excludedMasks.length
											&& !found; i1++) {
										found = WildcardMatcher.matches(name,
												excludedMasks[i1], this.ignoreCase);
									}
									if (found)
										accept = false;
								}
							} else {
								// single include mask and single exclude mask
								if (!ByteUtils.isEmpty(this.remoteFile)) {
									accept = WildcardMatcher.matches(name,
											this.remoteFile, this.ignoreCase);
								} else {
									accept = true;
								}
								if (!ByteUtils.isEmpty(this.excludeFileMask)
										&& WildcardMatcher.matches(name,
												this.excludeFileMask, this.ignoreCase))
									accept = false;
							}
						}
						if (accept) {
							addDirectoryEntry(entry);
						}
						currentAttrs = null;
					}
				} else if (this.getPacketType(callback) == 101) {
					// SSH_FX_EOF
					done = true;
				}
			} while (!done);
		} finally {
			this.closeRemoteDirectory();
		}

		this.notifyEvent(1, "", remotePath);
	}

	// Opens the remote file and returns the file handle.
	public byte[] openRemoteHandle(String path, String file, boolean write) {
		// Opens with mode 4 for writing and 3 for reading, the same numbers used for upload and
		// download, at offset 0, and returns only the handle.
		if (this.useSftpChannel) {
			return channel.readFileBytes(path, file, write);
		}
		return this.sendRequest(FileUtils.createOpenPacket(path, file,
				write ? 4 : 3, 0L, negotiatedVersion, transferMode,
				overwriteEnabled, allowBackslashInName, pathSeparator,
				getEncoding()), (byte) 102, 0, "Open remote file").readByteString();
	}

	private SftpTransfer openRemoteFile(String filePath, long initialStartByte) {
		// Opens a remote file for the current action. It stats first for a download, or for a
		// resume of an existing file. A resume then starts at the remote size (a 10240-byte remote
		// file resumes at 10240); every other case starts at initialStartByte. Any attributes
		// found are copied to the transfer.
		if (filePath.length() == 0)
			throw new ProtocolException(1107,
					"You must set RemoteFile before attempting a download or upload.");

		SftpAttributes attrs = null;

		if (currentAction == 3
				|| (currentAction == 5 && this.fileExists(filePath))) {
			attrs = this.statRemote(filePath, false);
		}

		WireBuffer response = this.sendRequest(FileUtils.createOpenPacket(
				this.remotePath, filePath, currentAction, initialStartByte,
				negotiatedVersion, transferMode, overwriteEnabled,
				allowBackslashInName, pathSeparator, getEncoding()),
				(byte) 102, 0, "Open remote file");

		SftpTransfer tempSource = new SftpTransfer(filePath, response.readByteString());
		if (currentAction == 5 && attrs != null) {
			tempSource.setPosition(attrs.size);
		} else {
			tempSource.setPosition(initialStartByte);
		}
		tempSource.dataLimit = transferredDataLimit;

		if (attrs != null) {
			tempSource.setSize(attrs.size);
			tempSource.setModifiedTime(attrs.modifiedTime);
			tempSource.setAccessTime(attrs.accessTime);
			tempSource.setCreationTime(attrs.createdTime);
		}

		return tempSource;
	}

	public void closeFile(byte[] handle) throws ProtocolException {
		if (this.useSftpChannel) {
			channel.closeHandle(handle);
			return;
		}
		closeRemoteHandle(handle);
	}

	private void fillTransferQueue(Vector transferQueue)
			throws ProtocolException {
		synchronized (syncLock) {
			while (pendingTransfers.size() >= 2
					&& transferQueue.size() < simultaneousTransferLimit) {
				if (!isConnected()) {
					throw new ProtocolException(32000,
							"Connection closed unexpectedly.");
				}

				String remotefile = (String) pendingTransfers.get(0);
				String localfile = (String) pendingTransfers.get(1);

				pendingTransfers.removeElementAt(0);
				pendingTransfers.removeElementAt(0);

				try {
					SftpTransfer tempSource;
					if (currentAction == 3) {
						tempSource = this.openRemoteFile(remotefile, 0L);
						tempSource.openOutputFile(localfile, overwriteEnabled);
						this.notifyFileStarted(1,
								tempSource.getLocalPath(), tempSource.getRemotePath());
					} else {
						long[] filelength = new long[] { 0L };
						InputStream stream = null;
						try {
							stream = SftpTransfer.openInputStream(localfile, filelength, 0L);
							tempSource = this.openRemoteFile(remotefile, 0L);
							tempSource.setInputStream(localfile, stream, true);
							tempSource.setSize(filelength[0]);
							this.notifyFileStarted(0,
									tempSource.getLocalPath(), tempSource.getRemotePath());
						} catch (ProtocolException ex) {
							// The local stream is closed when the remote open fails, because no
							// transfer owns it yet.
							if (stream != null) {
								try {
									stream.close();
								} catch (IOException ie2) {
								}
							}
							throw ex;
						}
					}
					if (tempSource != null)
						transferQueue.add(tempSource);
				} catch (ProtocolException ex) {
					this.notifyFileAction(ex.getCode(),
							ex.getMessage(), localfile, remotefile);
				}
			}
		}
	}

	private String readLink(String link) {
		// Needs version 3 or later. Status 2 is accepted and then raised as 1106 with a message
		// saying the target is missing. Otherwise the name count is skipped and the first name
		// returned.
		if (negotiatedVersion < 3)
			throw new ProtocolException(1103,
					"Not supported for SFTP version " + negotiatedVersion);

		WireBuffer type = FileUtils.createPacket((byte) 19);
		type.writeString(link, getEncoding());
		WireBuffer callback = sendRequest(type, (byte) 104, 2, "Read link.");
		if (lastStatusCode == 2) {
			String msg = "Cannot resolve symbol link \"" + link
					+ "\": link target does not exist.";
			throw new ProtocolException(1106, msg);
		}
		callback.readInt();
		return callback.readString(getEncoding());
	}

	// Stages of a queued transfer: 0 stat, 2 awaiting attributes, 3 open,
	// 4 awaiting handle, 5 data, 6 finishing, 7 closing, 8 set times,
	// 9 awaiting set times, 10 done, 1 closed locally.
	private void processAsyncDownloads() {
		// Runs downloads as a pipeline. Each pass sends at most one request per transfer that has
		// window room and stage work to do, then drains the queued replies and routes each one to
		// its transfer. With no pending pairs, the single file from remoteFile and localFile is
		// used, and its errors are thrown rather than reported.
		Vector transferQueue = new Vector();
		boolean throwErrors = false;

		synchronized (syncLock) {
			if (pendingTransfers.size() <= 0) {
				throwErrors = true;
				SftpTransfer tempSource = new SftpTransfer(remoteFile, null);
				tempSource.dataLimit = transferredDataLimit;
				tempSource.setPosition(this.startByte);
				tempSource.setRequestOffset(this.startByte);
				tempSource.setLocalPath(localFile);
				tempSource.setRemotePath(remoteFile);
				tempSource.state.setMaxOutstanding(this.maxOutstandingPackets);
				// Starting at stage 0 stats the file for its size; without FXP_STAT the open is
				// sent first and the size stays unknown.
				if (this.useFxpStat) {
					tempSource.state.setStage(0);
				} else {
					tempSource.state.setStage(3);
				}

				try {
					if (localOutputStream != null) {
						tempSource.setOutputStream(localOutputStream, closeStreams);
					} else {
						tempSource.openOutputFile(localFile, overwriteEnabled);
					}
				} catch (ProtocolException ex2) {
					try {
						tempSource.close();
					} catch (ProtocolException ex3) {
					}
					throw ex2;
				}

				transferQueue.add(tempSource);

				this.notifyFileStarted(1, tempSource.getLocalPath(), tempSource.getRemotePath());

				// Only the first transfer starts at startByte; later actions start at 0 unless it
				// is set again.
				this.startByte = 0L;
			}
		}

		if (!isConnected()) {
			throw new ProtocolException(32000,
					"Connection closed unexpectedly.");
		}

		synchronized (syncLock) {
			try {
				while (pendingTransfers.size() > 0
						|| transferQueue.size() > 0) {
					if (pendingTransfers.size() > 0) {
						// After an abort, no new files are taken and the loop ends once the active
						// ones are gone.
						if (abortRequested && transferQueue.size() == 0) {
							break;
						}

						while (!abortRequested
								&& pendingTransfers.size() >= 2
								&& transferQueue.size() < simultaneousTransferLimit) {
							if (!isConnected()) {
								throw new ProtocolException(32000,
										"Connection closed unexpectedly.");
							}

							String remotefile = (String) pendingTransfers.get(0);
							String localfile = (String) pendingTransfers.get(1);

							pendingTransfers.removeElementAt(0);
							pendingTransfers.removeElementAt(0);

							try {
								SftpTransfer tempSource = new SftpTransfer(remotefile, null);
								tempSource.setLocalPath(localfile);
								tempSource.setRemotePath(remotefile);
								tempSource.state.setMaxOutstanding(this.maxOutstandingPackets);
								if (this.useFxpStat) {
									tempSource.state.setStage(0);
								} else {
									tempSource.state.setStage(3);
								}
								tempSource.openOutputFile(localfile, overwriteEnabled);
								this.notifyFileStarted(1,
										tempSource.getLocalPath(),
										tempSource.getRemotePath());
								if (tempSource != null)
									transferQueue.add(tempSource);
							} catch (ProtocolException ex) {
								this.notifyFileAction(ex.getCode(),
										ex.getMessage(), localfile, remotefile);
							}
						}
					}

					for (int i = 0; i < transferQueue.size(); i++) {
						if (!isConnected()) {
							throw new ProtocolException(32000,
									"Connection closed unexpectedly.");
						}

						SftpTransfer tempSource = (SftpTransfer) transferQueue.get(i);
						if (tempSource.isClosed()) {
							tempSource.state.setStage(1);
						} else {
							// On abort or error, wind the transfer down.
							if ((abortRequested || tempSource.state.error != null)
									&& !tempSource.state.isWindowFull()) {
								// On abort or error, a transfer that has sent its open but not yet
								// started closing moves to stage 6 when it has a handle; one that
								// has not sent its open yet moves straight to stage 10, since
								// nothing remote is open.
								if (3 < tempSource.state.getStage() && tempSource.state.getStage() < 6) {
									if (tempSource.getHandle() != null) {
										tempSource.state.setStage(6);
									}
								} else if (tempSource.state.getStage() <= 3) {
									tempSource.state.setStage(10);
								}
							}

							if (tempSource.state.getStage() == 0
									&& !tempSource.state.isWindowFull()) {
								if (tempSource.getRemotePath().length() == 0)
									throw new ProtocolException(1107,
											"You must set RemoteFile before attempting a download or upload.");

								// Stat the file first to get its size.
								String path = tempSource.getRemotePath();
								if (!path.startsWith(FileUtils.toPosixSeparator(
										allowBackslashInName, pathSeparator))) {
									path = FileUtils.combinePath(
											allowBackslashInName, remotePath,
											tempSource.getRemotePath());
								}

								WireBuffer type = FileUtils.createPacket((byte) 17);
								type.writeString(path, getEncoding());
								if (negotiatedVersion >= 4) {
									type.writeInt(0xFFFF);
								}

								this.sendPacket(type);

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(2);
							} else if (tempSource.state.getStage() == 3
									&& !tempSource.state.isWindowFull()) {
								this.sendPacket(FileUtils.createOpenPacket(remotePath,
										tempSource.getRemotePath(), currentAction,
										this.startByte, negotiatedVersion,
										transferMode, this.overwriteEnabled,
										this.allowBackslashInName, pathSeparator,
										getEncoding()));

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(4);
							} else if (tempSource.state.getStage() == 5
									&& !tempSource.state.isWindowFull()) {
								// localDifference is bytes requested but not yet received.
								// Example: local window 40000, requestOffset 100000, position
								// 80000, maxFileData 32768 gives localDifference 20000. Since
								// 40000 is less than 20000 + 32768, the request asks for 20000
								// bytes and requestOffset becomes 120000.
								long localDifference = tempSource.getRequestOffset()
										- tempSource.getPosition();
								long totalDifference = tempSource.getRequestOffset();
								// With an unknown size, or once past it, only one read is
								// outstanding at a time until EOF. Within the size, reads continue
								// while the bytes in flight are fewer than the local window.
								if ((tempSource.getSize() == 0L || totalDifference > tempSource.getSize())
										&& tempSource.state.getPendingCount() == 0
										|| totalDifference <= tempSource.getSize()
										&& localDifference < sessionChannel.getLocalWindow()) {
									WireBuffer type = FileUtils.createPacket((byte) 5);
									type.writeByteString(tempSource.getHandle());
									type.writeLong(totalDifference);

									if (sessionChannel.getLocalWindow() < localDifference + this.maxFileData
											&& localDifference < sessionChannel.getLocalWindow()) {
										type.writeUInt32(sessionChannel.getLocalWindow() - localDifference);
										tempSource.setRequestOffset(totalDifference
												+ sessionChannel.getLocalWindow()
												- localDifference);
									} else {
										type.writeInt(this.maxFileData);
										tempSource.setRequestOffset(totalDifference
												+ this.maxFileData);
									}

									this.sendPacket(type);

									tempSource.state.addRequest(requestId);
								}
							} else if (tempSource.state.getStage() == 6
									&& !tempSource.state.isWindowFull()) {
								WireBuffer type = FileUtils.createPacket((byte) 4);
								type.writeByteString(tempSource.getHandle());
								this.sendPacket(type);

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(7);
							}
							int packetId = 0;

							if (packetQueue.size() == 0) {
								this.waitForData(1);
							}

							try {
								while (packetQueue.size() > 0) {
									// Pick the transfer with the oldest outstanding request.
									packetId = requestId;
									for (int i2 = 0; i2 < transferQueue.size(); i2++) {
										SftpTransfer bg = (SftpTransfer) transferQueue.get(i2);
										if (bg.state.getPendingCount() > 0
												&& bg.state.getLastRequestId() <= packetId) {
											tempSource = bg;
											packetId = bg.state.getLastRequestId();
										}
									}
									if (((WireBuffer) packetQueue.get(0)).getInt(1) > packetId) {
										break;
									}
									if (tempSource.state.getStage() == 2) {
										WireBuffer callback = receiveResponse(105, 0,
												packetId, "Get file properties");
										tempSource.state.attributes = new SftpAttributes(
												callback, negotiatedVersion);
										tempSource.state.completeRequest(packetId);
										tempSource.state.setStage(3);
										continue;
									}
									if (tempSource.state.getStage() == 4) {
										tempSource.setHandle(receiveResponse(102, 0,
												packetId, "Open remote file").readByteString());
										if (tempSource.state.attributes != null) {
											tempSource.setSize(tempSource.state.attributes.size);
											tempSource.setModifiedTime(tempSource.state.attributes.modifiedTime);
											tempSource.setAccessTime(tempSource.state.attributes.accessTime);
											tempSource.setCreationTime(tempSource.state.attributes.createdTime);
										}
										tempSource.state.completeRequest(packetId);
										tempSource.state.setStage(5);
										continue;
									}
									if (tempSource.state.getStage() == 5) {
										WireBuffer callback;
										try {
											// Status 1 counts as EOF. Status 23 after reading past
											// the known size is turned into a synthetic status
											// packet and handled as EOF.
											callback = receiveResponse(103, 1,
													packetId, "Read remote file");
										} catch (ProtocolException ex2) {
											// Status 23 after reading past the size ends the file.
											if (lastStatusCode != 23
													|| tempSource.getRequestOffset() <= tempSource.getSize()) {
												throw ex2;
											}
											callback = new WireBuffer();
											callback.writeByte((byte) 101);
										}

										tempSource.state.completeRequest(packetId);

										if (getPacketType(callback) == 103) {
											boolean done = false;
											byte[] data = callback.readByteString();
											// Trims the chunk at the data limit: limit 1000, 900
											// received and a 200-byte chunk keeps 100 bytes and
											// ends the transfer.
											if (tempSource.dataLimit > 0L
													&& data.length + tempSource.getBytesReceived() > tempSource.dataLimit) {
												data = ByteUtils.copyRange(data, 0,
														(int) (tempSource.dataLimit - tempSource.getBytesReceived()));
												done = true;
											}

											tempSource.setPosition(tempSource.getPosition() + data.length);

											// Reaching the size pins requestOffset there, so the
											// next read asks at end of file and its EOF reply
											// moves the transfer to closing.
											if (tempSource.getPosition() == tempSource.getSize())
												tempSource.setRequestOffset(tempSource.getSize());

											tempSource.addBytesReceived(data.length);

											OutputStream stream = tempSource.getOutputStream();
											if (stream != null) {
												if (transferMode == 1
														&& FileUtils.isValidPattern(localEol, serverEol))
													FileUtils.replaceInStream(stream, data,
															serverEol, localEol);
												else
													stream.write(data);
											}

											// Example: position 512 of 2048 reports 25; an unknown
											// size reports -1. The listener can stop the transfer
											// through stopTransfer.
											int pctComplete = tempSource.getSize() != 0L
													? (int) ((double) tempSource.getPosition() / tempSource.getSize() * 100.0)
													: -1;
											boolean[] stopTransfer = new boolean[] { done };
											this.notifyTransferProgress(1,
													tempSource.getLocalPath(),
													tempSource.getRemotePath(),
													tempSource.getPosition(),
													pctComplete, data, stopTransfer);
											if (stopTransfer[0])
												tempSource.state.setStage(6);
											continue;
										}
										if (getPacketType(callback) == 101
												&& (lastStatusCode == 1
														|| lastStatusCode == 23
														&& tempSource.getRequestOffset() > tempSource.getSize()))
											tempSource.state.setStage(6);
										continue;
									}
									// A failed close is only a warning and still counts as closed,
									// so the transfer can reach stage 10.
									if (tempSource.state.getStage() == 7) {
										WireBuffer callback;
										try {
											callback = receiveResponse(103, 1, packetId,
													"Close file handle("
															+ ByteUtils.toHex(tempSource.getHandle())
															+ ")");
										} catch (ProtocolException ex2) {
											this.onWarning(ex2.getCode(),
													ProtocolException.describe(ex2));
											callback = new WireBuffer();
											callback.writeByte((byte) 101);
										}
										tempSource.state.completeRequest(packetId);

										if (getPacketType(callback) == 101
												&& tempSource.state.getPendingCount() == 0) {
											tempSource.state.setStage(10);
										}
										continue;
									}
									// Stage 6 replies are reads still outstanding when the file
									// began closing; they are drained and their data dropped.
									if (tempSource.state.getStage() == 6) {
										receiveResponse(103, 1, packetId, "Read remote file");
										tempSource.state.completeRequest(packetId);
										continue;
									}
									if (tempSource.state.getStage() == 10) {
										break;
									}
								}
							} catch (ProtocolException ex) {
								tempSource.state.error = ex;
								tempSource.state.completeRequest(packetId);
							} catch (IOException ex2) {
								String message = "Cannot write LocalFile: "
										+ ProtocolException.describe(ex2);
								tempSource.state.error = new ProtocolException(304, message);
								tempSource.state.completeRequest(packetId);
							}

							// Finalises once there is no error, or once an errored transfer has no
							// replies left in flight. A local file is deleted after a server
							// status error (1103), so no partial copy is left behind.
							if (tempSource.state.error == null
									|| tempSource.state.getPendingCount() <= 0) {
								boolean finished = false;

								if (tempSource.state.getStage() == 10
										|| tempSource.state.error != null) {
									tempSource.close();

									if (tempSource.state.error != null
											&& tempSource.state.error.getCode() == 1103) {
										new File(tempSource.getLocalPath()).delete();
									}
									finished = true;
								}

								if (tempSource.state.error != null) {
									if (throwErrors)
										throw tempSource.state.error;
									this.notifyFileAction(
											tempSource.state.error.getCode(),
											tempSource.state.error.getMessage(),
											tempSource.getLocalPath(),
											tempSource.getRemotePath());
								} else if (finished) {
									notifyEvent(1, tempSource.getLocalPath(),
											tempSource.getRemotePath());
									if (preserveFileTime) {
										setLocalFileTime(tempSource.getLocalPath(),
												tempSource.getModifiedTime(),
												tempSource.getAccessTime(),
												tempSource.getCreationTime());
									}
								}
							}
						}
					}

					// Removes closed and finished transfers; transfers still closing stay in the
					// queue.
					int i = 0;
					while (i < transferQueue.size()) {
						SftpTransfer tempSource = (SftpTransfer) transferQueue.get(i);
						if (!tempSource.isClosed()
								&& tempSource.state.getStage() != 10
								&& tempSource.state.getStage() != 1) {
							i++;
							continue;
						}
						if (!tempSource.isClosed()) {
							tempSource.close();

							this.notifyEvent(1, tempSource.getLocalPath(),
									tempSource.getRemotePath());
							if (preserveFileTime)
								setLocalFileTime(tempSource.getLocalPath(),
										tempSource.getModifiedTime(),
										tempSource.getAccessTime(),
										tempSource.getCreationTime());
						}
						transferQueue.removeElementAt(i);
					}
				}
			} finally {
				// The abort check runs before cleanup, and finishTransfers then closes whatever is
				// left.
				this.checkAbort();
				this.finishTransfers(transferQueue);
			}
		}
	}

	private void processSyncDownloads() {
		// Downloads one chunk per transfer per pass and waits for each reply, so only one read per
		// file is in flight. The single-file path opens the remote file at startByte straight
		// away, and errors are thrown while at most one transfer remains.
		Vector transferQueue = new Vector();
		boolean throwErrors = false;
		boolean singleFile = false;

		synchronized (syncLock) {
			if (pendingTransfers.size() > 0) {
				this.fillTransferQueue(transferQueue);
			} else {
				singleFile = true;
				throwErrors = true;

				SftpTransfer tempSource = this.openRemoteFile(this.remoteFile,
						this.startByte);
				tempSource.dataLimit = this.transferredDataLimit;

				try {
					if (localOutputStream != null) {
						tempSource.setOutputStream(localOutputStream, closeStreams);
					} else {
						tempSource.openOutputFile(localFile, overwriteEnabled);
					}
				} catch (ProtocolException ex2) {
					try {
						tempSource.close();
						// When the local file cannot be opened, the already opened remote handle
						// is closed as well.
						this.closeFile(tempSource.getHandle());
					} catch (ProtocolException ex3) {
					}
					throw ex2;
				}

				transferQueue.add(tempSource);

				this.notifyFileStarted(1, tempSource.getLocalPath(), tempSource.getRemotePath());

				this.startByte = 0L;
			}
		}

		if (!isConnected()) {
			throw new ProtocolException(32000,
					"Connection closed unexpectedly.");
		}

		synchronized (syncLock) {
			try {
				while (true) {
					boolean emptyPendingQueue = false;

					for (int i = 0; i < transferQueue.size(); i++) {
						if (!isConnected()) {
							throw new ProtocolException(32000,
									"Connection closed unexpectedly.");
						}

						this.checkAbort();
						this.processEvents();

						SftpTransfer bg = (SftpTransfer) transferQueue.get(i);
						if (bg.isClosed()) {
							emptyPendingQueue = true;
						} else {
							ProtocolException theError = null;
							boolean done = false;

							try {
								WireBuffer type = FileUtils.createPacket((byte) 5);
								type.writeByteString(bg.getHandle());
								type.writeLong(bg.getPosition());

								// Each read asks for the smaller of the local window and
								// maxFileData.
								if (sessionChannel.getLocalWindow() < this.maxFileData)
									type.writeInt(sessionChannel.getLocalWindow());
								else
									type.writeInt(this.maxFileData);

								WireBuffer callback = this.sendRequest(type,
										(byte) 103, 1, "Read remote file");

								if (getPacketType(callback) == 103) {
									boolean limitReached = false;
									byte[] data = callback.readByteString();
									if (bg.dataLimit > 0L
											&& data.length + bg.getBytesReceived() > bg.dataLimit) {
										data = ByteUtils.copyRange(data, 0,
												(int) (bg.dataLimit - bg.getBytesReceived()));
										limitReached = true;
									}
									bg.setPosition(bg.getPosition() + data.length);
									bg.addBytesReceived(data.length);

									OutputStream stream = bg.getOutputStream();
									if (stream != null) {
										if (transferMode == 1
												&& FileUtils.isValidPattern(localEol, serverEol))
											FileUtils.replaceInStream(stream,
													data, serverEol, localEol);
										else
											stream.write(data);
									}
									int pctComplete = bg.getSize() != 0L
											? (int) ((double) bg.getPosition() / bg.getSize() * 100.0)
											: -1;
									boolean[] stopTransfer = new boolean[] { limitReached };
									this.notifyTransferProgress(1, bg.getLocalPath(),
											bg.getRemotePath(), bg.getPosition(),
											pctComplete, data, stopTransfer);
									done = stopTransfer[0];
								} else if (getPacketType(callback) == 101) {
									// An EOF status ends the file; any other accepted status keeps
									// reading.
									done = lastStatusCode == 1;
								}
							} catch (ProtocolException ex) {
								theError = ex;
							} catch (IOException ex2) {
								String message = "Cannot write LocalFile: "
										+ ProtocolException.describe(ex2);
								theError = new ProtocolException(304, message);
							}

							if (done || theError != null) {
								emptyPendingQueue = true;

								bg.close();

								// The remote handle is closed unless the error code is 201.
								if (theError == null || theError.getCode() != 201) {
									try {
										this.closeFile(bg.getHandle());
										transferQueue.removeElementAt(i);
									} catch (ProtocolException ex2) {
										if (theError == null)
											theError = ex2;
										else
											this.notifyFileAction(ex2.getCode(),
													"Failed to close remote file: "
															+ ex2.getMessage(),
													bg.getLocalPath(), bg.getRemotePath());
									}
								}
							}

							if (theError != null) {
								if (throwErrors)
									throw theError;
								this.notifyFileAction(theError.getCode(),
										theError.getMessage(),
										bg.getLocalPath(), bg.getRemotePath());
							} else if (done) {
								this.notifyEvent(1, bg.getLocalPath(), bg.getRemotePath());
								if (this.preserveFileTime) {
									setLocalFileTime(bg.getLocalPath(), bg.getModifiedTime(),
											bg.getAccessTime(), bg.getCreationTime());
								}
							}
						}
					}

					int j = 0;
					while (emptyPendingQueue && j < transferQueue.size()) {
						if (((SftpTransfer) transferQueue.get(j)).isClosed()) {
							transferQueue.removeElementAt(j);
							continue;
						}
						j++;
					}

					// Batches wait briefly for data and then top up the queue from
					// pendingTransfers; a single file needs neither.
					if (!singleFile) {
						this.waitForData(1);
						this.fillTransferQueue(transferQueue);
					}
					if (transferQueue.size() <= 0)
						break;
					throwErrors = throwErrors && transferQueue.size() <= 1;
				}
			} finally {
				this.finishTransfers(transferQueue);
			}
		}
	}

	private void processAsyncUploads() {
		// Upload counterpart of the async download loop. It adds two stages: 8 sends a set-times
		// request after close when preserveFileTime is on, and 9 awaits its reply. Plain upload
		// starts at the open stage; resume starts at the stat so it can append at the remote size.
		Vector transferQueue = new Vector();
		boolean throwErrors = false;
		boolean singleFile = false;

		synchronized (syncLock) {
			beginActivity();

			if (pendingTransfers.size() <= 0) {
				throwErrors = true;
				singleFile = true;

				// The local stream is opened at startByte unless the caller supplied one.
				long[] filelength = new long[] { 0L };
				InputStream stream = null;
				try {
					if (localInputStream == null) {
						stream = SftpTransfer.openInputStream(localFile, filelength, this.startByte);
					}
				} catch (ProtocolException ex) {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ie2) {
						}
					}
					throw ex;
				}

				SftpTransfer tempSource = new SftpTransfer(remoteFile, null);
				tempSource.dataLimit = transferredDataLimit;
				tempSource.setPosition(this.startByte);
				tempSource.setLocalPath(localFile);
				tempSource.setRemotePath(remoteFile);
				tempSource.state.setMaxOutstanding(this.maxOutstandingPackets);
				if (currentAction == 4)
					tempSource.state.setStage(3);
				else if (currentAction == 5)
					tempSource.state.setStage(0);

				try {
					if (localInputStream != null) {
						try {
							if (this.startByte > 0L)
								localInputStream.skip(this.startByte);
						} catch (IOException ie4) {
							onWarning(305, "Failed to skip '" + this.startByte
									+ "' bytes for upload stream.");
						}
						// Size counts the whole file for a plain upload and only the remainder for
						// a resume. With a 10000-byte file and startByte 4000, upload reports size
						// 10000 with 4000 already sent, while resume reports 6000.
						tempSource.setInputStream("", localInputStream, closeStreams);
						try {
							tempSource.setSize(localInputStream.available()
									+ (currentAction == 4 ? this.startByte : 0L));
						} catch (Exception ex3) {
						}
					} else {
						tempSource.setInputStream(localFile, stream, true);
						tempSource.setSize(filelength[0]
								- (currentAction == 4 ? 0L : this.startByte));
					}
					if (currentAction == 4)
						tempSource.addBytesSent(this.startByte);
				} catch (ProtocolException ex2) {
					try {
						tempSource.close();
						this.closeFile(tempSource.getHandle());
					} catch (ProtocolException ex3) {
					}
					throw ex2;
				}
				transferQueue.add(tempSource);

				this.notifyFileStarted(0, tempSource.getLocalPath(), tempSource.getRemotePath());
			}
		}

		if (!isConnected()) {
			throw new ProtocolException(32000,
					"Connection closed unexpectedly.");
		}

		// buffer holds one read of local data; swapped holds the bytes last sent and is passed to
		// progress events.
		byte[] buffer = new byte[this.maxFileData];
		byte[] swapped = null;

		synchronized (syncLock) {
			try {
				while (pendingTransfers.size() > 0
						|| transferQueue.size() > 0) {
					if (pendingTransfers.size() > 0) {
						if (abortRequested && transferQueue.size() == 0) {
							break;
						}

						while (!abortRequested
								&& pendingTransfers.size() >= 2
								&& transferQueue.size() < simultaneousTransferLimit) {
							if (!isConnected()) {
								throw new ProtocolException(32000,
										"Connection closed unexpectedly.");
							}

							String remotefile = (String) pendingTransfers.get(0);
							String localfile = (String) pendingTransfers.get(1);

							pendingTransfers.removeElementAt(0);
							pendingTransfers.removeElementAt(0);

							try {
								SftpTransfer tempSource = new SftpTransfer(remotefile, null);
								tempSource.setLocalPath(localfile);
								tempSource.setRemotePath(remotefile);
								tempSource.state.setMaxOutstanding(this.maxOutstandingPackets);

								if (currentAction == 4)
									tempSource.state.setStage(3);
								else if (currentAction == 5)
									tempSource.state.setStage(0);

								long[] filelength = new long[] { 0L };
								InputStream stream = null;
								try {
									stream = SftpTransfer.openInputStream(localfile, filelength, 0L);
									tempSource.setInputStream(localfile, stream, true);
									tempSource.setSize(filelength[0]);
									this.notifyFileStarted(0,
											tempSource.getLocalPath(),
											tempSource.getRemotePath());
								} catch (ProtocolException ex) {
									if (stream != null) {
										try {
											stream.close();
										} catch (IOException ie2) {
										}
									}
									throw ex;
								}
								if (tempSource != null)
									transferQueue.add(tempSource);
							} catch (ProtocolException ex) {
								this.notifyFileAction(ex.getCode(),
										ex.getMessage(), localfile, remotefile);
							}
						}
					}

					for (int i = 0; i < transferQueue.size(); i++) {
						if (!isConnected()) {
							throw new ProtocolException(32000,
									"Connection closed unexpectedly.");
						}

						SftpTransfer tempSource = (SftpTransfer) transferQueue.get(i);
						if (tempSource.isClosed()) {
							tempSource.state.setStage(1);
						} else {
							// On abort or error, wind the transfer down.
							if ((abortRequested || tempSource.state.error != null)
									&& !tempSource.state.isWindowFull()) {
								if (3 < tempSource.state.getStage() && tempSource.state.getStage() < 6) {
									if (tempSource.getHandle() != null)
										tempSource.state.setStage(6);
								} else if (tempSource.state.getStage() <= 3) {
									tempSource.state.setStage(10);
								}
							}

							if (tempSource.state.getStage() == 0
									&& !tempSource.state.isWindowFull()) {
								// Only resume stats the remote file; any other action skips
								// straight to opening.
								if (currentAction != 5) {
									tempSource.state.setStage(3);
									continue;
								}
								if (tempSource.getRemotePath().length() == 0)
									throw new ProtocolException(1107,
											"You must set RemoteFile before attempting a download or upload.");

								// Stat the file first to get its size.
								String path = tempSource.getRemotePath();
								if (!path.startsWith(FileUtils.toPosixSeparator(
										allowBackslashInName, pathSeparator))) {
									path = FileUtils.combinePath(
											allowBackslashInName,
											remotePath, tempSource.getRemotePath());
								}

								WireBuffer type = FileUtils.createPacket((byte) 17);
								type.writeString(path, getEncoding());
								if (negotiatedVersion >= 4)
									type.writeInt(0xFFFF);

								this.sendPacket(type);

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(2);
							} else if (tempSource.state.getStage() == 3
									&& !tempSource.state.isWindowFull()) {
								if (tempSource.getRemotePath().length() == 0) {
									throw new ProtocolException(1107,
											"You must set RemoteFile before attempting a download or upload.");
								}
								this.sendPacket(FileUtils.createOpenPacket(remotePath,
										tempSource.getRemotePath(), currentAction,
										this.startByte, negotiatedVersion,
										transferMode, this.overwriteEnabled,
										this.allowBackslashInName, pathSeparator,
										getEncoding()));

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(4);
							} else if (tempSource.state.getStage() == 5
									&& !tempSource.state.isWindowFull()) {
								if (this.realTimeUpload
										&& tempSource.getAgeTimer() == null) {
									tempSource.setAgeTimer(new TimePoint()
											.withLimit(this.realTimeUploadAgeLimit));
								}

								try {
									int length = tempSource.getInputStream().read(
											buffer, 0, buffer.length);
									// No data read: a real-time upload waits until its age timer
									// expires, and otherwise the file moves to closing once no
									// writes are pending.
									if (length <= 0) {
										// A real-time upload waits for the file to grow.
										if (this.realTimeUpload
												&& tempSource.getAgeTimer().remaining(TimePoint.now()) > 0) {
											continue;
										}
										if (tempSource.state.getPendingCount() == 0)
											tempSource.state.setStage(6);
									} else {
										WireBuffer fileData = FileUtils.createPacket((byte) 6);
										fileData.writeByteString(tempSource.getHandle());
										fileData.writeLong(tempSource.getPosition());

										// In ASCII mode line ends are replaced before sending, and
										// the expected size grows by the difference: a 100-byte
										// chunk that becomes 104 bytes adds 4.
										if (transferMode == 1
												&& FileUtils.isValidPattern(localEol, serverEol)) {
											int oldLength = length;
											swapped = FileUtils.replaceBytes(
													buffer, localEol, serverEol,
													length);
											length = swapped.length;
											fileData.writeByteStringRange(swapped, 0, length);

											if (!this.realTimeUpload)
												tempSource.setSize(tempSource.getSize()
														+ (length - oldLength));
										} else {
											fileData.writeByteStringRange(buffer, 0, length);
											swapped = new byte[length];
											System.arraycopy(buffer, 0, swapped, 0, length);
										}

										this.sendPacket(fileData);

										tempSource.state.addRequest(requestId);
										// The remote offset advances by the bytes actually sent,
										// after conversion.
										tempSource.setPosition(tempSource.getPosition() + length);
										tempSource.addBytesSent(length);
									}
								} catch (ProtocolException ex) {
									tempSource.state.error = ex;
								} catch (IOException ex2) {
									String message = "Cannot read LocalFile: "
											+ ProtocolException.describe(ex2);
									tempSource.state.error = new ProtocolException(305, message);
								}

								if (tempSource.state.error != null) {
									continue;
								}
							} else if (tempSource.state.getStage() == 6
									&& !tempSource.state.isWindowFull()) {
								WireBuffer type = FileUtils.createPacket((byte) 4);
								type.writeByteString(tempSource.getHandle());
								this.sendPacket(type);

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(7);
							} else if (tempSource.state.getStage() == 8
									&& !tempSource.state.isWindowFull()) {
								this.sendPacket(buildSetTimesRequest(tempSource));

								tempSource.state.addRequest(requestId);
								tempSource.state.setStage(9);
							}

							int packetId = 0;

							if (packetQueue.size() == 0) {
								this.waitForData(1);
							}

							try {
								while (packetQueue.size() > 0) {
									// Pick the transfer with the oldest outstanding request.
									packetId = requestId;
									for (int i2 = 0; i2 < transferQueue.size(); i2++) {
										SftpTransfer bg = (SftpTransfer) transferQueue.get(i2);
										if (bg.state.getPendingCount() > 0
												&& bg.state.getLastRequestId() <= packetId) {
											tempSource = bg;
											packetId = bg.state.getLastRequestId();
										}
									}

									if (((WireBuffer) packetQueue.get(0)).getInt(1) > packetId) {
										break;
									}
									// A failed stat only loses the resume position; the open still
									// goes ahead.
									if (tempSource.state.getStage() == 2) {
										try {
											WireBuffer callback = receiveResponse(105, 0,
													packetId, "Get file properties");
											tempSource.state.attributes = new SftpAttributes(
													callback, negotiatedVersion);
										} catch (ProtocolException ex) {
											// Missing attributes only lose the resume position.
										}
										tempSource.state.completeRequest(packetId);
										tempSource.state.setStage(3);
										continue;
									}
									if (tempSource.state.getStage() == 4) {
										WireBuffer callback;

										// For a single file, a failed open becomes the transfer's
										// error through the catch below. In a batch the file is
										// reported, its stream closed, and the transfer marked
										// finished.
										if (singleFile) {
											callback = receiveResponse(102, 0,
													packetId, "Open remote file");
										} else {
											try {
												callback = receiveResponse(102, 0,
														packetId, "Open remote file");
											} catch (ProtocolException ex) {
												if (tempSource.getInputStream() != null) {
													try {
														tempSource.getInputStream().close();
													} catch (IOException ie) {
													}
												}
												tempSource.state.completeRequest(packetId);
												tempSource.state.setStage(10);
												this.notifyFileAction(ex.getCode(),
														ex.getMessage(),
														tempSource.getLocalPath(),
														tempSource.getRemotePath());
												continue;
											}
										}

										if (tempSource.state.error == null) {
											tempSource.setHandle(callback.readByteString());
											// A resume writes from the remote file's current size.
											if (currentAction == 5
													&& tempSource.state.attributes != null)
												tempSource.setPosition(tempSource.state.attributes.size);

											tempSource.state.setStage(5);
										}
										this.startByte = 0L;

										tempSource.state.completeRequest(packetId);
										continue;
									}
									if (tempSource.state.getStage() == 5) {
										try {
											// On a failed write with others still pending, the
											// window shrinks to the pending count and draining
											// continues; a failure with nothing pending is
											// rethrown.
											receiveResponse(101, 0, packetId, "Write remote file");
										} catch (ProtocolException ex) {
											// On a failed write, shrink the window to what is pending.
											if (ex.getCode() == 1103) {
												tempSource.state.completeRequest(packetId);
												if (tempSource.state.getPendingCount() > 0) {
													tempSource.state.setMaxOutstanding(
															tempSource.state.getPendingCount());
													continue;
												}
											}
											throw ex;
										}

										tempSource.state.completeRequest(packetId);

										// Percent is bytes sent over size: 3000 of 12000 gives 25;
										// real-time uploads report -1 because their size keeps
										// changing.
										int pctComplete = tempSource.getSize() != 0L && !this.realTimeUpload
												? (int) ((double) tempSource.getBytesSent() / tempSource.getSize() * 100.0)
												: -1;
										boolean[] stopTransfer = new boolean[] { false };
										this.notifyTransferProgress(0,
												tempSource.getLocalPath(),
												tempSource.getRemotePath(),
												tempSource.getBytesSent(),
												pctComplete, swapped, stopTransfer);
										if (stopTransfer[0])
											tempSource.state.setStage(6);

										if (this.realTimeUpload) {
											tempSource.setAgeTimer(new TimePoint()
													.withLimit(this.realTimeUploadAgeLimit));
										}
										continue;
									}
									if (tempSource.state.getStage() == 7) {
										WireBuffer callback = receiveResponse(103, 1, packetId,
												"Close file handle("
														+ ByteUtils.toHex(tempSource.getHandle())
														+ ")");

										tempSource.state.completeRequest(packetId);

										// After the close reply, preserveFileTime moves the
										// transfer to stage 8 to set the remote times, unless an
										// abort was requested.
										if (getPacketType(callback) == 101
												&& tempSource.state.getPendingCount() == 0) {
											if (preserveFileTime && !abortRequested) {
												tempSource.state.setStage(8);
												continue;
											}
											tempSource.state.setStage(10);
										}
										continue;
									}
									if (tempSource.state.getStage() == 9) {
										WireBuffer callback = receiveResponse(101, 0,
												packetId, "Set file properties");

										tempSource.state.completeRequest(packetId);

										if (getPacketType(callback) == 101
												&& tempSource.state.getPendingCount() == 0) {
											tempSource.state.setStage(10);
										}
										continue;
									}
									if (tempSource.state.getStage() == 6) {
										receiveResponse(101, 0, packetId, "Write remote file");
										tempSource.state.completeRequest(packetId);
										continue;
									}
									if (tempSource.state.getStage() == 10) {
										break;
									}
								}
							} catch (ProtocolException ex) {
								tempSource.state.error = ex;
								tempSource.state.completeRequest(packetId);
							}

							// Same finalisation rule as downloads: wait until an errored transfer
							// has no replies in flight before closing and reporting it.
							if (tempSource.state.error == null
									|| tempSource.state.getPendingCount() <= 0) {
								boolean finished = false;

								if (tempSource.state.getStage() == 10
										|| tempSource.state.error != null) {
									tempSource.close();
									finished = true;
								}

								if (tempSource.state.error != null) {
									if (throwErrors)
										throw tempSource.state.error;
									this.notifyFileAction(
											tempSource.state.error.getCode(),
											tempSource.state.error.getMessage(),
											tempSource.getLocalPath(),
											tempSource.getRemotePath());
								} else if (finished) {
									notifyEvent(0, tempSource.getLocalPath(),
											tempSource.getRemotePath());
								}
							}
						}
					}

					int i = 0;
					while (i < transferQueue.size()) {
						SftpTransfer tempSource = (SftpTransfer) transferQueue.get(i);
						if (!tempSource.isClosed()
								&& tempSource.state.getStage() != 10
								&& tempSource.state.getStage() != 1) {
							i++;
							continue;
						}
						if (!tempSource.isClosed()) {
							tempSource.close();

							this.notifyEvent(0, tempSource.getLocalPath(),
									tempSource.getRemotePath());
						}
						transferQueue.removeElementAt(i);
					}
				}
			} finally {
				this.checkAbort();
				this.finishTransfers(transferQueue);
			}
		}
	}

	private void processSyncUploads() {
		// Uploads chunk by chunk. For a batch, each write waits for its reply through sendRequest.
		// For a single file, pendingWrites lets writes go out back to back, consuming only replies
		// that have already arrived.
		Vector transferQueue = new Vector();
		boolean throwErrors = false;
		// Request ids of writes sent but not yet answered; single file only.
		Vector pendingWrites = null;

		synchronized (syncLock) {
			beginActivity();
			if (pendingTransfers.size() > 0) {
				this.fillTransferQueue(transferQueue);
			} else {
				pendingWrites = new Vector();
				throwErrors = true;

				long[] filelength = new long[] { 0L };
				InputStream stream = null;

				try {
					if (localInputStream == null) {
						stream = SftpTransfer.openInputStream(localFile, filelength, this.startByte);
					}
				} catch (ProtocolException ex2) {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ie) {
						}
					}
					throw ex2;
				}

				SftpTransfer tempSource;

				try {
					// When the remote open fails, both the opened local stream and, if
					// closeStreams is set, the caller's stream are closed before rethrowing.
					tempSource = this.openRemoteFile(remoteFile, this.startByte);
				} catch (ProtocolException ex2) {
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException ie2) {
						}
					}
					if (localInputStream != null && this.closeStreams) {
						try {
							localInputStream.close();
						} catch (IOException ie) {
						}
					}
					throw ex2;
				}

				try {
					if (localInputStream != null) {
						try {
							if (this.startByte > 0L)
								localInputStream.skip(this.startByte);
						} catch (IOException ie) {
							onWarning(305, "Failed to skip '" + this.startByte
									+ "' bytes for upload stream.");
						}
						tempSource.setInputStream("", localInputStream, closeStreams);
						try {
							tempSource.setSize(localInputStream.available()
									+ (currentAction == 4 ? this.startByte : 0L));
						} catch (IOException ex3) {
						}
					} else {
						tempSource.setInputStream(localFile, stream, true);
						tempSource.setSize(filelength[0]
								- (currentAction == 4 ? 0L : this.startByte));
					}
					if (currentAction == 4)
						tempSource.addBytesSent(this.startByte);
				} catch (ProtocolException ex2) {
					try {
						tempSource.close();
						this.closeFile(tempSource.getHandle());
					} catch (ProtocolException ex3) {
					}
					throw ex2;
				}

				transferQueue.add(tempSource);

				notifyFileStarted(0, tempSource.getLocalPath(), tempSource.getRemotePath());

				this.startByte = 0L;
			}
		}

		if (!isConnected()) {
			throw new ProtocolException(32000,
					"Connection closed unexpectedly.");
		}

		synchronized (syncLock) {
			try {
				byte[] buffer = new byte[this.maxFileData];

				while (true) {
					boolean emptyPendingQueue = false;

					for (int i = 0; i < transferQueue.size(); i++) {
						if (!isConnected()) {
							throw new ProtocolException(32000,
									"Connection closed unexpectedly.");
						}

						this.checkAbort();
						this.processEvents();

						SftpTransfer bg = (SftpTransfer) transferQueue.get(i);
						if (bg.isClosed()) {
							emptyPendingQueue = true;
						} else {
							if (this.realTimeUpload && bg.getAgeTimer() == null) {
								bg.setAgeTimer(new TimePoint().withLimit(this.realTimeUploadAgeLimit));
							}

							ProtocolException theError = null;
							boolean done = false;
							try {
								int length = bg.getInputStream().read(buffer, 0, buffer.length);
								if (length <= 0) {
									// A real-time upload waits for the file to grow.
									if (this.realTimeUpload
											&& bg.getAgeTimer().remaining(TimePoint.now()) > 0) {
										// continue moves on to the next transfer without ending
										// this one, so a real-time upload is read again on a later
										// pass.
										continue;
									}
									done = true;
								}

								if (!done) {
									WireBuffer type = FileUtils.createPacket((byte) 6);
									type.writeByteString(bg.getHandle());
									type.writeLong(bg.getPosition());

									byte[] swapped;
									if (transferMode == 1
											&& FileUtils.isValidPattern(localEol, serverEol)) {
										int oldLength = length;
										swapped = FileUtils.replaceBytes(buffer,
												localEol, serverEol, length);
										length = swapped.length;
										type.writeByteStringRange(swapped, 0, length);

										if (!this.realTimeUpload)
											bg.setSize(bg.getSize() + (length - oldLength));
									} else {
										type.writeByteStringRange(buffer, 0, length);
										swapped = new byte[length];
										System.arraycopy(buffer, 0, swapped, 0, length);
									}

									lastStatusCode = 0;

									if (pendingWrites != null) {
										this.sendPacket(type);

										pendingWrites.addElement(new Integer(requestId));

										// Only replies already queued are consumed here, in send
										// order; the first error is kept and the rest are dropped.
										while (packetQueue.size() > 0) {
											try {
												receiveResponse(101, 0,
														((Integer) pendingWrites.elementAt(0)).intValue(),
														"Write remote file");
											} catch (ProtocolException ex) {
												if (theError == null)
													theError = ex;
											} finally {
												pendingWrites.removeElementAt(0);
											}
										}
									} else {
										this.sendRequest(type, (byte) 101, 0,
												"Write remote file");
									}

									bg.setPosition(bg.getPosition() + length);
									bg.addBytesSent(length);

									int pctComplete = bg.getSize() != 0L && !this.realTimeUpload
											? (int) ((double) bg.getBytesSent() / bg.getSize() * 100.0)
											: -1;
									boolean[] stopTransfer = new boolean[] { false };
									this.notifyTransferProgress(0, bg.getLocalPath(),
											bg.getRemotePath(), bg.getBytesSent(),
											pctComplete, swapped, stopTransfer);
									done = stopTransfer[0];
									if (this.realTimeUpload)
										bg.setAgeTimer(new TimePoint().withLimit(this.realTimeUploadAgeLimit));
								}
							} catch (ProtocolException ex) {
								theError = ex;
							} catch (IOException ex2) {
								String message = "Cannot read LocalFile: "
										+ ProtocolException.describe(ex2);
								theError = new ProtocolException(305, message);
							}

							WireBuffer setTimesRequest = null;
							if (done || theError != null) {
								emptyPendingQueue = true;

								// The set-times request is built while the transfer's handle is
								// still set and is sent once the file has been closed.
								if (theError == null && done && this.preserveFileTime) {
									setTimesRequest = buildSetTimesRequest(bg);
								}

								bg.close();

								try {
									// Every outstanding write reply is collected before the remote
									// close, so close is not sent with writes unacknowledged.
									while (pendingWrites != null && pendingWrites.size() > 0) {
										try {
											receiveResponse(101, 0,
													((Integer) pendingWrites.elementAt(0)).intValue(),
													"Write remote file");
										} catch (ProtocolException ex) {
											if (theError == null)
												theError = ex;
										} finally {
											pendingWrites.removeElementAt(0);
										}
									}
									pendingWrites = null;

									this.closeFile(bg.getHandle());
									transferQueue.removeElementAt(i);
								} catch (ProtocolException ex) {
									theError = ex;
								}
							}

							if (theError != null) {
								if (throwErrors)
									throw theError;
								this.notifyFileAction(theError.getCode(),
										theError.getMessage(),
										bg.getLocalPath(), bg.getRemotePath());
							} else if (done) {
								if (setTimesRequest != null) {
									try {
										sendRequest(setTimesRequest, (byte) 101, 0,
												"Set file properties");
									} catch (Exception ex2) {
										onWarning(1100,
												"Failed to set remote file times. ("
														+ ProtocolException.describe(ex2) + ")");
									}
								}
								this.notifyEvent(0, bg.getLocalPath(), bg.getRemotePath());
							}
						}
					}

					int j = 0;
					while (emptyPendingQueue && j < transferQueue.size()) {
						if (((SftpTransfer) transferQueue.get(j)).isClosed()) {
							transferQueue.removeElementAt(j);
							continue;
						}
						j++;
					}

					// After a single file finishes, pendingWrites is null too, so the refill finds
					// no pairs and the loop ends.
					if (pendingWrites == null) {
						this.waitForData(1);
						this.fillTransferQueue(transferQueue);
					}

					if (transferQueue.size() <= 0)
						break;

					throwErrors = throwErrors && transferQueue.size() <= 1;
				}
			} finally {
				this.finishTransfers(transferQueue);
			}
		}
	}

	private WireBuffer buildSetTimesRequest(SftpTransfer file) {
		// From version 4 the times are set on the handle (FSETSTAT); otherwise on the path joined
		// to remotePath (SETSTAT). The local file's modification time is written with flags 56.
		// Any failure is reported as warning 1100, and the packet built so far is still returned.
		WireBuffer packet = null;

		try {
			if (negotiatedVersion >= 4) {
				packet = FileUtils.createPacket((byte) 10);
				packet.writeByteString(file.getHandle());
			} else {
				String path = FileUtils.combinePath(allowBackslashInName,
						remotePath, file.getRemotePath());
				packet = FileUtils.createPacket((byte) 9);
				packet.writeString(path, getEncoding());
			}

			SftpAttributes attrs = new SftpAttributes();
			File source = new File(file.getLocalPath());

			attrs.setFlags(56);
			attrs.setModifiedTime(source.lastModified());

			attrs.readFrom(packet, negotiatedVersion);
		} catch (Exception ex) {
			onWarning(1100, "Failed to set remote file times. ("
					+ ProtocolException.describe(ex) + ")");
		}

		return packet;
	}

	private void checkAbort() {
		// Waits briefly on syncLock so an interrupting thread can take the lock, then raises 301
		// when an abort is pending. The CheckInterrupt property can turn this off.
		if (checkInterrupt) {
			synchronized (syncLock) {
				MapSupport.await(syncLock, 1);
				if (abortRequested)
					throw new ProtocolException(301, "Interrupted.");
			}
		}
	}

	private String addTrailingSlash(String path) {
		// Examples: "/a" becomes "/a/"; "/a/", ".", "..", an empty path, and any path when
		// normalizeRemotePath is off stay as they are.
		return !ByteUtils.isEmpty(path) && normalizeRemotePath
				&& !path.endsWith("/") && !path.endsWith(".")
				&& !path.endsWith("..") ? path + "/" : path;
	}

	private String canonicalizePath(String responseName) {
		// Status 2 is accepted so it can be raised as 1106 with a clearer message. The result
		// always ends with the separator, so later joins with remotePath need no extra slash.
		WireBuffer type = FileUtils.createPacket((byte) 16);

		type.writeString(responseName, getEncoding());

		// Optional control byte for servers that support it.
		if (realPathControlFlag == 2 || realPathControlFlag == 3) {
			type.writeByte((byte) realPathControlFlag);
		}

		WireBuffer callback = sendRequest(type, (byte) 104, 2,
				"Canonicalize path");
		if (lastStatusCode == 2) {
			String msg = "Cannot resolve path \"" + responseName
					+ "\": path does not exist.";
			throw new ProtocolException(1106, msg);
		}

		callback.readInt();
		String path = callback.readString(getEncoding());
		if (!path.endsWith(PathConstants.SEPARATOR))
			path = path + PathConstants.SEPARATOR;
		return path;
	}

	public boolean remoteFileExists() {
		return this.fileExists(this.remoteFile);
	}

	public boolean fileExists(String fileName) {
		// Unconnected means false without asking the server. Otherwise STAT is sent with status 2
		// accepted: a status reply means missing only for 2, an attributes reply means present,
		// and any other status throws.
		if (!this.isConnected())
			return false;
		if (!fileName.startsWith(FileUtils.toPosixSeparator(
				allowBackslashInName, pathSeparator))) {
			fileName = FileUtils.combinePath(allowBackslashInName, remotePath,
					fileName);
		}

		WireBuffer type = FileUtils.createPacket((byte) 17);
		type.writeString(fileName, getEncoding());
		if (negotiatedVersion >= 4)
			type.writeInt(0);
		WireBuffer callback = sendRequest(type, (byte) 105, 2,
				"Get file properties");
		if (getPacketType(callback) == 101)
			return lastStatusCode != 2;
		return getPacketType(callback) == 105;
	}

	public void fetchFileAttributes() {
		// Action 13 stats remoteFile into fileAttributes.
		if (this.useSftpChannel) {
			fileAttributes = channel.getAttributes(false);
		} else {
			this.startAction(13);
		}
	}

	public SftpAttributes getFileAttributes() {
		// Fetches lazily, so the first read after a cache clear costs a server round trip.
		if (fileAttributes == null)
			this.fetchFileAttributes();
		return fileAttributes;
	}

	public void setFileAttributes(SftpAttributes value) {
		fileAttributes = value;
	}

	public String formatTime(long time) {
		// Falls back to the given pattern; fileTimeFormat and useServerFileTime go to FileUtils as
		// well.
		return FileUtils.formatModifiedTime(time, fileTimeFormat,
				"MM/dd/yyyy HH:mm:ss", useServerFileTime);
	}

	private void setLocalFileTime(String path, long modifiedTime,
			long accessTime, long creationTime) {
		File tempFile = new File(path);
		if (modifiedTime > 0L) {
			try {
				tempFile.setLastModified(modifiedTime);
			} catch (Exception ex) {
				onWarning(1100,
						"Failed to set last modified time. (file: " + path
								+ ")");
			}
		}
	}

	@Override
	public void onError(int code, String description) {
		// Errors go only to an SFTP listener; without one they are dropped.
		if (this.listener != null)
			this.listener.onError(code, description);
	}

	// Reassembles length-prefixed SFTP packets from channel data.
	@Override
	protected void onChannelData(ChannelBase channel, WireBuffer data) {
		// The leading int is the byte count in this chunk. Packets can split anywhere. For a
		// 9-byte packet arriving as 6 then 7 bytes, the first chunk fills the 4 length bytes and 2
		// body bytes, and the second completes the body. A completed packet is queued without its
		// prefix and waiters on syncLock are woken.
		int dataLength = data.readInt();
		while (dataLength > 0) {
			switch (parseState) {
			case 0: {
				int toRead = Math.min(dataLength, 4 - lengthBytesRead);
				data.readInto(lengthBuffer, lengthBytesRead, toRead);
				lengthBytesRead += toRead;
				dataLength -= toRead;
				if (lengthBytesRead < 4)
					break;
				packetLength = ByteUtils.readInt(lengthBuffer, 0);
				// A length with the top bit set reads as negative and is rejected: 0xFFFFFFF0 is
				// reported as 4294967280. The length state is reset first so parsing starts over.
				if (packetLength < 0) {
					lengthBytesRead = 0;
					throw new ProtocolException(1105,
							"Received invalid packet length from server ("
									+ (packetLength & 0xFFFFFFFFL) + ").");
				}
				packetBufferPos = 0;
				parseState = 1;
				break;
			}
			default: {
				int toRead = Math.min(dataLength, packetLength - packetBufferPos);
				ensurePacketCapacity(packetBufferPos + toRead);
				data.readInto(packetBuffer, packetBufferPos, toRead);
				packetBufferPos += toRead;
				dataLength -= toRead;
				if (packetBufferPos != packetLength)
					break;
				WireBuffer response = new WireBuffer(packetBuffer, 0,
						packetLength);
				response.resetPosition();
				FileUtils.insertSorted(response, packetQueue);
				lengthBytesRead = 0;
				parseState = 0;
				MapSupport.signalAll(syncLock);
				break;
			}
			}
		}
	}

	// Grows the packet buffer as data arrives, never beyond the packet length.
	private void ensurePacketCapacity(int required) {
		// Doubles the buffer, or grows it to what is needed if more, but never past the packet
		// length. Buffer 32768, packet 50000 and need 40000 give max(65536, 40000), capped to
		// 50000.
		if (required <= packetBuffer.length)
			return;
		long grown = Math.max((long) packetBuffer.length * 2L, (long) required);
		byte[] larger = new byte[(int) Math.min(grown, (long) packetLength)];
		System.arraycopy(packetBuffer, 0, larger, 0, packetBufferPos);
		packetBuffer = larger;
	}

	@Override
	public void onServerMessage(String name, int code, String message,
			String language) {
		if (listener != null) {
			listener.onServerMessage(name, code, message);
		}
	}

	@Override
	protected void onChannelClosed(ChannelBase closedChannel) {
		// Unless logging off, any channel closing drops the whole connection.
		super.onChannelClosed(closedChannel);
		if (!this.loggingOff)
			disconnect(false, false);
	}

	public void addDirectoryEntry(DirectoryEntry entry) {
		// Names in ignoreEntries, compared without regard to case, are neither stored nor
		// reported.
		for (int i = 0; i < ignoreEntries.length; i++) {
			if (entry.getFileName().equalsIgnoreCase(ignoreEntries[i]))
				return;
		}

		directoryEntries.addElement(entry);

		if (listener != null)
			listener.onDirectoryEntry(entry.getLongName(), entry.getFileName(),
					entry.isDirectory(), entry.isSymlink(),
					entry.getSize(), entry.getFileTime());
	}

	@Override
	public void onStatus(int code, String message) {
		if (listener != null) {
			listener.onStatus(code, message);
		}
	}

	public void notifyEvent(int action, String localPath, String remotePath) {
		if (listener != null)
			listener.onTransferComplete(action, localPath, remotePath);
	}

	@Override
	public void onWarning(int code, String message) {
		// Warnings are reported as transfer errors with empty paths.
		notifyFileAction(code, message, "", "");
	}

	public void notifyFileAction(int errorCode, String description,
			String localPath, String remotePath) {
		if (listener != null)
			listener.onTransferError(errorCode, description, localPath, remotePath);
	}

	public void notifyFileStarted(int action, String localPath, String remotePath) {
		if (listener != null)
			listener.onTransferStarted(action, localPath, remotePath);
	}

	public void notifyTransferProgress(int action, String localPath,
			String remotePath, long transferredBytes, int percentDone,
			byte[] data, boolean[] stopTransfer) {
		if (listener != null)
			listener.onTransferProgress(action, localPath, remotePath,
					transferredBytes, percentDone, data, stopTransfer);
	}

	@Override
	public String getExtraInfo() {
		return "";
	}

	@Override
	public void onTransferError(String source, int code, String description,
			String localPath, String remotePath) {
		this.notifyFileAction(code, description, localPath, remotePath);
	}

	@Override
	public void onTransferProgress(String source, int action, String localPath,
			String remotePath, String extra, long transferredBytes,
			int percentDone, byte[] buffer, boolean[] stopTransfer) {
		this.notifyTransferProgress(action, localPath, remotePath,
				transferredBytes, percentDone, buffer, stopTransfer);
	}

	@Override
	public void onTransferStarted(String source, int action, String localPath,
			String remotePath, String extra, String[] fileList) {
		this.notifyFileStarted(action, localPath, remotePath);
	}

	@Override
	public void onTransferComplete(String source, int action, String localPath,
			String remotePath, String extra) {
		this.notifyEvent(action, localPath, remotePath);
	}

	@Override
	public void onDirectoryEntry(String source, DirectoryEntry entry) {
		// Channel listings go through the same ignore filter and listener event as this client's
		// own listings.
		this.addDirectoryEntry(entry);
	}

	// Events that this client does not handle.
	@Override
	public void onOperationStarted(String source, int op, String reason,
			String from, String to, String data) {
	}

	@Override
	public void onOperationEnded(String source, int op, String reason,
			String from, String to, String data) {
	}

	@Override
	public void onOperationFailed(String source, int op, String reason,
			String from, String to, String data) {
	}

	@Override
	public void onRequestStarted(String source, int op, String reason,
			String description, String data) {
	}

	@Override
	public void onRequestEnded(String source, int op, String reason,
			String from, String data) {
	}

	@Override
	public void onCommand(String source, int op, String description,
			String from) {
	}

	@Override
	public void onReply(String source, int op, String description,
			String from) {
	}

	@Override
	public void onItemProcessed(String source, int op, String description,
			String from, String to) {
	}

	@Override
	public void onMessageSent(String source, int op, String description,
			String from, String recipients, String subject) {
	}

	@Override
	public void onMessageReceived(String source, int op, String description,
			String from, String recipients) {
	}
}
