package com.galvedor.server.client;

import com.galvedor.ReadTransaction;
import com.galvedor.SendTransaction;
import com.galvedor.Utilities;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One side of an X25519 key exchange between the server and a client. Each side gives its own 32-byte public
 * key to the other (getServerPublicKey, as hex) and is assigned the other's (assignClientPublicKey). Data is
 * then encrypted with AES-GCM under the SHA-256 of the shared secret: a random 12-byte IV, then the size and
 * bytes of the cipher text.
 */
public class DHKey {
	/**
	 * The X.509 encoding of an X25519 public key: this prefix, then the 32 bytes of the key.
	 */
	private static final byte[] X509_PREFIX = HexFormat.of().parseHex("302a300506032b656e032100");
	
	private final KeyPair keyPair;
	private byte[] secretKey;
	
	public DHKey() throws NoSuchAlgorithmException {
		keyPair = KeyPairGenerator.getInstance("X25519").generateKeyPair();
	}
	
	/**
	 * Returns this side's public key as hex, to give to the other side.
	 */
	public String getServerPublicKey() {
		byte[] encoded = keyPair.getPublic().getEncoded();
		return Utilities.toHex(Arrays.copyOfRange(encoded, X509_PREFIX.length, encoded.length));
	}
	
	/**
	 * Assigns the other side's public key, given as hex, and derives the shared key.
	 *
	 * @throws IllegalArgumentException if it is no X25519 public key.
	 */
	public void assignClientPublicKey(String hex) {
		try {
			byte[] key = HexFormat.of().parseHex(hex);
			byte[] encoded = Arrays.copyOf(X509_PREFIX, X509_PREFIX.length + key.length);
			System.arraycopy(key, 0, encoded, X509_PREFIX.length, key.length);
			KeyAgreement agreement = KeyAgreement.getInstance("X25519");
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(encoded)), true);
			secretKey = MessageDigest.getInstance("SHA-256").digest(agreement.generateSecret());
		} catch (GeneralSecurityException x) {
			throw new IllegalArgumentException("Not an X25519 public key: " + hex, x);
		}
	}
	
	private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		if (secretKey == null) {
			throw new IllegalStateException("No public key of the other side assigned");
		}
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(secretKey, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
	
	/**
	 * Appends the data encrypted for the other side.
	 */
	public void encrypt(byte[] data, SendTransaction trans) throws GeneralSecurityException {
		byte[] iv = new byte[12];
		Utilities.getSecureRandom().nextBytes(iv);
		byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
		trans.appendBytes(iv).appendUnsigned(sealed.length).appendBytes(sealed);
	}
	
	/**
	 * Reads data that the other side encrypted.
	 *
	 * @throws GeneralSecurityException if it was not encrypted for this side, or was changed.
	 */
	public byte[] decrypt(ReadTransaction trans) throws GeneralSecurityException {
		byte[] iv = trans.readBytes(12);
		return cipher(Cipher.DECRYPT_MODE, iv).doFinal(trans.readBytes(trans.readUnsigned()));
	}
}
