/*
 * Decodes a received byte array front to back through one cursor, pos, which each read advances by
 * the bytes it uses, so values must be read in the order SendTransaction appended them. Strings
 * and nested transactions first read their size as a variable-length number, then that many bytes.
 */
package com.galvedor;

import java.util.Arrays;

/**
 * A transaction received, as written by SendTransaction.
 */
public class ReadTransaction {
	private final byte[] data;
	private int pos;
	
	public ReadTransaction(byte[] data) {
		this.data = data;
	}
	
	/**
	 * Returns the next byte, 0-255.
	 *
	 * @throws ArrayIndexOutOfBoundsException past the end, as every read.
	 */
	public int readByte() {
		return data[pos++] & 0xFF;
	}
	
	/**
	 * Returns the next byte without reading it.
	 */
	public int getByte() {
		return data[pos] & 0xFF;
	}
	
	public int readUShort() {
		return readByte() << 8 | readByte();
	}
	
	public int readUnsigned() {
		int value = 0;
		// Seven bits per byte, lowest group first, while the high bit marks a following byte:
		// bytes 0xAC 0x02 give 0x2C | 2 << 7 = 300.
		for (int shift = 0; ; shift += 7) {
			int b = readByte();
			value |= (b & 0x7F) << shift;
			if (b < 0x80) {
				return value;
			}
		}
	}
	
	public int readSigned() {
		int value = readUnsigned();
		// Undoes the zigzag coding, which puts the sign in bit 0: 4 gives 2 ^ 0 = 2, and 3 gives 1
		// ^ -1 = -2.
		return value >>> 1 ^ -(value & 1);
	}
	
	public boolean readBoolean() {
		return readByte() != 0;
	}
	
	public byte[] readBytes(int size) {
		// Checked before pos moves, so a size larger than what remains throws and leaves the
		// cursor unchanged.
		if (size > getRemainingReadSize()) {
			throw new ArrayIndexOutOfBoundsException("Reading " + size + " bytes, remaining " + getRemainingReadSize());
		}
		pos += size;
		return Arrays.copyOfRange(data, pos - size, pos);
	}
	
	public String readString() {
		return new String(readBytes(readUnsigned()), Utilities.UTF8);
	}
	
	public long readLong64() {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = value << 8 | readByte();
		}
		return value;
	}
	
	/**
	 * Reads a nested transaction.
	 */
	public ReadTransaction readTransaction() {
		return new ReadTransaction(readBytes(readUnsigned()));
	}
	
	public int getTotalReadSize() {
		return data.length;
	}
	
	public int getRemainingReadSize() {
		return data.length - pos;
	}
}
