/*
 * Serves the SFTP subsystem over one SSH channel of a server connection. Channel data is
 * reassembled into length-prefixed packets and dispatched by type byte to a handler. The handler
 * parses the request, runs the file operation and answers with a status, handle, data, name or
 * attribute packet. Each operation resolves the client path against the session's current
 * directory and raises a before and an after notification through the owning SftpServer, which may
 * change the status code or supply data. It touches the local disk only when a home directory is
 * set; otherwise handles are virtual. Open handles live in a table keyed by generated ids, and a
 * shared lock serializes request processing and outgoing packets.
 */
package IxriRo;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;

/**
 * Internal SFTP session handler for <see cref="SftpServer"/>. 
 */
public class SftpSession extends SshServerConnection implements SftpFileOperations
{
	/**
	 * Shared empty default, so the extension list handed out by getExtensions is never null.
	 */
	private static final String[] EMPTY_STRINGS = new String[0];
	private SftpServer sftpServer = null;
	private int maxProtocolVersion;
	private int protocolVersion;
	protected String channelName = "";
	/**
	 * True while one thread is writing a packet to the channel; sendPacket waits on it so two
	 * replies never interleave on the wire.
	 */
	private boolean packetPending = false;
	/**
	 * The 4-byte length prefix can arrive split across several channel data chunks, so its bytes
	 * are gathered here and counted in lengthBytesRead.
	 */
	private byte[] lengthBuffer = new byte[4];
	private int lengthBytesRead = 0;
	private int packetLength = 0;
	/**
	 * Body buffer reused for every packet; ensurePacketCapacity replaces it with a larger array
	 * when a body does not fit.
	 */
	private byte[] packetBuffer = new byte[4096];
	private int packetBytesRead = 0;
	/**
	 * Parser state for receiveData: 0 while the length prefix is incomplete, 1 while the body is
	 * being collected.
	 */
	private int readState = 0;
	/**
	 * Set while handleKexPacket dispatches a request, so a second request waits until the first
	 * one has finished.
	 */
	private boolean processing = false;
	private String languageTag = "";
	private String errorMessage = "";
	private String ownerOverride = "";
	/**
	 * Bytes exchanged with the application during read and write notifications; read compares the
	 * array reference before and after its notification to see whether the application supplied
	 * data.
	 */
	private byte[] fileData = EMPTY_BYTES;
	private String homeDirectory = "";
	/**
	 * Maps handle id strings to OpenFileHandle objects for every open file and directory.
	 */
	private Hashtable openHandles = new Hashtable();
	/**
	 * Incremented under the lock by nextHandleId, so generated ids run "1", "2", "3" and so on.
	 */
	private int handleCounter = 0;
	/**
	 * Listing the application may supply while a directory is being opened; extensionsSet records
	 * whether setExtensions was called during that notification.
	 */
	private String[] extensions = EMPTY_STRINGS;
	private String currentDirectory = "";
	private String sessionId2 = "";
	/**
	 * One-shot text for the next status reply; sendStatus clears it after use, so it never leaks
	 * into a later reply.
	 */
	private String statusMessage = "";
	private boolean extensionsSet = false;
	private boolean restrictToHome = false;
	private boolean followLinks = false;
	private boolean syncOnWrite = true;
	private boolean forceDelete = false;
	/**
	 * Also caps how many entries handleReadDir packs into one name reply.
	 */
	private int maxHandles = 200;

	SftpSession(Object server, Socket socket, String channelName)
	{
		super(server, socket, channelName);
		// sftpServer stays null for any other server object, and every notify method then skips
		// the event.
		if (server != null && (server instanceof SftpServer))
		{
			this.sftpServer = (SftpServer)(server);
		}
	}

	public void setMaxProtocolVersion(int value)
	{
		this.maxProtocolVersion = value;
	}

	public int getProtocolVersion()
	{
		return this.protocolVersion;
	}

	public String getChannelName()
	{
		return this.channelName;
	}

	public void setChannelName(String value)
	{
		this.channelName = value;
	}

	public String getErrorMessage()
	{
		return this.errorMessage;
	}

	public void setErrorMessage(String message)
	{
		this.errorMessage = message;
	}

	public byte[] getFileData()
	{
		return this.fileData;
	}

	public void setFileData(byte[] data)
	{
		// A null array counts as length 0 and ends up as the shared empty array.
		setFileDataRange(data, 0, data != null ? data.length : 0);
	}

	public void setFileDataRange(byte[] data, int offset, int length)
	{
		// Null data or zero length stores EMPTY_BYTES rather than null, so readers of fileData can
		// always take its length.
		if (data != null && length != 0)
		{
			this.fileData = ByteCodec.copyRange(data, offset, length);
		}
		else
		{
			this.fileData = EMPTY_BYTES;
		}
	}

	public String[] getExtensions()
	{
		return this.extensions;
	}

	public void setExtensions(String[] names)
	{
		// Marks that a listing was supplied; openDirectory clears this flag before its finishing
		// notification to detect a listing given there.
		this.extensionsSet = true;
		this.extensions = (names != null) ? names : EMPTY_STRINGS;
	}

	public String getHomeDirectory()
	{
		return this.homeDirectory;
	}

	public void setHomeDirectory(String path)
	{
		// An empty path clears the home directory, which sends every file operation down its
		// virtual branch because hasHomeDirectory then returns false.
		if (path.length() > 0)
		{
			File file = new File(path);
			try
			{
				path = file.getCanonicalPath();
				// Drops one trailing separator but keeps a one-character path, so "/" stays "/".
				if ((path.endsWith("\\") || path.endsWith("/")) && path.length() > 1)
				{
					path = path.substring(0, path.length() - 1);
				}
			}
			catch (IOException e)
			{
				// The IOException is rethrown as ProtocolException, which this method can throw
				// without a throws clause.
				throw new ProtocolException(e);
			}
		}
		this.homeDirectory = path;
	}

	public boolean hasHomeDirectory()
	{
		return (this.homeDirectory.length() > 0);
	}

	public boolean isRestrictToHome()
	{
		return this.restrictToHome;
	}

	public void setRestrictToHome(boolean value)
	{
		this.restrictToHome = value;
	}

	public boolean isFollowLinks()
	{
		return this.followLinks;
	}

	public void setFollowLinks(boolean value)
	{
		this.followLinks = value;
	}

	public String getCurrentDirectory()
	{
		return this.currentDirectory;
	}

	public void setCurrentDirectory(String path)
	{
		// The given path is joined onto "/" before it is stored; resolveVirtualPath joins relative
		// client paths onto this value.
		this.currentDirectory = FileUtils.joinPath("/", path, true);
	}

	private String nextHandleId()
	{
		// Ids are generated under the lock, so concurrent opens never receive the same id.
		synchronized (lock)
		{
			return "" + (++this.handleCounter);
		}
	}

	public String getSessionId2()
	{
		return this.sessionId2;
	}

	public void setSessionId(String value)
	{
		this.sessionId2 = value;
	}

	public String getOwnerOverride()
	{
		return this.ownerOverride;
	}

	public void setOwnerOverride(String value)
	{
		this.ownerOverride = value;
	}

	public int getMaxHandles()
	{
		return this.maxHandles;
	}

	public void setMaxHandles(int value)
	{
		this.maxHandles = value;
	}

	public String getStatusMessage()
	{
		return this.statusMessage;
	}

	public void setStatusMessage(String message)
	{
		this.statusMessage = message;
	}

	public boolean isTransportAlive()
	{
		return sftpServer.isAlive();
	}

