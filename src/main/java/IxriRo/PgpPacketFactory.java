/*
 * Reads and writes packet framing in which each packet is a tag byte, a length header and a body.
 * createPacket turns the tag byte into a typed BasePacket. readPacketRange walks a byte range and
 * appends each framed packet to a Vector, joining partial-length chunks into one body.
 * readPacketsFromStream reads a single packet from a PacketInputStream; a streamed packet gets
 * only a leading part of its body plus a byte limit for the rest. writePacketRange goes the other
 * way, emitting a new-format header or an old-format header sized to the body.
 */
package IxriRo;

import java.util.Vector;

public class PgpPacketFactory {
	/**
	 * Returns null for a type outside 1..21. Types 15 and 16 have no case and become a plain
	 * BasePacket that carries the type through setTag. Every non-null result has its new-format
	 * flag set from bit 6 of the tag byte.
	 */
	public static BasePacket createPacket(byte tag) {
		boolean newFormat = CipherUtil.hasBit(tag, 6);
		int packetType = CipherUtil.getTag(tag);

		if ((packetType <= 0) || (packetType >= 22))
			return null;

		BasePacket basePacket = null;

		switch (packetType) {
			case 1:
				basePacket = new PublicKeyEncSessionKeyPacket();
				break;

			case 2:
				basePacket = new SignaturePacket();
				break;

			case 3:
				basePacket = new SymmetricKeyPacket();
				break;

			case 4:
				basePacket = new OnePassSignaturePacket();
				break;

			case 5:
				basePacket = new SecretKeyPacket();
				break;

			case 6:
				basePacket = new PublicKeyPacket();
				break;

			case 7:
				basePacket = new SecretSubkeyPacket();
				break;

			case 8:
				basePacket = new CompressedDataPacket();
				break;

			case 9:
				basePacket = new SymEncryptedDataPacket();
				break;

			case 10:
				basePacket = new MarkerPacket();
				break;

			case 11:
				basePacket = new LiteralDataPacket();
				break;

			case 12:
				basePacket = new TrustPacket();
				break;

			case 13:
				basePacket = new UserIdPacket();
				break;

			case 14:
				basePacket = new PublicSubkeyPacket();
				break;

			case 17:
				basePacket = new UserAttributePacket();
				break;

			case 18:
				basePacket = new SymEncryptedIntegrityPacket();
				break;

			case 19:
				basePacket = new ModificationDetectionPacket();
				break;

			case 20:
				basePacket = new AeadEncryptedDataPacket();
				break;

			case 21:
				basePacket = new PaddingPacket();
				break;

			default:
				basePacket = new BasePacket();
				basePacket.setTag(packetType);
				break;
		}

		basePacket.setNewFormat(newFormat);
		return basePacket;
	}

	/**
	 * A packet whose body length is zero or negative counts as empty.
	 */
	public static boolean isEmptyPacket(BasePacket packet) {
		return packet.getBodyLength() <= 0;
	}

	public static void readPackets(final Vector target, final byte[] data, final int dataLength) {
		readPacketRange(target, data, 0, dataLength);
	}

