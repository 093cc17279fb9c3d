package IxriRo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Vector;

public class FileUtils {
	
	public static boolean isHiddenFile(File file) {
		return file.isHidden();
	}
	
	/**
	 * Resolves relativePath under basePath and returns the canonical path. It throws
	 * ProtocolException 2001 when the canonical form cannot be computed or lies outside basePath.
	 */
	public static String resolvePath(String basePath, 
			String relativePath) {

		//strip the leading separator so the path resolves under the base path
		String path = relativePath;
		if (isAbsolutePath(path)) {
			path = path.substring(1);
		}
		
		// Without the slash, a bare drive such as "C:" would resolve against that drive's current
		// directory rather than its root.
		if (basePath.endsWith(":")) {
			//special case for windows root
			basePath += "/";
		}
		
		File test = new File(basePath, path);
		
		String resolvedPath;
		try {
			resolvedPath = test.getCanonicalPath();
		} catch (IOException ex) {
			
			String msg = "Could not get canonical path for"
					+"\"" + relativePath + "\": "
					+ ProtocolException.describe(ex);
		
			throw new ProtocolException(2001, msg);
		}
			
		// The check runs on the canonical path, so ".." segments and symbolic links are already
		// resolved.
		if (FileUtils.isPathOutside(resolvedPath, basePath)) {
			String msg = "Specified path is invalid (\"" 
					+ relativePath
					+ "\")";
			
			throw new ProtocolException(2001, msg);
		}

		return resolvedPath;
	}
	
	
	/**
	 * Indicates if the specified path is outside the scope of the base path.
	 * @param path The path to be validated.
	 * @param basePath  The base path.
	 * @return true if the path does not lie under the base path.
	 */
	public static boolean isPathOutside(String path,  String basePath) {
		
		// The comparison ignores case and separator style. For example, "C:\Data\x" and base
		// "c:/data" become "/c:/data/x" and "/c:/data", and the path is inside.
		path = normalizePath(path.toLowerCase());
		basePath = normalizePath(basePath.toLowerCase());

		if (path.length() < basePath.length()) {
			return true;
		}

		if (path.equals(basePath)) {
			return false;
		}

		//compare whole segments so that a sibling sharing the prefix is rejected
		String prefix = basePath.endsWith("/") ? basePath : basePath + "/";
		// Matching on basePath plus "/" keeps a sibling such as "/data2" from passing as inside
		// "/data".
		return ! path.startsWith(prefix);
	}
	
	
	/**
	 * Indicates if the path starts with a separator.
	 */
	public static boolean isAbsolutePath(String path) {
		// Only a leading slash or backslash counts, so "C:\x" is not absolute here.
		return path.startsWith("/") || path.startsWith("\\");
	}
	
	public static boolean isExistingDirectory(String fullPath) {
		File file = new File(fullPath);
		return file.exists() && file.isDirectory();
	}
	
	/**
	 * An absolute child is either returned unchanged or loses its one leading separator. One
	 * trailing separator of parent is dropped, and the parts are always joined with "/". For
	 * example, ("a\", "/b", true) gives "a/b".
	 */
	static String joinPath (String parent, String child,
			boolean isStripAbsoluteFormat) {
		
		if (FileUtils.isAbsolutePath(child)) {
			if (! isStripAbsoluteFormat) {
				return child;
			}
			child = child.substring(1);
		}
		
		if (parent.endsWith("/") || parent.endsWith("\\")) {
			parent = parent.substring(0, parent.length() - 1);
		}
		
		return parent + "/" + child;
				
	}	
	
	static String joinPaths(String path, String[] paths) {

		for (int i = 0; i < paths.length; i++) {
			path = FileUtils.joinPath(path, paths[i], true);
		}
		
		return path;
	}