	/**
	 * Waits until no other packet is in flight and the channel is ready, then writes outside the
	 * lock so other threads can queue behind the pending flag.
	 */
	private void sendPacket(WireBuffer packet)
	{
		synchronized (lock)
		{
			while (packetPending)
			{
				waitForSignal();
			}

			if (!packetPending)
			{
				while (!isChannelReady())
				{
					waitForSignal();
				}
			}

			packetPending = true;
		}

		try
		{
			// Fills the reserved length prefix with the size after those 4 bytes, e.g. a 13-byte
			// buffer gets the value 9.
			packet.setInt(0, packet.getLength() - 4);
			this.writeChannelBlockingRange(this.findChannel(), packet.getBuffer(), 0, packet.getLength());
		}
		finally
		{
			// Runs even when the write throws, so the pending flag is always cleared and waiting
			// senders are woken.
			this.tracePacket(packet, true);
			synchronized (lock)
			{
				packetPending = false;
				MapSupport.signalAll(lock);
			}
		}
	}

	protected ChannelBase findChannel()
	{
		// Null when no channel name is set; onChannelClosed clears the name when the SFTP channel
		// closes.
		if (this.channelName != null && this.channelName.length() != 0)
		{
			return sftpServer.getChannel(this.channelName);
		}
		return null;
	}

	protected byte handleServiceRequest(WireBuffer packet)
	{
		// Reads the type byte at absolute offset 0 regardless of the read position; receiveData
		// has already consumed it, and handlers call this to tell sibling packet types apart.
		return packet.getByte(0);
	}

	private WireBuffer newSftpPacket(byte type)
	{
		WireBuffer packet = new WireBuffer();
		// Placeholder for the length prefix, which sendPacket overwrites once the packet is
		// complete.
		packet.writeInt(0);
		packet.writeByte(type);
		return packet;
	}

	private String[] readNameList(WireBuffer packet)
	{
		int count = 0;
		// First pass only walks the length prefixes to count strings without consuming them, e.g.
		// bytes 0,0,0,1,'a',0,0,0,2,'b','c' step by 5 and then 6, giving a count of 2.
		for (int index = packet.getPosition(); index < packet.getLength(); index += (4 + packet.getIntAt(index)))
		{
			count++;
		}

		String[] list = new String[count];
		for (int index = 0; index < count; index++)
		{
			list[index] = packet.readString("UTF8");
		}
		return list;
	}

	private void sendStatus(int requestId, int statusCode)
	{
		// Without a custom message, the standard text for the status code from
		// FileUtils.errorMessage is used.
		if (this.statusMessage.length() == 0)
		{
			this.statusMessage = FileUtils.errorMessage(statusCode);
		}

		WireBuffer packet = newSftpPacket((byte) 101);
		packet.writeInt(requestId);
		packet.writeInt(statusCode);
		packet.writeString(this.statusMessage, "UTF8");
		// Cleared right after use so a message set for this reply does not carry into the next
		// one.
		this.statusMessage = "";
		packet.writeString(this.languageTag);
		this.sendPacket(packet);
	}

	private void writeDirEntry(WireBuffer packet, SftpAttributes attrs, String ownerValue, String fileName)
	{
		packet.writeString(fileName, "UTF8");
		// Protocol 3 and below carry a long name after the file name; later versions send the file
		// name and attributes only.
		if (protocolVersion <= 3)
		{
			// A non-empty owner override, which getAttributes resets before each stat
			// notification, is sent verbatim as the long name.
			if (ownerValue.length() > 0)
			{
				packet.writeString(ownerValue, "UTF8");
			}
			else
			{
				String mask = "MMM d HH:mm";
				String line = fileName;
				if (attrs != null)
				{
					// Builds an ls-style line: permissions, link count 1, uid and gid text or "0"
					// when empty, size, date and name.
					line = "" + attrs.getPermissionString() + " 1";
					line = line + " " + (attrs.getUidText().length() > 0 ? attrs.getUidText() : "0");
					line = line + " " + (attrs.getGroupText().length() > 0 ? attrs.getGroupText() : "0");
					line = line + " " + attrs.getSize();
					Date value = new Date(attrs.getAccessTimeNanos());
					long delta = new Date().getTime() - value.getTime();
					// 15552000000 ms is 180 days; dates older than that or in the future show the
					// year instead of the time when the server enables it.
					if (this.sftpServer != null && this.sftpServer.useYearInOldDates() && (delta < 0 || delta > 15552000000l))
					{
						mask = "MMM dd yyyy";
					}
					line = line + " " + TimePoint.formatDate(new Date(attrs.getAccessTimeNanos()), mask) + " " + fileName;
				}
				packet.writeString(line, "UTF8");
			}
		}

		// A null attrs writes an empty attribute block, so the entry layout stays valid.
		if (attrs == null)
		{
			attrs = new SftpAttributes();
		}
		// Serializes the attributes into the packet for the negotiated version, the same call
		// handleStat uses to fill its attribute reply.
		attrs.readFrom(packet, protocolVersion);
	}

	private void applyFileTypeBits(SftpAttributes attrs)
	{
		// Every attribute set sent to the client gets these flags before its file type is
		// considered.
		attrs.setFlags(4799);
		// Protocol 3 and below have no separate type field, so types 2, 1 and 3 are folded into
		// the permission bits instead.
		if (this.protocolVersion <= 3)
		{
			if (attrs.getFileType() == 2)
			{
				attrs.setPermissionsOctalSource(attrs.getPermissionsOctalSource() | 16384);
			}

			if (attrs.getFileType() == 1)
			{
				attrs.setPermissionsOctalSource(attrs.getPermissionsOctalSource() | 32768);
			}

			if (attrs.getFileType() == 3)
			{
				attrs.setPermissionsOctalSource(attrs.getPermissionsOctalSource() | 40960);
			}
		}
	}

	@Override
	public void tracePacket(WireBuffer packet, boolean sent)
	{
		// Logging costs a packet description, so it only happens above level 1, and level 3 or
		// more asks for extra detail.
		if (this.getLogLevel() > 1)
		{
			String summary = SftpClient.describePacket(packet, sent, this.getLogLevel() > 2, this.isLogSftpFileData());
			this.logAt(this.getLogLevel(), summary, "Info");
		}
	}

	protected void handleKexPacket(WireBuffer packet)
	{
		// Claims the processing flag under the lock and otherwise waits for a signal, so requests
		// on this session are handled one at a time.
		while (true)
		{
			synchronized (lock)
			{
				if (!processing)
				{
					processing = true;
					break;
				}
			}
			waitForSignal();
		}

		// Reset per request so an error text from an earlier request is not reported again.
		this.errorMessage = "";
		try
		{
			this.tracePacket(packet, false);
			switch (this.handleServiceRequest(packet))
			{
			case (byte) 1:
				this.handleInit(packet);
				break;
			case (byte) 3:
				this.handleOpen(packet);
				break;
			case (byte) 5:
				this.handleRead(packet);
				break;
			case (byte) 6:
				this.handleWrite(packet);
				break;
			case (byte) 16:
				this.handleRealpath(packet);
				break;
			case (byte) 18:
				this.handleRename(packet);
				break;
			case (byte) 7:
			case (byte) 8:
			case (byte) 17:
				// Types 7, 8 and 17 share one handler; handleStat checks for type 8 to treat the
				// path string as a handle id.
				this.handleStat(packet);
				break;
			case (byte) 4:
				this.handleClose(packet);
				break;
			case (byte) 9:
			case (byte) 10:
				this.handleSetStat(packet);
				break;
			case (byte) 11:
				this.handleOpenDir(packet);
				break;
			case (byte) 12:
				this.handleReadDir(packet);
				break;
			case (byte) 13:
				this.handleRemove(packet);
				break;
			case (byte) 14:
				this.handleMkdir(packet);
				break;
			case (byte) 15:
				this.handleRmdir(packet);
				break;
			case (byte) 200:
				this.handleExtended(packet);
				break;
			default:
				this.logInfo("Received unsupported SFTP packet type: " + this.handleServiceRequest(packet) + ".");
				// The request id still has to be read so the client can match the status 8 reply
				// to its request.
				this.sendStatus(packet.readInt(), 8);
				break;
			}
		}
		finally
		{
			// Cleared in finally so an exception in a handler does not block every later request.
			synchronized (lock)
			{
				processing = false;
			}
		}
	}