	/**
	 * Reads packets from data[offset, offset + size) and appends them to target in order. A null
	 * or too short array adds nothing and raises no error. Bad framing throws ProtocolException
	 * 105 and an unknown type throws 107; packets appended before the failure stay in target.
	 */
	public static void readPacketRange(final Vector target, final byte[] data, int offset, int size) {
        final int max = offset + size;
		BasePacket packet = null;

		if (data == null || CipherUtil.length(data) < max)
			return;

		byte realTag = 0;

		// Both buffers are reused for every packet; header holds one leading length octet plus at
		// most four more.
		final ByteTextBuffer body = new ByteTextBuffer();
		final byte[] header = new byte[5];

		while (offset < max) {
			// Reset for each packet so one packet's bytes do not carry into the next body.
			body.reset();
			realTag = data[(offset++)];

			if (!CipherUtil.hasBit(realTag, 7)) // every packet tag must have bit 7 set
				throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

			packet = createPacket(realTag);

			if (packet == null)
				throw new ProtocolException(107, CipherUtil.getErrorMessage(107));

			// Each pass reads one length header and one chunk. A new-format partial length repeats
			// the pass and appends the next chunk to the same body, until a non-partial length
			// ends the packet.
			do {
				// Only a new-format header needs another byte here; an old-format header reuses
				// the tag byte already consumed.
				if (packet.isNewFormat() && offset >= max)
					throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

				header[0] = packet.isNewFormat() ? data[(offset++)] : realTag;

				// With true, parseLength gives the count of further length bytes after header[0];
				// the check keeps it within 0..4 and within the bytes left.
				long lengthSize = BasePacket.parseLength(header, packet.isNewFormat(), true);

				if (lengthSize < 0L || lengthSize > header.length - 1 || lengthSize > max - offset)
					throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

				for (int i = 0; i < lengthSize; ++i) {
					header[(i + 1)] = data[(offset++)];
				}

				// With false, the same header yields the body length; a negative value from an
				// old-format header means no length is stated.
				long bodyLength = BasePacket.parseLength(header, packet.isNewFormat(), false);
				
				if(bodyLength > Integer.MAX_VALUE) // packets larger than 2GB cannot be held in memory
					throw new ProtocolException(105, "Cannot decode PGP Packet: packets larger than 2GB are not supported in memory mode.");

				// A new-format length must be non-negative and fit in what is left. An old-format
				// packet without a stated length takes everything up to max.
				if (packet.isNewFormat() || (bodyLength >= 0L)) {
					if (bodyLength < 0L || bodyLength > max - offset)
						throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

					body.append(ByteCodec.copyRange(data, offset, (int) bodyLength));
					offset += (int) bodyLength;
				} else {
					body.append(ByteCodec.copyRange(data, offset, max - offset));
					offset = max;
				}

			} while ((packet.isNewFormat()) && (BasePacket.isPartialLength(header[0])));

			packet.setBody(body.getBytes(), body.getLength());
			target.add(packet);
		}
	}

	/**
	 * Reads one packet and appends it to target before reading its body, so a later
	 * ProtocolException leaves it there with no body set. A first byte of 0, or end of stream,
	 * returns with target unchanged.
	 */
	public static void readPacketsFromStream(final PacketInputStream source, final Vector target) {
		BasePacket packet = null;

		int realTag = source.read();

		if (realTag <= 0)
			return;

		int bytesRead = 0;
		int bytesAvailable = 0;
		byte tag = (byte) (realTag & 0xFF);

		if (!CipherUtil.hasBit(tag, 7)) // every packet tag must have bit 7 set
			throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

		packet = createPacket(tag);

		if (packet == null)
			throw new ProtocolException(107, CipherUtil.getErrorMessage(107));

		target.add(packet);

		final byte[] header = new byte[5];
		// Body bytes are pulled in chunks of at most 131072 bytes.
		final byte[] buffer = new byte[131072];

		boolean needFlush = false;

		final ByteTextBuffer body = new ByteTextBuffer();

		// Repeats for partial-length chunks of non-streamed new-format packets, and for a literal
		// data packet whose record header is still incomplete, which is when needFlush is set.
		do {
			if (packet.isNewFormat()) {
				bytesRead = source.read();

				if (bytesRead < 0)
					throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

				header[0] = (byte) bytesRead;
			} else {
				// An old-format length type sits in the tag byte, so the tag byte itself is parsed
				// as header[0].
				header[0] = tag;
			}

			long lengthSize = BasePacket.parseLength(header, packet.isNewFormat(), true);

			for (int i = 0; i < lengthSize; ++i) {
				int v = source.read();

				if (v < 0)
					throw new ProtocolException(105, CipherUtil.getErrorMessage(105));

				header[(i + 1)] = ((byte) v);
			}

			// A size of -1 means no stated length: the loop below then reads until source returns
			// no bytes.
			long size = BasePacket.parseLength(header, packet.isNewFormat(), false);

			if (!packet.isStreamed()) {
				while ((size > 0L) || (size == -1L)) {
					// Example: a size of 300000 is read as 131072, 131072, then 37856 bytes.
					bytesAvailable = (size != -1L) && (size < buffer.length) ? (int) size : buffer.length;

					bytesRead = source.read(buffer, bytesAvailable);

					if (bytesRead > 0) {
						body.append(buffer, bytesRead);
						if(size != -1L) size -= bytesRead;
					} else if (size == -1L) {
						break;
					}
					else
					{
						throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
					}
				}
			} else {
				// Streamed packets must be StreamedPacket. Only a leading part is read here;
				// setLimit receives the byte count that is left after it.
				StreamedPacket layer = (StreamedPacket) packet;
				boolean partial = false;
				layer.setSource(source);

				// partial stays false for old-format packets.
				if (packet.isNewFormat()) {
					partial = BasePacket.isPartialLength(header[0]);
					layer.setFinal(partial);
				}

				// A LiteralDataPacket also pulls in its record header, whose size getRecordSize
				// reads from the bytes already buffered.
				if (packet.getTag() == 11) {
					LiteralDataPacket record = (LiteralDataPacket) packet;

					if (partial) {
						// Only the first chunk reads the available leading bytes; on a later pass
						// the body already holds them and nothing is read here.
						if (body.getLength() == 0) {
							bytesAvailable = source.read(buffer, layer.getAvailable());

							if (bytesAvailable != layer.getAvailable()) {
								throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
							}

							body.append(buffer, layer.getAvailable());
						} else {
							bytesAvailable = 0;
						}

						size -= bytesAvailable;

						bytesAvailable = body.getLength();

						int headerSize = record.getRecordSize(body.getBytes());
						int bytesInHeader = headerSize + layer.getAvailable();

						// Example: a first chunk of 512 with 2 available bytes and a record size
						// of 8 gives size 510, bytesInHeader 10 and excess 2 + 510 - 10 = 502, so
						// 8 more bytes are read and setLimit(502) is called. A first chunk of 4
						// gives excess 2 + 2 - 10 = -6, so the last 2 chunk bytes are read and
						// needFlush forces another length header.
						long excess = bytesAvailable + size - bytesInHeader;

						if (excess < 0L) {
							needFlush = true;
						} else {
							needFlush = false;
							size = bytesInHeader - bytesAvailable;
							layer.setLimit(excess);
						}
					} else {
						bytesRead = source.read(buffer, layer.getAvailable());

						if (bytesRead < layer.getAvailable()) {
							throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
						}

						// Example: size 1000, 6 available bytes and a record size of 10 give
						// setLimit(984); the loop below then reads the 10 record bytes after the 6
						// leading ones.
						layer.setLimit(size - layer.getAvailable() - record.getRecordSize(buffer));

						size = record.getRecordSize(buffer);
						body.append(buffer, layer.getAvailable());
					}
				} else {
					// Example: size 5000 with 4 available bytes gives setLimit(4996), and only
					// those 4 bytes are read into the body.
					layer.setLimit(size - layer.getAvailable());

					size = layer.getAvailable();
				}

				while (size > 0L) {
					bytesAvailable = (size != -1L) && (size < buffer.length) ? (int) size : buffer.length;

					bytesRead = source.read(buffer, bytesAvailable);

					if (bytesRead > 0) {
						body.append(buffer, bytesRead);
						size -= bytesRead;
					} else {
						throw new ProtocolException(105, CipherUtil.getErrorMessage(105));
					}
				}
			}
		} while ((needFlush) || ((!packet.isStreamed()) && (packet.isNewFormat()) && (BasePacket.isPartialLength(header[0]))));

		packet.setBody(body.getBytes(), body.getLength());
	}

