/*
 * Checks the wire coding both ways: values appended to a SendTransaction come back in the same
 * order and with the same values from a ReadTransaction, including a nested transaction, and a
 * DHKey exchange lets only the partner of that exchange decrypt.
 */
package com.galvedor.test.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.server.client.DHKey;

import java.security.GeneralSecurityException;

import org.junit.jupiter.api.Test;

class TransactionCodingTest {
	
	@Test
	void valuesReadBackAsWritten() {
		SendTransaction inner = new SendTransaction().appendByte(127).appendByte(11);
		// Edge values: 65535 for an unsigned short, -1 given as unsigned coming back as -1,
		// Integer.MIN_VALUE, a non-ASCII string, and 200 through appendByte coming back as 200
		// from readByte.
		SendTransaction trans = new SendTransaction().appendUShort(65535).appendUnsigned(300).appendUnsigned(-1)
				.appendSigned(-2).appendSigned(Integer.MIN_VALUE).appendBoolean(true).appendString("Grüß {x}")
				.appendLong64(-2L).append(inner).appendByte(200);
		ReadTransaction read = new ReadTransaction(trans.toByteArray());
		assertEquals(trans.getTotalSendSize(), read.getTotalReadSize());
		assertEquals(65535, read.readUShort());
		assertEquals(300, read.readUnsigned());
		assertEquals(-1, read.readUnsigned());
		assertEquals(-2, read.readSigned());
		assertEquals(Integer.MIN_VALUE, read.readSigned());
		assertTrue(read.readBoolean());
		assertEquals("Grüß {x}", read.readString());
		assertEquals(-2L, read.readLong64());
		ReadTransaction nested = read.readTransaction();
		// getByte does not advance, since readBytes(2) still returns both bytes.
		assertEquals(127, nested.getByte());
		assertArrayEquals(new byte[] { 127, 11 }, nested.readBytes(2));
		// Reading the nested transaction consumed its bytes, leaving only the final byte.
		assertEquals(1, read.getRemainingReadSize());
		assertEquals(200, read.readByte());
		assertThrows(ArrayIndexOutOfBoundsException.class, read::readByte);
		// These two bytes cannot hold the string they start, and reading throws instead of
		// returning part of it.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> new ReadTransaction(new byte[] { 5, 'a' }).readString());
	}
	
	@Test
	void onlyThePeerOfTheExchangeDecrypts() throws Exception {
		DHKey client = new DHKey();
		DHKey server = new DHKey();
		DHKey other = new DHKey();
		client.assignClientPublicKey(server.getServerPublicKey());
		server.assignClientPublicKey(client.getServerPublicKey());
		// This key gets the same public key from the client but holds its own other key, so it
		// cannot decrypt what the client sealed for the server.
		other.assignClientPublicKey(client.getServerPublicKey());
		SendTransaction sealed = new SendTransaction();
		client.encrypt("\tsecret\t".getBytes("UTF-8"), sealed);
		assertEquals("\tsecret\t", new String(server.decrypt(new ReadTransaction(sealed.toByteArray())), "UTF-8"));
		assertThrows(GeneralSecurityException.class, () -> other.decrypt(new ReadTransaction(sealed.toByteArray())));
		assertThrows(IllegalArgumentException.class, () -> client.assignClientPublicKey("00"));
	}
}