	protected void handleInit(WireBuffer packet)
	{
		// The init request carries the client's version directly, with no request id before it.
		int version = packet.readInt();
		if (version <= 0)
		{
			version = 1;
		}
		// Takes the lower of the two versions, e.g. client 6 and maximum 4 give 4; a client value
		// of 0 or less counts as 1.
		this.protocolVersion = Math.min(version, this.maxProtocolVersion);
		this.logInfo("Negotiated SFTP protocol draft version: " + this.protocolVersion);
		WireBuffer reply = this.newSftpPacket((byte) 2);
		reply.writeInt(this.protocolVersion);
		// The newline extension pair is only added for versions above 3.
		if (this.sftpServer != null && this.protocolVersion > 3)
		{
			reply.writeString("newline");
			reply.writeString(this.sftpServer.getNewline());
		}
		this.sendPacket(reply);
	}

	protected void handleRealpath(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		int mode = 1;
		String[] names = EMPTY_STRINGS;
		// The control byte and compose-path list are optional trailing fields; when absent, mode
		// stays 1 and no names are appended.
		if (packet.remaining() > 0)
		{
			mode = (int) packet.readByte();
		}

		if (packet.remaining() > 0)
		{
			names = this.readNameList(packet);
		}

		// Single-element arrays act as out-parameters for the path resolution and attribute calls.
		int[] code = new int[]{0};
		String[] resolved = new String[]{""};
		SftpAttributes attrs = new SftpAttributes();
		// resolvePath may let the application rewrite both the resolved path and the status code.
		this.resolvePath(path, mode, names, resolved, code);
		if (code[0] == 0)
		{
			this.getAttributes(resolved[0], false, 0, attrs, code);
			// Mode 3 requires the path to exist, so a failed stat answers status 2; in other modes
			// the resolved name is returned even if the stat failed.
			if (mode == 3 && code[0] != 0)
			{
				this.sendStatus(requestId, 2);
				return;
			}
			WireBuffer reply = this.newSftpPacket((byte) 104);
			reply.writeInt(requestId);
			// A realpath reply always carries exactly one name entry.
			reply.writeInt(1);
			this.writeDirEntry(reply, attrs, this.ownerOverride, resolved[0]);
			this.sendPacket(reply);
		}
		else
		{
			this.sendStatus(requestId, code[0]);
		}
	}

	protected void handleOpenDir(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		String[] value = new String[]{""};
		int[] code = new int[]{0};
		// On success value[0] holds the id of the registered directory handle.
		this.openDirectory(path, value, code);
		if (code[0] == 0)
		{
			WireBuffer reply = this.newSftpPacket((byte) 102);
			reply.writeInt(requestId);
			reply.writeString(value[0]);
			this.sendPacket(reply);
			return;
		}
		this.sendStatus(requestId, code[0]);
	}

	protected void handleClose(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String handleId = packet.readString();
		int[] code = new int[]{0};
		this.closeHandle(handleId, code);
		// A status reply is sent in every case, with 0 when the close succeeded and 9 for an
		// unknown handle.
		this.sendStatus(requestId, code[0]);
	}

	protected void handleReadDir(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String handleId = packet.readString();
		int[] code = new int[]{0};
		String[] fileNames = new String[]{""};
		// Entries are collected first so the reply can state its count before the entries are
		// written.
		SftpAttributes[] attrs = new SftpAttributes[this.maxHandles];
		String[] names = new String[this.maxHandles];
		String[] ownerValue = new String[this.maxHandles];
		int count = this.maxHandles;
		for (int index = 0; index < this.maxHandles; index++)
		{
			attrs[index] = new SftpAttributes();
			this.readDirEntry(handleId, fileNames, attrs[index], code);
			names[index] = fileNames[0];
			ownerValue[index] = this.ownerOverride;
			// Code 1 marks the end of the listing and 9 a bad handle; the entry that failed is not
			// counted, e.g. three remaining entries give count 3.
			if (code[0] == 1 || code[0] == 9)
			{
				count = index;
				break;
			}
		}

		// Once a listing is exhausted the next request collects nothing and answers with the
		// status code, normally 1, so the client sees the end of the listing.
		if (count > 0)
		{
			WireBuffer reply = this.newSftpPacket((byte) 104);
			reply.writeInt(requestId);
			reply.writeInt(count);
			for (int index = 0; index < count; index++)
			{
				this.writeDirEntry(reply, attrs[index], ownerValue[index], names[index]);
			}
			this.sendPacket(reply);
			return;
		}
		this.sendStatus(requestId, code[0]);
	}

	protected void handleStat(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		// Only versions above 3 send a flags field; older clients get the value 65535.
		int flags = 65535;
		if (this.protocolVersion > 3)
		{
			flags = packet.readInt();
		}

		boolean isSymLink = this.handleServiceRequest(packet) == 8;
		int[] code = new int[]{0};
		SftpAttributes attrs = new SftpAttributes();
		this.getAttributes(path, isSymLink, flags, attrs, code);
		if (code[0] == 0)
		{
			WireBuffer reply = this.newSftpPacket((byte) 105);
			reply.writeInt(requestId);
			attrs.readFrom(reply, this.protocolVersion);
			this.sendPacket(reply);
			return;
		}
		this.sendStatus(requestId, code[0]);
	}

	protected void handleSetStat(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		// For type 10 the path string is a handle id, which setAttributes looks up in the handle
		// table.
		boolean isHandle = this.handleServiceRequest(packet) == 10;
		// The attributes follow the path in the packet and are parsed according to the negotiated
		// version.
		SftpAttributes attrs = new SftpAttributes(packet, this.protocolVersion);
		int[] code = new int[]{0};
		this.setAttributes(path, isHandle, attrs, code);
		this.sendStatus(requestId, code[0]);
	}

	protected void handleMkdir(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		SftpAttributes attrs = new SftpAttributes(packet, this.protocolVersion);
		int[] code = new int[]{0};
		this.makeDirectory(path, attrs, code);
		this.sendStatus(requestId, code[0]);
	}

	protected void handleRename(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String oldPath = packet.readString("UTF8");
		String newPath = packet.readString("UTF8");
		int mode = 0;
		// Only versions above 4 carry a rename flags field; older clients get mode 0.
		if (this.protocolVersion > 4)
		{
			mode = packet.readInt();
		}

		int[] code = new int[]{0};
		this.rename(oldPath, newPath, mode, code);
		this.sendStatus(requestId, code[0]);
	}

	protected void handleRemove(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		int[] code = new int[]{0};
		this.removeFile(path, code);
		this.sendStatus(requestId, code[0]);
	}

	protected void handleRmdir(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		int[] code = new int[]{0};
		this.removeDirectory(path, code);
		this.sendStatus(requestId, code[0]);
	}

	protected void handleOpen(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String path = packet.readString("UTF8");
		int access = 0;
		// Versions 5 and up put a desired-access field before the open flags.
		if (protocolVersion >= 5)
		{
			access = packet.readInt();
		}
		int openFlags = packet.readInt();
		SftpAttributes attributes = new SftpAttributes(packet, this.protocolVersion);
		int[] code = new int[]{0};
		String[] value = new String[]{""};
		this.openFile(path, access, openFlags, attributes, value, code);
		if (code[0] == 0)
		{
			WireBuffer reply = this.newSftpPacket((byte) 102);
			reply.writeInt(requestId);
			reply.writeString(value[0]);
			this.sendPacket(reply);
			return;
		}
		this.sendStatus(requestId, code[0]);
	}