	/**
	 * A null source writes nothing.
	 */
	public static void writePackets(Vector source, ByteTextBuffer target) {
		if (source == null)
			return;

		writePacketRange(source, 0, source.size(), target);
	}

	/**
	 * Writes source[offset, max) to target as tag byte, length and body. In old format the low two
	 * tag bits select a 1, 2 or 4 byte length.
	 */
	public static void writePacketRange(Vector source, int offset, int max, ByteTextBuffer target) {
		BasePacket packet = null;
		ByteTextBuffer header = new ByteTextBuffer();
		int byteSize = 0;
		int tag = 0;

		for (int i = offset; (source != null) && (i < max); ++i) {
			packet = (BasePacket) source.get(i);
			tag = packet.getTag();

			// header holds the packet body here, and its length is the value written as the packet
			// length.
			header.setContent(packet.getBody(), packet.getBodyLength());

			if (packet.isNewFormat()) {
				// New format keeps the low six bits of the type, so type 11 becomes 203.
				tag = 192 | (tag & 0x3F);
				tag &= 255;

				target.append((byte) tag);
				BasePacket.writeLength(target, header.getLength(), false);
			} else {
				byteSize = 1;

				// Example: type 2 with a 300-byte body gives 128 | 8 = 136, then 137 with a
				// two-byte length; a 70000-byte body gives 138 with a four-byte length.
				tag = 128 | (tag & 0xF) << 2;

				if (header.getLength() > 65535) {
					tag |= 2;
					byteSize = 4;
				} else if (header.getLength() > 255) {
					tag |= 1;
					byteSize = 2;
				}

				tag &= 255;

				target.append((byte) tag);

				CipherUtil.writeFixedLength(target, header.getLength(), byteSize);
			}

			target.append(header.getBytes(), header.getLength());
		}
	}

	public PgpPacketFactory() {
	}
}
