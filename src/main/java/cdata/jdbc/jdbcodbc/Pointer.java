package cdata.jdbc.jdbcodbc;

import com.sun.jna.Memory;

/** A native buffer handed to ODBC calls (data, attribute and length/indicator buffers). */
public class Pointer {
	Memory memory;
	private final int size;

	private Pointer(int size) {
		this.size = size;
		this.memory = new Memory(size);
		this.memory.clear();
	}

	public static Pointer getInstance(int size) {
		return new Pointer(size);
	}

	public int getSize() {
		return size;
	}

	public int getAsInt() {
		return memory.getInt(0);
	}

	public long getAsLong() {
		return memory.getLong(0);
	}

	public byte getAsByte(int offset) {
		return memory.getByte(offset);
	}

	public byte[] getBytes(int offset, int length) {
		return memory.getByteArray(offset, length);
	}

	public void free() {
		if (memory != null) {
			memory.close();
			memory = null;
		}
	}
}