	protected void handleRead(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String handleId = packet.readString();
		long offset = packet.readLong();
		int length = packet.readInt();
		int[] code = new int[]{0};
		// A negative length cannot size the data array, so the request fails with status 4.
		if (length < 0)
		{
			this.sendStatus(requestId, 4);
			return;
		}
		OpenFileHandle target = this.findHandle(handleId);
		// read answers 9 to an unknown or directory handle, and the application supplies a virtual
		// handle's data, so a read from one returns at most 256 KiB; the client asks again for the rest
		if (target == null || target.isDirectory())
		{
			length = 0;
		}
		else if (target.isVirtual())
		{
			length = java.lang.Math.min(length, 262144);
		}
		// For a local file the length is cut to the bytes left after the offset, e.g. a 1000-byte
		// file read at offset 900 for 4096 bytes gives 100, and any offset past the end gives 0.
		if (target != null && !target.isVirtual() && !target.isDirectory() && !ByteCodec.isNullOrEmpty(target.getLocalPath()))
		{
			long available = new File(target.getLocalPath()).length() - java.lang.Math.max(offset, 0l);
			if (available < length)
			{
				length = (int) java.lang.Math.max(available, 0l);
			}
		}
		byte[] data = new byte[length];
		// read can return a different count than requested when the application supplies the data,
		// so only bytesRead bytes are sent.
		int bytesRead = this.read(handleId, offset, length, data, code);
		if (code[0] == 0)
		{
			WireBuffer reply = this.newSftpPacket((byte) 103);
			reply.writeInt(requestId);
			reply.writeBytes(data, 0, bytesRead);
			this.sendPacket(reply);
		}
		else
		{
			this.sendStatus(requestId, code[0]);
		}
	}

	protected void handleWrite(WireBuffer packet)
	{
		int requestId = packet.readInt();
		String handleId = packet.readString();
		long offset = packet.readLong();
		// The data is length-prefixed in the packet and is passed to write whole.
		byte[] data = packet.readBytes();
		int[] code = new int[]{0};
		this.write(handleId, data, offset, code);
		this.sendStatus(requestId, code[0]);
	}

	protected void handleExtended(WireBuffer packet)
	{
		int rid = 0;
		String ext = "";
		String path = "";
		rid = packet.readInt();
		ext = packet.readString();
		// Only four extensions are served: check-file and md5-hash, each by handle or by name; any
		// other name gets status 8.
		if (!ext.equals("check-file-handle") && !ext.equals("check-file-name") && !ext.equals("md5-hash-handle") && !ext.equals("md5-hash"))
		{
			this.sendStatus(rid, 8);
			return;
		}
		String algo = "";
		path = packet.readString();
		boolean md5 = ext.equals("md5-hash-handle") || ext.equals("md5-hash");
		// For the handle variants the string read as path is a handle id; for the name variants it
		// is a client path.
		boolean handleMode = ext.equals("check-file-handle") || ext.equals("md5-hash-handle");
		long fileSize = 0l;
		String localPath = null;
		if (handleMode)
		{
			OpenFileHandle handle = this.findHandle(path);
			if (handle == null)
			{
				this.sendStatus(rid, 9);
				return;
			}
			else
			{
				if (handle.isDirectory())
				{
					this.sendStatus(rid, 24);
					return;
				}
				localPath = handle.getLocalPath();
				if (ByteCodec.isNullOrEmpty(localPath))
				{
					this.sendStatus(rid, 8);
					return;
				}
				else
				{
					fileSize = new File(localPath).length();
				}
			}
		}
		else
		{
			// Name variants hash the local file, so they need a home directory to map the path
			// onto.
			if (!this.hasHomeDirectory())
			{
				this.sendStatus(rid, 8);
				return;
			}
			localPath = this.resolveLocalPath(path);
			File file = new File(localPath);
			if (file.isDirectory())
			{
				this.sendStatus(rid, 24);
				return;
			}
			else if (!file.exists())
			{
				this.sendStatus(rid, 10);
				return;
			}
			else
			{
				fileSize = file.length();
			}
		}

		if (md5)
		{
			algo = "md5";
		}
		else
		{
			// The client's list is scanned in order and its first supported entry wins; the commas
			// around each name stop partial matches, so "sha" does not match "sha256".
			String[] list = ByteCodec.split(packet.readString(), ",");
			for (int index = 0; index < list.length; index++)
			{
				if (",sha256,sha224,sha384,sha512,sha1,md5,".indexOf("," + list[index] + ",") >= 0)
				{
					algo = list[index];
					break;
				}
			}
		}

		if (algo.length() == 0)
		{
			this.statusMessage = "Unsupported hash algorithms proposed. Supported hash algorithms: sha256,sha224,sha384,sha512,sha1,md5";
			this.sendStatus(rid, 4);
			return;
		}
		long offset = packet.readLong();
		long length = packet.readLong();
		// Length 0 means up to the end of the file, e.g. size 10000 and offset 4000 give 6000.
		if (length == 0l)
		{
			length = fileSize - offset;
		}
		if ((offset + length) > fileSize)
		{
			this.statusMessage = "Hash data more than file size.";
			this.sendStatus(rid, 4);
			return;
		}

		ByteQueue queue = new ByteQueue();
		WireBuffer reply;
		if (md5)
		{
			String inputHash = packet.readString();
			// An empty file has no first block to compare against, so the request is refused with
			// status 8.
			if (fileSize == 0l)
			{
				this.sendStatus(rid, 8);
				return;
			}
			// The client's hash of the first block must match before the requested range is hashed
			int headerSize = (fileSize < 2048l) ? (int)(fileSize) : 2048;
			try
			{
				queue.append(FileUtils.computeHash(localPath, 0l, headerSize, algo));
			}
			catch (Exception e)
			{
				this.sendStatus(rid, 4);
				return;
			}

			if (inputHash.equals(queue.toHexString()))
			{
				try
				{
					queue.replace(FileUtils.computeHash(localPath, offset, length, algo));
				}
				catch (Exception e)
				{
				}
			}
			else
			{
				// On a mismatch the reply carries an empty hash string instead of the range hash.
				queue.clear();
			}
			reply = this.newSftpPacket((byte) 201);
			reply.writeInt(rid);
			reply.writeString("md5-hash");
			reply.writeString(queue.toHexString());
		}
		else
		{
			int blockSize = packet.readInt();
			try
			{
				// Rounds up to whole blocks, e.g. length 10000 and block size 4096 give 3 blocks,
				// the last covering 1808 bytes; block size 0 hashes the whole range once.
				int blocks = (blockSize == 0) ? 1 : (int)(((length + blockSize) - 1) / blockSize);
				for (int index = 0; index < blocks; index++)
				{
					if (index == (blocks - 1))
					{
						queue.append(FileUtils.computeHash(localPath, offset + ((long) index * blockSize), length - ((long) index * blockSize), algo));
					}
					else
					{
						queue.append(FileUtils.computeHash(localPath, offset + ((long) index * blockSize), blockSize, algo));
					}
				}
			}
			catch (Exception e)
			{
				this.sendStatus(rid, 4);
				return;
			}
			reply = this.newSftpPacket((byte) 201);
			reply.writeInt(rid);
			reply.writeString(algo);
			// The per-block hashes are sent concatenated in binary, while the md5 reply uses hex
			// text.
			reply.writeString(queue.toBinary());
		}
		this.sendPacket(reply);
	}

	@Override
	protected ChannelBase createChannel(SshTransport result, String protocol, String errorHandler)
	{
		// Without a configured channel name, creating the channel is left to the base connection.
		if (ByteCodec.isNullOrEmpty(this.channelName))
		{
			return super.createChannel(result, protocol, errorHandler);
		}
		SftpChannel channel = new SftpChannel(result, protocol, errorHandler);
		// The channel gets this session's version cap and the server's newline bytes.
		channel.setBufferSize(4096);
		channel.setMaxProtocolVersion(this.maxProtocolVersion);
		channel.setNewlineBytes(ByteCodec.toBytes(this.sftpServer.getNewline()));
		return channel;
	}