	/**
	 * "." segments are dropped, and ".." removes itself and the nearest kept segment before it. So
	 * a, b, .., c gives "/a/c". A ".." with nothing before it is simply dropped, so "/../x" gives
	 * "/x".
	 */
	static String normalizePath(String path) {
		
		String[] segments = ByteCodec.split(path, "/\\", false, false);
		
		for (int i = 0; i < segments.length; i++) {
			if (segments[i].equals(".") || segments[i].length() == 0) {
				segments[i] = null;
			} else if (segments[i].equals("..")) {
				
				segments[i] = null;

				if (i > 0) {
			
					for (int j = i - 1; j >= 0; j--) {
						if (segments[j] != null) {
							segments[j] = null;
							break;
						}
					}
				}
			}
		}

		return FileUtils.joinSegments(segments);
	} 

	static String joinSegments(String[] segments) {

		StringBuffer buffer = new StringBuffer();

		for (int i = 0; i < segments.length; i++) {

			if (segments[i] != null) {

				buffer.append("/");
				buffer.append(segments[i]);
			}
		}

		// When every segment was removed, the result is the root "/".
		if (buffer.length() == 0) {
			return "/";
		}

		return buffer.toString();
	}
	
	static String formatModifiedTime(long millis,
			String customFormat, String defaultFormat) {
		return formatModifiedTime(millis, customFormat, defaultFormat, false);
	}
	
	
	/**
	 * A non-empty customFormat wins, then a non-empty defaultFormat. customFormat must not be
	 * null. Otherwise times from an earlier year than now show the year, and times from the
	 * current year show the time of day.
	 */
	static String formatModifiedTime(long millis,
			String customFormat, String defaultFormat, boolean isUtc) {
		
		TimePoint now = new TimePoint();
		// Builds the timestamp as the epoch plus millis.
		TimePoint then = new TimePoint("1970-01-01 00:00:00Z").plusMillis(millis);
		
		if (customFormat.length() > 0) {
			if (isUtc) {
				return then.formatUtc(customFormat);
			}
			return then.formatLocal(customFormat);
		} else if (defaultFormat != null && defaultFormat.length() > 0) {
			if (isUtc) {
				return then.formatUtc(defaultFormat);
			}
			return then.formatLocal(defaultFormat);
		}
		
		if (then.getYear() < now.getYear()) {
			if (isUtc) {
				return then.formatUtc("MMM dd  yyyy");
			}
			return then.formatLocal("MMM dd  yyyy");
		}
		
		//Month Day Time
		if (isUtc) {
			return then.formatUtc("MMM dd HH:mm");
		}
		return then.formatLocal("MMM dd HH:mm");
	}

	static boolean fillFileStat(String fullPath, SftpAttributes attrs,
			int protocolVersion, boolean isAttrFormat) {
		return fillFileStat(new File(fullPath), attrs, protocolVersion,
				isAttrFormat);
	}
	
	/**
	 * Hashes length bytes of the file starting at offset. It throws ProtocolException 305 when the
	 * file ends before length bytes are read.
	 */
	static byte[] computeHash(String fullPath, long offset,
			long length, String hashMethod) throws Exception {
		
		AeadCipher provider = new AeadCipher();
		provider.setAlgorithm(hashMethod);
		
		long remaining = length;
		
		FileInputStream fis = new FileInputStream(fullPath);
		try {
		byte[] buffer = new byte[1024 * 4];
		
		fis.skip(offset);
		
		int bytesRead = 0;
		// Each read is capped by remaining, so no bytes past the range are hashed. Once remaining
		// reaches 0 the read returns 0 and the loop ends, and a length of 0 hashes nothing.
		while ((bytesRead = fis.read(buffer, 0, (int) Math.min(remaining,
				buffer.length))) > 0) {
			
			provider.update(buffer, 0, bytesRead, false);

			remaining -= bytesRead;
		}
		
		} finally {
			fis.close();
		}

		if (remaining > 0) {
			//premature eof
			throw new ProtocolException(305,
					"Failed to calculator hash.");
		}
				
		// Finalises with no further input, only after every chunk has been passed to update.
		provider.finish(new byte[] {}, true);
		
		return provider.getHash();
	}

