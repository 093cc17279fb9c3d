/*
 * Wraps a MessageEngine that holds a header, body, footer, flags, raw data and an indexed list of
 * file entries. Every engine call that throws ProtocolException has it rethrown as the unchecked
 * SettingsRuntimeException. Per-file accessors fetch the entry at an index from the engine's list
 * and cast it to FileEntry. The class is itself the engine's event sink and forwards each callback
 * to an optional FileListener. The constructor applies a fixed set of defaults while the engine's
 * initializing flag is set.
 */
package IxriRo;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class MessageFileList implements MessageEventSink {

	/**
	 * The engine is created in the constructor and used by every accessor. releaseEngine is the
	 * only method that checks it for null.
	 */
	private MessageEngine engine = null;
	/**
	 * May be null, in which case engine events are dropped. It can be replaced at any time through
	 * setListener.
	 */
	private FileListener fileListener = null;

	public MessageFileList() {
		// Chains to the three-argument constructor with no listener and no source.
		this(null);
	}

	public MessageFileList(FileListener listener) {
		this(listener, null);
	}

	public MessageFileList(FileListener listener, Object source) {
		fileListener = listener;
		try {
			// When no source is given, this list itself is passed to the engine as the event
			// source.
			engine = new MessageEngine(this, source == null ? (Object) this : source);
			// initializing stays true while the defaults are applied. It is cleared after the try,
			// so it is reset even when one of the settings fails.
			engine.initializing = true;
			engine.setDefaultMode(false);
			engine.setHeader("");
			engine.setBody("");
			engine.setFooter("");
			engine.setValid(true);
			engine.setFlagged(true);
			engine.setEncoded(false);
		}
		// errors while applying the initial settings are ignored
		catch (ProtocolException ex) {
		}
		engine.initializing = false;
	}

	public void setListener(FileListener listener) {
		fileListener = listener;
	}

	public String getHeader() {
		return engine.getHeader();
	}

	public void setHeader(String value) {
		// Like every setter below, this rethrows the engine's checked ProtocolException
		// unwrapped-to-unchecked as SettingsRuntimeException, so callers need no throws clause.
		try {
			engine.setHeader(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getBody() {
		return engine.getBody();
	}

	public void setBody(String value) {
		try {
			engine.setBody(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getFooter() {
		return engine.getFooter();
	}

	public void setFooter(String value) {
		try {
			engine.setFooter(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void removeFile(int index) {
		// Removing an entry shifts every later file down by one index.
		engine.getFiles().remove(index);
	}

	public void clearFiles() {
		engine.getFiles().clear();
	}

	public void addEmptyFile() {
		// Each add appends at the end, so a new file's index is getFileCount()-1.
		engine.getFiles().add(new FileEntry());
	}

	public void addFileNamed(String name) {
		engine.getFiles().add(new FileEntry(name));
	}

	public void addFileWithContent(String name, String content) {
		engine.getFiles().add(new FileEntry(name, content));
	}

	public void addFileFromStream(String name, InputStream input) {
		engine.getFiles().add(new FileEntry(name, input));
	}

	// File member functions

	public int getFileCount() {
		return engine.getFiles().size();
	}

	public long getFileSize(int index) {
		// An index outside the list fails in the list lookup before any cast happens.
		return ((FileEntry) engine.getFiles().get(index)).getSize();
	}

	public void setFileSize(int index, long size) {
		try {
			((FileEntry) engine.getFiles().get(index)).setSize(size);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getFileName(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getName();
	}

	public void setFileName(int index, String name) {
		try {
			((FileEntry) engine.getFiles().get(index)).setName(name);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public long getFileTime(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getTime();
	}

	public String getFileMimeType(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getMimeType();
	}

	public void setFileMimeType(int index, String mimeType) {
		try {
			((FileEntry) engine.getFiles().get(index)).setMimeType(mimeType);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public long getFileLength(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getLength();
	}

	public String getFileLocation(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getLocation();
	}

	public void setFileLocation(int index, String uri) {
		try {
			((FileEntry) engine.getFiles().get(index)).setLocation(uri);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public byte[] getFileData(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getData();
	}

	public String getFileText(int index) {
		// An empty engine charset means the bytes are decoded with the platform default. Any other
		// value is passed to String as a charset name.
		String charset = engine.getCharset();
		try {
			byte[] data = ((FileEntry) engine.getFiles().get(index)).getData();
			return (!"".equals(charset) ? new String(data, charset) : new String(data));
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		} catch (UnsupportedEncodingException ex) {
			// An unknown charset name is reported with that name, wrapped first in a
			// ProtocolException and then in a SettingsRuntimeException.
			throw new SettingsRuntimeException(new ProtocolException(("Cannot get Files_InputData as String using charset "
					+ '\'' + charset) + "'. " + ex.getMessage()));
		}
	}

	public void setFileData(int index, byte[] data) {
		// The array is cloned, so later changes to the caller's array do not reach the stored file
		// data. A null is passed through as null.
		try {
			((FileEntry) engine.getFiles().get(index)).setData(data != null ? (byte[]) data.clone() : null);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setFileDataRange(int index, byte[] data, int start, int length) {
		try {
			((FileEntry) engine.getFiles().get(index)).setData(ByteCodec.copyRange(data, start, length));
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setFileText(int index, String text) {
		// The text is encoded with the platform default charset, not the engine charset that
		// getFileText decodes with.
		try {
			((FileEntry) engine.getFiles().get(index)).setData(text.getBytes());
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getFileContentId(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getContentId();
	}

	public void setFileContentId(int index, String value) {
		try {
			((FileEntry) engine.getFiles().get(index)).setContentId(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public String getFileDescription(int index) {
		return ((FileEntry) engine.getFiles().get(index)).getDescription();
	}

	public void setFileDescription(int index, String value) {
		try {
			((FileEntry) engine.getFiles().get(index)).setDescription(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public boolean isValid() {
		return engine.isValid();
	}

	public void setValid(boolean value) {
		try {
			engine.setValid(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public boolean isFlagged() {
		return engine.isFlagged();
	}

	public void setFlagged(boolean value) {
		try {
			engine.setFlagged(value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setRawData(byte[] data) {
		try {
			// As with setFileData, the clone keeps the caller's array separate from the engine's
			// raw data.
			engine.setRawData(data != null ? (byte[]) data.clone() : null);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setRawDataRange(byte[] data, int start, int length) {
		try {
			engine.setRawData(ByteCodec.copyRange(data, start, length));
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setEncodedText(String text) {
		try {
			// Unlike setFileText, this converts the text to bytes using the engine's charset.
			engine.setRawData(ByteCodec.toBytes(text, engine.getCharset()));
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public boolean isEncoded() {
		return engine.isEncoded();
	}

	public void setEncoded(boolean flag) {
		try {
			engine.setEncoded(flag);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void flushBuffer() {
		try {
			engine.flushBuffer();
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setPair(String name, String value) {
		try {
			engine.setPair(name, value);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void commitChanges() {
		try {
			engine.commitChanges();
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public String lookupValue(String name) {
		try {
			return engine.lookupValue(name);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setSource(String path) {
		try {
			engine.setSource(path);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setTarget(String path) {
		try {
			engine.setTarget(path);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void resetState() {
		try {
			engine.resetState();
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void setKey(String key) {
		try {
			engine.setKey(key);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void finishWriting() {
		try {
			engine.finishWriting();
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void closeStream() {
		try {
			engine.closeStream();
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void readFrom(InputStream input) {
		try {
			engine.readFrom(input);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void writeTo(OutputStream output) {
		try {
			engine.writeTo(output);
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	public void releaseEngine() {
		try {
			// The null check lets release be called even when no engine was created.
			if (engine != null)
				engine.release();
		} catch (ProtocolException ex) {
			throw new SettingsRuntimeException(ex);
		}
	}

	//
	// ____________________________ FileListener _____________________________
	//

	@Override
	public void onFlags(int messageId, boolean[] values) {
		// Every callback below forwards only while a listener is set. Otherwise the event is
		// ignored.
		if (fileListener != null) {
			fileListener.onFlags(messageId, values);
		}
	}

	@Override
	public void onIndex(int fileIndex) {
		if (fileListener != null) {
			fileListener.onIndex(fileIndex);
		}
	}

	@Override
	public void onRecord(String element, int elementIndex, int recordCount, String value, boolean[] flags) {
		if (fileListener != null) {
			fileListener.onRecord(element, elementIndex, recordCount, value, flags);
		}
	}

	@Override
	public void onNames(String[] names, boolean[] values) {
		if (fileListener != null) {
			fileListener.onNames(names, values);
		}
	}

	@Override
	public void onData(byte[] buffer, String contentType, long contentLength, int count) {
		if (fileListener != null) {
			fileListener.onData(buffer, contentType, contentLength, count);
		}
	}
}