	@Override
	protected void onChannelClosed(ChannelBase channel)
	{
		// Forgetting the name makes findChannel return null and sends later data on other channels
		// to the base handler.
		if (this.channelName.equalsIgnoreCase(channel.getName()))
		{
			this.channelName = "";
		}
		super.onChannelClosed(channel);
	}

	@Override
	protected void onChannelData(ChannelBase channel, WireBuffer packet)
	{
		// Only data on the SFTP channel feeds the packet parser; other channels go to the
		// superclass.
		if (!this.channelName.equals(channel.getName()))
		{
			super.onChannelData(channel, packet);
			return;
		}
		this.handleData(packet.readBytes());
	}

	private int copyBytes(byte[] src, int srcOffset, byte[] dst, int dstOffset, int length)
	{
		// Copies no more than the source holds after srcOffset, and returns that count so the
		// caller can advance.
		int copied = java.lang.Math.min(src.length - srcOffset, length);
		System.arraycopy(src, srcOffset, dst, dstOffset, copied);
		return copied;
	}

	protected void handleData(byte[] data)
	{
		this.receiveData(data);
	}

	private void ensurePacketCapacity(int needed)
	{
		if (needed > this.packetBuffer.length)
		{
			// Grows to twice the old size or the needed size, whichever is larger, but never
			// beyond the packet length, e.g. 4096 bytes with 5000 needed and a 10000-byte packet
			// give 8192.
			int size = (int) java.lang.Math.min((long) this.packetLength, java.lang.Math.max((long) this.packetBuffer.length * 2, (long) needed));
			byte[] buffer = new byte[size];
			// Only the bytes already received are carried over into the new buffer.
			System.arraycopy(this.packetBuffer, 0, buffer, 0, this.packetBytesRead);
			this.packetBuffer = buffer;
		}
	}

	protected void processBufferedPacket()
	{
		// More than 21 bytes means a whole write header plus something; type, id, handle length,
		// offset and data length take 21 bytes with an empty handle.
		if (this.packetBytesRead > 21)
		{
			WireBuffer reply = new WireBuffer(this.packetBuffer, 0, this.packetBytesRead);
			if (reply.readByte() == 6)
			{
				// Skips request id, handle and offset to reach the data length field.
				reply.readInt();
				reply.readString();
				reply.readLong();
				// Overwrites the data length with the bytes actually received, so handleWrite
				// reads only what arrived.
				reply.setInt(reply.getPosition(), this.packetBytesRead - reply.getPosition() - 4);
				// Position 1 skips the type byte, matching what receiveData does before dispatch.
				reply.setPosition(1);
				handleKexPacket(reply);
			}
		}
	}

	protected void receiveData(byte[] data)
	{
		int position = 0;
		int remaining = data.length;
		while (remaining > 0)
		{
			// State 0 collects the 4-byte length prefix, any other state collects the packet body
			switch (this.readState)
			{
			case 0:
				int length = java.lang.Math.min(remaining, 4 - this.lengthBytesRead);
				position += this.copyBytes(data, position, this.lengthBuffer, this.lengthBytesRead, length);
				this.lengthBytesRead += length;
				remaining -= length;
				if (this.lengthBytesRead < 4)
				{
					break;
				}
				this.packetLength = ByteCodec.readInt(this.lengthBuffer, 0);
				if (this.packetLength < 0)
				{
					// Resetting the prefix count lets the next chunk start a fresh length before
					// the exception leaves this method.
					this.lengthBytesRead = 0;
					throw new ProtocolException(-1, "Invalid SFTP packet length: " + this.packetLength + ".");
				}
				this.packetBytesRead = 0;
				this.readState = 1;
				break;
			default:
				// Copies only up to the end of the current packet; bytes after it stay in data for
				// the next loop pass.
				int bytesToCopy = java.lang.Math.min(remaining, this.packetLength - this.packetBytesRead);
				this.ensurePacketCapacity(this.packetBytesRead + bytesToCopy);
				position += this.copyBytes(data, position, this.packetBuffer, this.packetBytesRead, bytesToCopy);
				this.packetBytesRead += bytesToCopy;
				remaining -= bytesToCopy;
				if (this.packetBytesRead == this.packetLength)
				{
					WireBuffer packet = new WireBuffer(this.packetBuffer, 0, this.packetLength);
					// Consumes the type byte so handlers start reading at the request id;
					// handleServiceRequest still reads the type at offset 0.
					packet.readByte();
					// The parser is reset before dispatch, so it starts clean on the next packet
					// even if the handler throws.
					this.lengthBytesRead = 0;
					this.readState = 0;
					this.handleKexPacket(packet);
				}
				break;
			}
		}
	}

	private void registerHandle(OpenFileHandle handle)
	{
		synchronized (lock)
		{
			// Assigns a fresh sequential id and stores the handle under it.
			handle.setId(this.nextHandleId());
			MapSupport.put(this.openHandles, handle.getId(), handle);
		}
	}

	private void registerHandleWithId(OpenFileHandle handle, String id)
	{
		synchronized (lock)
		{
			// Uses an id chosen by openFile or the application instead of a generated one.
			handle.setId(id);
			MapSupport.put(this.openHandles, handle.getId(), handle);
		}
	}

	protected OpenFileHandle findHandle(String id)
	{
		return (OpenFileHandle)(MapSupport.get(this.openHandles, id));
	}

	/**
	 * Closes the first open handle whose local path equals path exactly; returns false when none
	 * matches or close throws.
	 */
	public boolean closeHandleByName(String path)
	{
		ValueSource en = MapSupport.keys(this.openHandles);
		while (en.isReady())
		{
			Object key = en.getValue();
			OpenFileHandle handle = (OpenFileHandle)(MapSupport.get(this.openHandles, key));
			if (handle.getLocalPath().equals(path))
			{
				try
				{
					handle.close();
					return true;
				}
				catch (Exception e)
				{
					return false;
				}
			}
		}
		return false;
	}

	private void removeHandle(OpenFileHandle id)
	{
		this.openHandles.remove(id.getId());
	}

	/**
	 * An exception from one close ends the loop, but the table is cleared either way.
	 */
	private void closeAllHandles()
	{
		synchronized (lock)
		{
			ValueSource en = MapSupport.keys(this.openHandles);
			try
			{
				while (en.isReady())
				{
					String key = (String)(en.getValue());
					OpenFileHandle handle = (OpenFileHandle)(MapSupport.get(this.openHandles, key));
					handle.close();
				}
			}
			catch (Exception e)
			{
			}
			this.openHandles.clear();
		}
	}

	protected String resolveVirtualPath(String name)
	{
		String path = name;
		// Relative names are joined onto the current directory, which checkAuthentication sets at
		// login.
		if (!FileUtils.isAbsolutePath(path))
		{
			path = FileUtils.joinPath(this.getCurrentDirectory(), path, true);
		}
		// With restrictToHome, a path outside the current directory yields null, and callers turn
		// that into status 3 through rejectPath.
		if (this.restrictToHome && FileUtils.isPathOutside(path, this.getCurrentDirectory()))
		{
			return null;
		}
		return FileUtils.normalizePath(path);
	}

	protected String resolveLocalPath(String name)
	{
		String path = name;
		if (!FileUtils.isAbsolutePath(path))
		{
			path = FileUtils.joinPath(this.getCurrentDirectory(), path, true);
		}
		// Unlike resolveVirtualPath, a path outside the current directory is replaced by the
		// current directory rather than rejected.
		if (this.restrictToHome && FileUtils.isPathOutside(path, this.getCurrentDirectory()))
		{
			path = this.getCurrentDirectory();
		}
		// The virtual path is then mapped under the local home directory.
		return FileUtils.resolvePath(this.getHomeDirectory(), path);
	}