	/**
	 * Returns false for a missing file and leaves attr untouched. Directories get mode 0755 (493).
	 * Files get 0644, or 0444 when not writable. Protocol 3 and below also add the POSIX file-type
	 * bits.
	 */
	static boolean fillFileStat(File file, SftpAttributes attr,
			int protocolVersion, boolean isAttrFormat) {

		if (! file.exists()) {
			return false;
		}

		int mode = 0;

		if (file.isDirectory()) {
			attr.setFileType(2);
			mode = (7 << 6) | (5 << 3) | (5 << 0);

			if (protocolVersion <= 3) {
				mode |= 0x4000;
			}
		} else {
			attr.setFileType(1);
			mode = (6 << 6) | (4 << 3) | (4 << 0);

			if (! file.canWrite()) {
				mode &= ~(2 << 6);
			}

			if (protocolVersion <= 3) {
				mode |= 0x8000;
			}

			attr.setSize(file.length());
		}

		attr.setPermissionsOctalSource(mode);
		long time = file.lastModified();
		// Keeps only the sub-second part in nanoseconds, so a time of 12345 ms gives 345000000.
		int nanos = (int) ((time % 1000) * 1000000);
		// setFileTimes reads back getAccessTimeNanos and getPermissionBits. Those two setters must
		// keep receiving the millisecond time and the nanos value.
		attr.setAccessTimeNanos(time);
		attr.setPermissionBits(nanos);

		attr.setModifiedTime(time);
		attr.setLinkCount(nanos);
		attr.setAccessTime(time);
		attr.setUid(nanos);

		return true;
	}


	/**
	 * Changes the modification time only when a positive time is stored. It adds the stored nanos
	 * as whole milliseconds, so 345000000 adds 345.
	 */
	public static void setFileTimes(String fullPath, SftpAttributes attr) {
		
		File file = new File(fullPath);
		
		if (attr.getAccessTimeNanos() > 0) {
			file.setLastModified(attr.getAccessTimeNanos() + (attr.getPermissionBits() / 1000000)); 
		}
	}
	
	/**
	 * Reads semicolon-separated name=value pairs and ignores unknown names. Each name must map to
	 * the same field that formatAttributes writes it from.
	 */
	public static void parseAttributes(SftpAttributes attrs, String attributes) {
		
		String[] pairs = ByteCodec.split(attributes, ";", true, false);
		
		for (int i = 0; i < pairs.length; i++) {
			
			PropertyRequest property = new PropertyRequest(pairs[i]);
	
			if (property.isNamed("MIMEType")) {
				attrs.setGroupName(property.getValue());

			} else if (property.isNamed("AllocationSize")) {
				attrs.setGid(property.getLongValue());

			} else if (property.isNamed("ATimeNS")) {
				attrs.setUid(property.getIntValue());

			} else if (property.isNamed("MTimeNS")) {
				attrs.setPermissionBits(property.getIntValue());

			} else if (property.isNamed("CreateTimeNS")) {
				attrs.setLinkCount(property.getIntValue());

			} else if (property.isNamed("TextHint")) {
				attrs.setExtraFlags(property.getIntValue());

			} else if (property.isNamed("LinkCount")) {
				attrs.setFileMode(property.getIntValue());

			} else if (property.isNamed("UntranslatedName")) {
				attrs.setOwnerText(property.getValue());

			}  //ignore other attributes
		}
	}

	public static String formatAttributes(SftpAttributes value) {

		StringBuffer buffer = new StringBuffer();

		buffer.append("MIMEType").append("=").append(value.getGroupName()).append(";");
		buffer.append("AllocationSize").append("=").append(value.getGid()).append(";");
		buffer.append("ATimeNS").append("=").append(value.getUid()).append(";");
		buffer.append("MTimeNS").append("=").append(value.getPermissionBits()).append(";");
		buffer.append("CreateTimeNS").append("=").append(value.getLinkCount()).append(";");
		buffer.append("TextHint").append("=").append(value.getExtraFlags()).append(";");
		buffer.append("LinkCount").append("=").append(value.getFileMode()).append(";");
		// The last pair has no trailing ";".
		buffer.append("UntranslatedName").append("=").append(value.getOwnerText());
		
		return buffer.toString();
	}

