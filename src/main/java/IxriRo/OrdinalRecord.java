/*
 * A DataRecord that also carries an integer ordinal, -1 until setOrdinal is called. clone builds a
 * new instance of the runtime class and copies each inherited property it lists, plus the ordinal,
 * through setters.
 */
package IxriRo;

import java.io.InputStream;

public class OrdinalRecord extends DataRecord {
	private int ordinal = -1;

	public OrdinalRecord() {
		super();
	}

	public OrdinalRecord(String name) {
		super(name);
	}

	public OrdinalRecord(String filename, String name) {
		super(filename, name);
	}

	public OrdinalRecord(String name, InputStream input) {
		super(name, input);
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * Marks length and offset unknown with -1 and leaves the name, the ordinal and the other
	 * properties as they are.
	 */
	public void reset() {
		setLength(-1L);
		setOffset(-1L);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		OrdinalRecord entry;
		try {
			// Creating through the runtime class keeps a subclass's type, so that class needs an
			// accessible no-argument constructor; either reflection failure becomes
			// CloneNotSupportedException.
			entry = (OrdinalRecord) this.getClass().newInstance();
		} catch (InstantiationException e) {
			throw new CloneNotSupportedException();
		} catch (IllegalAccessException e) {
			throw new CloneNotSupportedException();
		}

		entry.setName(getName());
		entry.setFileName(getFileName());
		entry.setStream(getStream());
		entry.setLength(getLength());
		entry.setMaxLength(getMaxLength());
		entry.setCreated(getCreated());
		entry.setOffset(getOffset());
		entry.setHeaders(getHeaders());
		entry.setContentType(getContentType());
		entry.setEncoding(getEncoding());
		entry.setModified(getModified());
		entry.setPath(getPath());
		entry.setDirectory(isDirectory());
		entry.setEndOffset(getEndOffset());
		entry.setOrdinal(getOrdinal());

		return entry;
	}
}