	public void handleException(ProtocolException ex)
	{
		if (this.sftpServer != null)
		{
			// Forwards the code and message to the server's error event for this connection.
			this.sftpServer.fireError(getConnectionKey(), ex.getCode(), ex.getMessage());
		}
	}

	@Override
	protected void onChannelEof(ChannelBase channel)
	{
		// Dispatches a write that was still being received when the channel hit end of file,
		// before the base EOF handling runs.
		processBufferedPacket();
		super.onChannelEof(channel);
	}

	@Override
	public void notifyDisconnect(int code, String reason)
	{
		// Handles are closed before the base disconnect handling runs.
		this.closeAllHandles();
		super.notifyDisconnect(code, reason);
	}

	@Override
	protected void checkAuthentication(String session, String method, String arg, String data, boolean[] allowed, boolean[] isHandle, String[] pendingAddress, String pendingArgument)
	{
		String[] addressValue = new String[]{""};
		if (this.sftpServer != null)
		{
			// The application's auth handler fills allowed and may return a start directory in
			// addressValue.
			this.sftpServer.fireAuthRequest(getConnectionKey(), session, method, arg, data, allowed, isHandle, pendingAddress, addressValue, pendingArgument);
		}
		if (allowed[0])
		{
			// On success the returned directory becomes the virtual root for relative paths and
			// restrictions, and the session id is stored for every later notification.
			this.setCurrentDirectory(addressValue[0]);
			this.setSessionId(session);
		}
	}

	public void resolvePath(String path, int mode, String[] names, String[] resolved, int[] code)
	{
		// Compose names from a realpath request are joined onto the path before the restriction
		// check.
		String fullName = FileUtils.joinPaths(path, names);
		String fullPath = this.resolveVirtualPath(fullName);
		if (fullPath == null)
		{
			this.rejectPath(fullName, code);
			return;
		}
		resolved[0] = fullPath;
		this.notifyOpenResult(getConnectionKey(), this.getSessionId2(), fullPath, mode, resolved, code);
	}

	@Override
	public void getAttributes(String filePath, boolean isSymLink, int flags, SftpAttributes attrs, int[] code)
	{
		String dest = "";
		// isSymLink true means filePath is a handle id, as for type 8 in handleStat, and the
		// handle's virtual path is used; an unknown id gives status 9.
		if (isSymLink)
		{
			OpenFileHandle openFileHandle = this.findHandle(filePath);
			if (openFileHandle == null)
			{
				code[0] = 9;
				return;
			}
			else
			{
				dest = openFileHandle.getPath();
			}
		}
		else
		{
			dest = this.resolveVirtualPath(filePath);
			if (dest == null)
			{
				this.rejectPath(filePath, code);
				return;
			}
		}

		if (this.hasHomeDirectory())
		{
			try
			{
				// A local stat runs only with a home directory; a failed or throwing stat gives
				// status 2 and leaves the rest to the application.
				if (!FileUtils.fillFileStat(this.resolveLocalPath(dest), attrs, protocolVersion, this.followLinks))
				{
					code[0] = 2;
				}
			}
			catch (ProtocolException ex)
			{
				code[0] = 2;
				this.handleException(ex);
			}
		}
		// Reset before the notification so the application can set an owner long name for this
		// entry only.
		this.ownerOverride = "";
		this.notifyStatResult(getConnectionKey(), this.getSessionId2(), dest, flags, attrs, code);
		// Applied after the notification so attributes changed by the application also get the
		// flags and type bits.
		this.applyFileTypeBits(attrs);
	}

	@Override
	public void setAttributes(String filePath, boolean isSymLink, SftpAttributes attrs, int[] code)
	{
		String virtualPath = "";
		if (isSymLink)
		{
			OpenFileHandle openFileHandle = this.findHandle(filePath);
			if (openFileHandle == null)
			{
				code[0] = 9;
				return;
			}
			else
			{
				// A handle that cannot take attributes now keeps them; closeHandle applies them
				// after the file is closed.
				if (!openFileHandle.canSetAttributesDirectly())
				{
					openFileHandle.setPendingAttributes(attrs);
					return;
				}
				virtualPath = openFileHandle.getPath();
			}
		}
		else
		{
			virtualPath = this.resolveVirtualPath(filePath);
			if (virtualPath == null)
			{
				this.rejectPath(filePath, code);
				return;
			}
		}
		this.notifySetStat(this.getConnectionKey(), this.getSessionId2(), virtualPath, attrs, true, code);
		// The starting notification can veto by setting a non-zero code, and nothing is applied
		// then.
		if (code[0] != 0)
		{
			return;
		}
		this.applyAttributesToPath(attrs, code, virtualPath);
		this.notifySetStat(this.getConnectionKey(), this.getSessionId2(), virtualPath, attrs, false, code);
	}

	/**
	 * Applies attrs through FileUtils.setFileTimes, only when a home directory is set; a
	 * ProtocolException gives status 2 and any other exception status 4, reported as error 2003.
	 */
	private void applyAttributesToPath(SftpAttributes attrs, int[] code, String path)
	{
		if (this.hasHomeDirectory())
		{
			try
			{
				FileUtils.setFileTimes(this.resolveLocalPath(path), attrs);
			}
			catch (ProtocolException ex)
			{
				code[0] = 2;
				this.handleException(ex);
			}
			catch (Exception ex)
			{
				code[0] = 4;
				String message = ex.getMessage();
				ProtocolException protocolException = new ProtocolException(2003, message);
				this.handleException(protocolException);
			}
		}
	}

	@Override
	public void makeDirectory(String filePath, SftpAttributes attrs, int[] code)
	{
		String virtualPath = this.resolveVirtualPath(filePath);
		if (virtualPath == null)
		{
			this.rejectPath(filePath, code);
			return;
		}
		// The starting notification can veto the create with a non-zero code.
		this.notifyDirOp(this.getConnectionKey(), this.getSessionId2(), virtualPath, attrs, true, code);
		if (code[0] != 0)
		{
			return;
		}
		if (this.hasHomeDirectory())
		{
			try
			{
				String localPath = this.resolveLocalPath(virtualPath);
				File dir = new File(localPath);
				// mkdirs also creates missing parents; when it returns false the code becomes 4,
				// and the attributes are still passed to setAttributes.
				if (!dir.mkdirs())
				{
					code[0] = 4;
					this.setErrorMessage("Cannot create directory \"" + virtualPath + "\".");
				}
				this.setAttributes(virtualPath, false, attrs, code);
			}
			catch (Exception ex)
			{
				String message = "Could not create directory \"" + virtualPath + "\": " + ProtocolException.describe(ex);
				code[0] = 2;
				this.onError(2002, message);
			}
		}
		// The finishing notification always fires and may change the final code.
		this.notifyDirOp(this.getConnectionKey(), this.getSessionId2(), virtualPath, attrs, false, code);
	}

	@Override
	public void removeDirectory(String filePath, int[] code)
	{
		String virtualPath = this.resolveVirtualPath(filePath);
		if (virtualPath == null)
		{
			this.rejectPath(filePath, code);
			return;
		}
		this.notifyDelete(this.getConnectionKey(), this.getSessionId2(), virtualPath, true, code);
		if (code[0] != 0)
		{
			return;
		}
		if (this.hasHomeDirectory())
		{
			try
			{
				String localPath = this.resolveLocalPath(virtualPath);
				File dir = new File(localPath);
				// A failed delete, e.g. on a directory that is not empty, gives status 22.
				if (!dir.delete())
				{
					code[0] = 22;
				}
			}
			catch (ProtocolException ex)
			{
				code[0] = 2;
				this.handleException(ex);
			}
		}
		this.notifyDelete(this.getConnectionKey(), this.getSessionId2(), virtualPath, false, code);
	}