	/**
	 * Codes 25 and 26 share one message. Any unlisted code, such as 4, a negative value or one
	 * above 31, gives "Server error.".
	 */
	public static String errorMessage(int errorCode) {
		switch (errorCode) {
			case 0: 
				return "OK";
			case 1: 
				return "End of file reached.";
			case 2: 
				return "File does not exist.";
			case 3: 
				return "Permission denied.";
			case 5: 
				return "Bad message received.";
			case 6: 
				return "No connection.";
			case 7: 
				return "Connection lost";
			case 8: 
				return "Operation not supported.";
			case 9: 
				return "The handle value was invalid.";
			case 10: 
				return "The file path does not exist or is invalid.";
			case 11: 
				return "File already exists.";
			case 12: 
				return "The file is on read-only media, or the media is write protected.";
			case 13: 
				return "The requested operation cannot be completed because there is no"
						+ "media available in the drive.";
			case 14: 
				return "Out of space.";
			case 15: 
				return "Quota exceeded.";
			case 16: 
				return "The principal specified is unknown.";
			case 17: 
				return "The file could not be opened because it is locked by another process.";
			case 18: 
				return "The directory is not empty.";
			case 19: 
				return "The specified file is not a directory.";
			case 20: 
				return "The filename is not valid.";
			case 21: 
				return "Too many symbolic links.";
			case 22: 
				return "The file cannot be deleted.";
			case 23: 
				return "One of the parameters was invalid.";
			case 24: 
				return "The specified file is a directory.";
			case 25: 
			case 26: 
				return "The byte range could not be locked.";
			case 27: 
				return "An operation was attempted on a file for which a delete operation is pending.";
			case 28: 
				return "File is corrupt.";
			case 29: 
				return "The specified owner is not valid.";
			case 30: 
				return "The specified group is not valid.";
			case 31: 
				return "The byte range lock could not be obtained.";
		}

		return "Server error.";
	}
	
	/**
	 * 
	 * @param isPosix
	 * @param path
	 * @return "/" for a lone backslash in posix mode, else the path unchanged.
	 */
	public static String toPosixSeparator(boolean isPosix, String path) {
		
		if (isPosix && path.equals("\\")) {
			return "/";
		}
		
		return path;
	}
	
	/**
	 * In posix mode a null argument counts as empty and a path starting with "/" is returned
	 * unchanged. Otherwise exactly one "/" is inserted, so ("home", "x") gives "home/x" and ("",
	 * "x") gives "x".
	 */
	public static String combinePath(boolean isPosix, String basePath, String path) {
		
		if (isPosix) {
			
			basePath = (basePath == null) ? "" : basePath;
			path = (path == null) ? "" : path;
			
			if (path.startsWith("/")) {
				//absolute
				return path;
			}
			
			if (basePath.length() > 0 
					&& ! basePath.endsWith("/")) {
				
				basePath += "/";
			}
			
			return basePath + path;
		}
		
		return MapSupport.combine(basePath,
				path).replaceAll("\\\\", PathConstants.SEPARATOR);
	}

	/**
	 * True only when both patterns are non-empty and differ.
	 */
	public static boolean isValidPattern(byte[] data, byte[] used) {
		return (data != null
				&& data.length > 0
				&& used != null
				&& used.length > 0
				&& ! ByteCodec.bytesEqual(data, used));
	}
	
	/**
	 * Scans left to right and replaces non-overlapping matches of pattern. The pattern array must be
	 * non-empty (isValidPattern checks this), or i never advances.
	 */
	public static void replaceInStream(OutputStream out, byte[] source,
			byte[] pattern, byte[] replacement) throws IOException {
		int i = 0;
		while (i < source.length) {
			
			boolean isMatch = true;
			if (i + pattern.length <= source.length) { 
				for (int j = 0; j < pattern.length; j++) {
					
					isMatch = (source[i + j] == pattern[j]);
					
					if (! isMatch) {
						break;
					}
				}
			} else {
				isMatch = false;
			}
			
			if (isMatch) {
				out.write(replacement);
				i += pattern.length;
			} else {
				out.write(source, i, 1);
				i++;
			}
		}
	}

