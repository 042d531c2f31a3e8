package com.galvedor;

import java.io.ByteArrayOutputStream;

/**
 * A transaction being written, read back by ReadTransaction. Unsigned and signed numbers are variable-length
 * (7 bits a byte, signed ones zigzag-coded); strings, byte arrays and nested transactions are preceded by their
 * size; UShort and Long64 are big-endian.
 */
public class SendTransaction {
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	public SendTransaction appendByte(int b) {
		out.write(b);
		return this;
	}
	
	public SendTransaction appendUShort(int value) {
		out.write(value >>> 8);
		out.write(value);
		return this;
	}
	
	public SendTransaction appendUnsigned(int value) {
		while ((value & ~0x7F) != 0) {
			out.write(value & 0x7F | 0x80);
			value >>>= 7;
		}
		out.write(value);
		return this;
	}
	
	public SendTransaction appendSigned(int value) {
		return appendUnsigned(value << 1 ^ value >> 31);
	}
	
	public SendTransaction appendBoolean(boolean value) {
		return appendByte(value ? 1 : 0);
	}
	
	public SendTransaction appendBytes(byte[] bytes) {
		out.writeBytes(bytes);
		return this;
	}
	
	public SendTransaction appendString(String s) {
		byte[] bytes = s.getBytes(Utilities.UTF8);
		return appendUnsigned(bytes.length).appendBytes(bytes);
	}
	
	public SendTransaction appendLong64(long value) {
		for (int shift = 56; shift >= 0; shift -= 8) {
			out.write((int) (value >>> shift));
		}
		return this;
	}
	
	/**
	 * Appends a nested transaction, read back by ReadTransaction.readTransaction().
	 */
	public SendTransaction append(SendTransaction trans) {
		return appendUnsigned(trans.getTotalSendSize()).appendBytes(trans.toByteArray());
	}
	
	public int getTotalSendSize() {
		return out.size();
	}
	
	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