	@Override
	public void openDirectory(String path, String[] dirHandle, int[] code)
	{
		try
		{
			String dirPath = this.resolveVirtualPath(path);
			if (dirPath == null)
			{
				this.rejectPath(path, code);
				return;
			}
			// Clears any listing left from earlier; setExtensions also sets the flag, which is
			// cleared again before the finishing notification.
			this.setExtensions(EMPTY_STRINGS);
			this.notifyDirectory(this.getConnectionKey(), this.getSessionId2(), dirPath, true, code);
			if (code[0] != 0)
			{
				return;
			}
			OpenFileHandle handle = new OpenFileHandle(dirPath, true);
			if (this.hasHomeDirectory())
			{
				handle.setLocalPath(this.resolveLocalPath(dirPath));
				int handleFlags = 0;
				// The syncOnWrite setting is passed to the handle as flag 0 or 1.
				handleFlags = this.syncOnWrite ? 0 : 1;
				code[0] = handle.open(0, handleFlags, null, this.protocolVersion);
			}
			else
			{
				handle.openVirtual();
			}
			// Only a listing supplied during the finishing notification turns the handle virtual
			// with that list.
			this.extensionsSet = false;
			this.notifyDirectory(this.getConnectionKey(), this.getSessionId2(), dirPath, false, code);
			if (code[0] == 0)
			{
				if (this.extensionsSet)
				{
					handle.setFileList(this.getExtensions());
					handle.openVirtual();
				}
				this.registerHandle(handle);
				this.setExtensions(EMPTY_STRINGS);
				dirHandle[0] = handle.getId();
			}
		}
		catch (ProtocolException ex)
		{
			// A ProtocolException keeps its own code for the error event, while other exceptions
			// are reported with -1.
			code[0] = 4;
			this.setErrorMessage(ex.getMessage());
			this.onError(ex.getCode(), ex.getMessage());
		}
		catch (Exception ex)
		{
			String message = "Could not get directory listing: " + ProtocolException.describe(ex);
			code[0] = 4;
			this.setErrorMessage(message);
			this.onError(-1, message);
		}
	}

	public void readDirEntry(String handle, String[] fileName, SftpAttributes attrs, int[] code)
	{
		synchronized (lock)
		{
			OpenFileHandle openFileHandle = this.findHandle(handle);
			if (openFileHandle == null || !openFileHandle.isDirectory())
			{
				code[0] = 9;
				return;
			}
			// Each entry's attributes are refreshed through getAttributes on its joined path, so
			// restrictions and stat notifications apply per entry; an exhausted listing gives code
			// 1.
			if (openFileHandle.readNextEntry(fileName, attrs, this.followLinks))
			{
				String filePath = FileUtils.joinPath(openFileHandle.getPath(), fileName[0], true);
				this.getAttributes(filePath, false, 0, attrs, code);
				this.applyFileTypeBits(attrs);
			}
			else
			{
				code[0] = 1;
			}
		}
	}