	/**
	 * Replaces matches within the first dataLength bytes. The result length is dataLength plus the
	 * size change of each replacement. For example, 3 bytes with one 1-byte match replaced by 2
	 * bytes give 4.
	 */
	public static byte[] replaceBytes(byte[] data, byte[] pattern,
			byte[] replacement, int dataLength) throws IOException {
	
		ByteQueue bytes = new ByteQueue();
		int additional = 0;
		int i = 0;
		
		while (i < dataLength) {
			
			boolean isMatch = true;
			if (i + pattern.length <= dataLength) { 
				for (int j = 0; j < pattern.length; j++) {
					isMatch = (data[i + j] == pattern[j]);
					if (! isMatch) {
						break;
					}
				}
			} else {
				isMatch = false;
			}
			
			if (isMatch) {
				
				for (int j = 0; j < replacement.length; j++) {
					bytes.add(replacement[j]);
				}
				
				additional += replacement.length - pattern.length;
				
				i += pattern.length;
				
			} else {
				bytes.add(data[i]);
				i++;
			}
		}
		
		data = new byte[dataLength + additional];
		System.arraycopy(bytes.getBuffer(), 0, data, 0, data.length);
		
		return data;
	}

	/**
	 * Keeps packets in ascending order of peekInt(1), except that category 2 is always appended. A
	 * packet equal to existing entries goes before them: inserting 3 into [1,3,3] places it at
	 * index 1.
	 */
	public static void insertSorted(WireBuffer
			packet, Vector packets) {
		
		if (packets.size() == 0) {
			packets.add(packet);
			return;
		}
		
		int fileCategory = packet.peekInt(1);
		if (fileCategory == 2) {
			packets.add(packet);
			return;
		}
		
		//add to end of list
		if (((WireBuffer) packets.lastElement()).peekInt(1) < fileCategory) {
			packets.add(packet);
			return;
		}
		
		// Starts at size - 2 because the last element is already known not to be smaller.
		int count = packets.size() - 2;
		while (count >= 0) {
			WireBuffer element = (WireBuffer) packets.get(count);
			int entryCategory = element.peekInt(1);
			if (entryCategory < fileCategory) {
				packets.insertElementAt(packet, count + 1);
				return;
			}
			count--;
		}
		packets.insertElementAt(packet, 0);
	}

	/**
	 * Writes an int 0, the type byte, then for every type except 1 a second int 0.
	 */
	public static WireBuffer createPacket(byte packetType) {
		
		WireBuffer packet = new WireBuffer();
		
		packet.writeInt(0);
		packet.writeByte(packetType);
		
		if (packetType != 1) {
			packet.writeInt(0);
		}
		
		return packet;
	}

	public static WireBuffer 
			createOpenPacket(String location, String destination,
				int sshPacketType, long originationDate,
				int protocolVersion, int fileOpenFlags, boolean useNative,
				boolean isPosixFormat,
				String exceptionPrefix, String encoding) {
		
		
		return createOpenPacket(location, destination, sshPacketType,
				originationDate, protocolVersion, fileOpenFlags,
				useNative ? 1 : 0, isPosixFormat, exceptionPrefix,
				encoding);
	}
	