	@Override
	public void openFile(String filePath, int access, int openFlags, SftpAttributes attrs, String[] handle, int[] code)
	{
		OpenFileHandle openFileHandle = null;
		boolean isNew = false;
		try
		{
			String virtualPath = this.resolveVirtualPath(filePath);
			if (virtualPath == null)
			{
				this.rejectPath(filePath, code);
				return;
			}
			// The starting notification can veto the open or preset handle[0] with an id of its
			// own.
			this.notifyOpenFile(this.getConnectionKey(), this.getSessionId2(), virtualPath, access, openFlags, attrs, handle, true, code);
			if (code[0] != 0)
			{
				return;
			}
			openFileHandle = new OpenFileHandle(virtualPath, false);
			if (this.hasHomeDirectory())
			{
				String localPath = this.resolveLocalPath(virtualPath);
				openFileHandle.setLocalPath(localPath);
				// Remembers whether the file existed so the cleanup in finally deletes only a file
				// this open created.
				isNew = ! new File(localPath).exists();
				code[0] = openFileHandle.open(access, openFlags, attrs, this.protocolVersion);
				if (code[0] == 0)
				{
					// Keeps an id the application already chose, otherwise takes the next
					// generated one.
					if (ByteCodec.isNullOrEmpty(handle[0]))
					{
						handle[0] = this.nextHandleId();
					}
					openFileHandle.setId(handle[0]);
				}
			}
			else
			{
				openFileHandle.openVirtual();
			}
			this.notifyOpenFile(this.getConnectionKey(), this.getSessionId2(), virtualPath, access, openFlags, attrs, handle, false, code);
			if (code[0] == 0)
			{
				// A non-empty handle[0], set here or by the application, becomes the registered
				// id; otherwise a fresh id is assigned and returned.
				if (!ByteCodec.isNullOrEmpty(handle[0]))
				{
					this.registerHandleWithId(openFileHandle, handle[0]);
				}
				else
				{
					this.registerHandle(openFileHandle);
					handle[0] = openFileHandle.getId();
				}
			}
		}
		catch (ProtocolException ex)
		{
			code[0] = 4;
			this.setErrorMessage(ex.getMessage());
			this.onError(ex.getCode(), ex.getMessage());
		}
		catch (Exception ex)
		{
			String message = "Could not open file: " + ProtocolException.describe(ex);
			this.setErrorMessage(message);
			code[0] = 4;
			this.onError(-1, message);
		}
		finally
		{
			// On failure, remove a file that did not exist before the open attempt
			if (code[0] != 0 && openFileHandle != null)
			{
				try
				{
					openFileHandle.close();
					File file = new File(openFileHandle.getLocalPath());
					if (isNew && file.exists())
					{
						file.delete();
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	@Override
	public void closeHandle(String filePath, int[] code)
	{
		synchronized (lock)
		{
			OpenFileHandle handle = this.findHandle(filePath);
			if (handle == null)
			{
				code[0] = 9;
				return;
			}
			handle.close();
			// Attributes deferred by setAttributes while the handle was open are applied now that
			// the file is closed.
			SftpAttributes attrs = handle.getPendingAttributes();
			if (attrs != null)
			{
				this.applyAttributesToPath(attrs, code, handle.getPath());
			}
			this.removeHandle(handle);
			// The handle is removed before notifyRename raises the server's close-file event with
			// its path and id.
			this.notifyRename(this.getConnectionKey(), this.getSessionId2(), handle.getPath(), handle.getId(), code);
		}
	}

	@Override
	public int read(String filePath, long offset, int length, byte[] data, int[] status)
	{
		synchronized (lock)
		{
			// Reset so the reference comparison after the notification only sees data set during
			// this call.
			this.fileData = EMPTY_BYTES;
			OpenFileHandle handle = this.findHandle(filePath);
			if (handle == null || handle.isDirectory())
			{
				status[0] = 9;
				return 0;
			}
			int result = 0;
			if (!handle.isVirtual())
			{
				if (!handle.canRead())
				{
					status[0] = 9;
					return 0;
				}
				try
				{
					result = handle.read(data, offset);
					// Zero bytes from a local file gives status 1, the code this class uses for
					// end of data.
					if (result == 0)
					{
						status[0] = 1;
					}
					else
					{
						this.fileData = (result == data.length) ? data : ByteCodec.copyRange(data, 0, result);
					}
				}
				catch (IOException ex)
				{
					this.onError(305, "Can't read from file \"" + handle.getPath() + "\": " + ProtocolException.describe(ex));
					status[0] = 4;
				}
			}
			byte[] oldFileData = this.fileData;
			this.notifyRead(this.getConnectionKey(), this.getSessionId2(), filePath, offset, length, status);
			// A different array means the application set data in its read event; its bytes
			// replace the local result, e.g. 500 supplied bytes make the result 500, and for a
			// virtual handle this is the only data source.
			if (oldFileData != this.fileData)
			{
				result = this.fileData.length;
				System.arraycopy(this.fileData, 0, data, 0, result);
			}
			return result;
		}
	}

	@Override
	public void write(String filePath, byte[] data, long offset, int[] status)
	{
		synchronized (lock)
		{
			// The incoming bytes are exposed through getFileData so write notifications can see
			// them.
			this.fileData = data;
			OpenFileHandle handle = this.findHandle(filePath);
			if (handle == null || handle.isDirectory())
			{
				status[0] = 9;
				return;
			}
			if (!handle.isVirtual())
			{
				if (!handle.canWrite())
				{
					status[0] = 9;
					return;
				}
				// For local files the starting notification can veto the write; virtual handles
				// only get the finishing one.
				this.notifyWrite(this.getConnectionKey(), this.getSessionId2(), filePath, offset, true, status);
				if (status[0] != 0)
				{
					return;
				}
				try
				{
					handle.write(data, offset);
				}
				catch (IOException ex)
				{
					String message = "Can't write to file \"" + handle.getPath() + "\": " + ProtocolException.describe(ex);
					this.onError(304, message);
					status[0] = 4;
					this.setErrorMessage(message);
				}
			}
			this.notifyWrite(this.getConnectionKey(), this.getSessionId2(), filePath, offset, false, status);
		}
	}

	@Override
	public void rename(String oldPath, String newPath, int mode, int[] code)
	{
		// Both paths are resolved first, and the old path is checked first when both are rejected.
		String virtualOldPath = this.resolveVirtualPath(oldPath);
		String virtualNewPath = this.resolveVirtualPath(newPath);
		if (virtualOldPath == null)
		{
			this.rejectPath(oldPath, code);
			return;
		}
		if (virtualNewPath == null)
		{
			this.rejectPath(newPath, code);
			return;
		}
		this.notifyRenameFile(this.getConnectionKey(), this.getSessionId2(), virtualOldPath, virtualNewPath, mode, true, code);
		if (code[0] != 0)
		{
			return;
		}
		if (this.hasHomeDirectory())
		{
			try
			{
				String oldFullPath = this.resolveLocalPath(virtualOldPath);
				String newFullPath = this.resolveLocalPath(virtualNewPath);
				File oldFile = new File(oldFullPath);
				// renameTo returning false gives status 4 with a message naming both virtual
				// paths.
				if (!oldFile.renameTo(new File(newFullPath)))
				{
					code[0] = 4;
					this.setErrorMessage("Cannot rename file \"" + virtualOldPath + "\" to \"" + virtualNewPath + "\".");
				}
			}
			catch (ProtocolException ex)
			{
				code[0] = 2;
				this.handleException(ex);
			}
		}
		this.notifyRenameFile(this.getConnectionKey(), this.getSessionId2(), virtualOldPath, virtualNewPath, mode, false, code);
	}

	@Override
	public void removeFile(String path, int[] code)
	{
		String virtualPath = this.resolveVirtualPath(path);
		if (virtualPath == null)
		{
			this.rejectPath(path, code);
			return;
		}
		this.notifyClose(this.getConnectionKey(), this.getSessionId2(), virtualPath, true, code);
		if (code[0] != 0)
		{
			return;
		}
		if (this.hasHomeDirectory())
		{
			try
			{
				String filePath = this.resolveLocalPath(virtualPath);
				File file = new File(filePath);
				if (!file.delete())
				{
					// With forceDelete, an open handle on the same local path is closed and the
					// delete retried; success resets the code to 0.
					if (this.forceDelete && this.closeHandleByName(filePath) && file.delete())
					{
						code[0] = 0;
					}
					else
					{
						code[0] = 4;
					}
				}
			}
			catch (ProtocolException ex)
			{
				code[0] = 4;
				this.setErrorMessage(ex.getMessage());
				this.handleException(ex);
			}
		}
		this.notifyClose(this.getConnectionKey(), this.getSessionId2(), virtualPath, false, code);
	}

	private void rejectPath(String path, int[] code)
	{
		String message = "Could not execute the requested operation: RestrictUserToHomeDir is set to True and \"" + path + "\" is not in the home directory.";
		// Status 3 tells the client the path lies outside the allowed tree, and the error event
		// receives the message.
		code[0] = 3;
		this.onError(-1, message);
	}

	/**
	 * Notifies about the result of a directory path resolution operation. 
	 */
	protected void notifyOpenResult(String id, String sessionId, String path, int controlByte, String[] resolvedPath, int[] status)
	{
		// The status array is passed through, so the event handler can change the code the caller
		// then sends or acts on.
		if (this.sftpServer != null)
		{
			this.sftpServer.fireResolvePath(id, sessionId, path, controlByte, resolvedPath, status);
		}
	}

	/**
	 * Notifies about the result of an attribute retrieval operation. 
	 */
	protected void notifyStatResult(String id, String sessionId, String resolvedPath, int flags, SftpAttributes attrs, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireGetAttributes(id, sessionId, resolvedPath, flags, attrs, status);
		}
	}

	/**
	 * Notifies about an attribute modification operation. 
	 */
	protected void notifySetStat(String id, String sessionId, String resolvedPath, SftpAttributes attrs, boolean isStarting, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireSetAttributes(id, sessionId, resolvedPath, attrs, isStarting, status);
		}
	}

	/**
	 * Notifies about a directory creation. 
	 */
	protected void notifyDirOp(String id, String sessionId, String resolvedPath, SftpAttributes attrs, boolean createStart, int[] code)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireCreateDirectory(id, sessionId, resolvedPath, attrs, createStart, code);
		}
	}

	/**
	 * Notifies about a folder delete operation. 
	 */
	protected void notifyDelete(String id, String sessionId, String filePath, boolean createStart, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireRemoveDirectory(id, sessionId, filePath, createStart, status);
		}
	}

	/**
	 * Notifies about a directory listing operation. 
	 */
	protected void notifyDirectory(String id, String sessionId, String filePath, boolean openStart, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireOpenDirectory(id, sessionId, filePath, openStart, status);
		}
	}

	/**
	 * Notifies about a file open operation. 
	 */
	protected void notifyOpenFile(String id, String sessionId, String filePath, int controlByte, int openFlags, SftpAttributes attrs, String[] handle, boolean createStart, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireOpenFile(id, sessionId, filePath, controlByte, openFlags, attrs, handle, createStart, status);
		}
	}

	/**
	 * Notifies about a file close operation. 
	 */
	protected void notifyRename(String id, String sessionId, String filePath, String handle, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireCloseFile(id, sessionId, filePath, handle, status);
		}
	}

	/**
	 * Notifies about a file read operation. 
	 */
	protected void notifyRead(String id, String sessionId, String filePath, long startOffset, int requestedLength, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireReadFile(id, sessionId, filePath, startOffset, requestedLength, status);
		}
	}

	/**
	 * Notifies about a file write operation. 
	 */
	protected void notifyWrite(String id, String sessionId, String filePath, long offset, boolean phase, int[] code)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireWriteFile(id, sessionId, filePath, offset, phase, code);
		}
	}

	/**
	 * Notifies about a rename/move operation. 
	 */
	protected void notifyRenameFile(String id, String sessionId, String oldPath, String newPath, int flags, boolean beginRename, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireRenameFile(id, sessionId, oldPath, newPath, flags, beginRename, status);
		}
	}

	/**
	 * Notifies about a file delete operation. 
	 */
	protected void notifyClose(String id, String sessionId, String filePath, boolean beginDelete, int[] status)
	{
		if (this.sftpServer != null)
		{
			this.sftpServer.fireRemoveFile(id, sessionId, filePath, beginDelete, status);
		}
	}

}