	/**
	 * A destination starting with exceptionPrefix (a lone "\" becomes "/" in posix mode) is kept
	 * as is; otherwise it is combined with location. From protocol 5 on, an access int precedes
	 * the flags int. Types 15 and unlisted types write no access int, and unlisted types leave the
	 * flags at 0.
	 */
	public static WireBuffer 
		createOpenPacket(String location, String destination,
		int sshPacketType, long originationDate,
		int protocolVersion, int fileOpenFlags, int useNative,
		boolean isPosixFormat,
		String exceptionPrefix, String encoding) {
		
		//if absolute path, keep as is
		String finalDestination = destination;
		
		if (! finalDestination.startsWith(
				toPosixSeparator(isPosixFormat,
				exceptionPrefix))) {
			finalDestination = combinePath(isPosixFormat, 
				location, destination);
		}
		
		WireBuffer packet = createPacket((byte) 3);
		
		packet.writeString(finalDestination, encoding);

		int api = 0;
		
		switch (sshPacketType) {
		case 3:
		case 17:
			
			if (protocolVersion >= 5) {
				packet.writeInt(129);
			}
			
			if (protocolVersion <= 4) {
				api = 1;
			} else {
				api = 2;
			}
			
			break;
			
		case 4:
		case 14:
		case 18:
		
			if (protocolVersion >= 5) {
				int access = 258;
				if (originationDate > 0) {
					access |= 4;
				}
				packet.writeInt(access);
			}
			
			if (protocolVersion <= 4) {
				
				api = 2;
				if (originationDate == 0) {
					api |= 8;
					// With protocol 4 and below, useNative 1 and 0 each add their own bit and any
					// other value adds neither. With 5 and above, 1 gives 1, 0 gives 0 and any
					// other value gives 3. The boolean overload only passes 0 or 1.
					if (useNative == 1) {
						api |= 0x10;
					} else if (useNative == 0) {
						api |= 0x20;
					}
				}
				
			} else if (useNative == 1) {
				api = 1;
			} else if (useNative == 0) {
				api = 0;
			} else {
				api = 3;
			}
			
			break;
			
		case 5:
			
			if (protocolVersion >= 5) {
				packet.writeInt(262);
			}
			
			if (protocolVersion <= 4) {
				api = 14;
		    } else {
		    	api = 11;
		    }

			break;
		
		case 12:
			
			if (protocolVersion >= 5) {
				packet.writeInt(258);
			}
			 
			api = 2;
			
			break;
			
		case 15:
			
			api = 1;
			
			break;
		}
		
		// Flag 1 sets bit 0x40 at protocol 4 and 0x20 from 5 on. It has no effect below 4.
		if (fileOpenFlags == 1 && protocolVersion >= 4) { 
			if (protocolVersion == 4) {
				api |= 0x40;
			} else {
				api |= 0x20;
			}
		}
		
		packet.writeInt(api);
		
		SftpAttributes attributes = new SftpAttributes();
		attributes.setFileType(1);
		attributes.setFlags(0);
		attributes.readFrom(packet, protocolVersion);
		
		return packet;
	}

	/**
	 *  preparing a read request for the given handle
	 * @param handle
	 * @return the request packet
	 */
	public static WireBuffer createDataPacket(
			byte[] handle, long offset, int length) {
		
		WireBuffer packet = createPacket((byte) 5);
		packet.writeBytes(handle);
		packet.writeLong(offset);
		packet.writeInt(length);
		
		return packet;
	}

	/**
	 *  preparing a write request for the given handle
	 * @param handle
	 * @return the request packet
	 * @throws IOException 
	 */
	public static WireBuffer createWritePacket(
			byte[] handle, long offset, byte[] data, int off, int len,
			int codePage, byte[] from, byte[] used) throws IOException {
		
		WireBuffer packet = createPacket((byte) 6);
		packet.writeBytes(handle);
		packet.writeLong(offset);
		
		if (codePage == 1  //ascii
				&& FileUtils.isValidPattern(from, used)) {
			
			// In ASCII mode the from-to-used substitution covers the len bytes starting at off, and
			// len becomes the substituted length.
			data = FileUtils.replaceBytes(Arrays.copyOfRange(data, off, off + len), from, used, len);
			off = 0;
			
			len = data.length;
			
			packet.writeData(data, off, len);
		} else {
			packet.writeData(data, off, len);
			System.arraycopy(data, off, new byte[len], 0, len);
		}
		
		return packet;
	} 
}
