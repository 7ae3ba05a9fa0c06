package com.drasarex.tana;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the request fields the Tana server expects encrypted: AES-128 in CBC mode,
 * with the text padded by NUL bytes to the block size (as PHP's mcrypt does), sent as hex.
 */
public class TanaMCrypt {

	private static final String KEY = "t4N4s3rv3rK3y#16";
	private static final String IV = "t4N4IV##v3ct0r16";

	private final Cipher cipher;
	private final SecretKeySpec keyspec;
	private final IvParameterSpec ivspec;

	public TanaMCrypt() {
		// The IV must be 16 bytes, the AES block size. The byte length of the key decides which
		// AES variant is used.
		keyspec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
		ivspec = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
		try {
			cipher = Cipher.getInstance("AES/CBC/NoPadding");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public byte[] encrypt(String text) throws Exception {
		byte[] plain = text.getBytes(StandardCharsets.UTF_8);
		// Rounds up to whole blocks: 5 bytes become 16, 16 stay 16, 17 become 32, and empty text
		// becomes 0.
		byte[] padded = new byte[(plain.length + 15) / 16 * 16];
		System.arraycopy(plain, 0, padded, 0, plain.length);
		// Calling init before each encryption restarts the chain from the fixed IV, so equal texts
		// give equal output. A Cipher must not encrypt on two threads at once.
		cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
		return cipher.doFinal(padded);
	}

	public static String bytesToHex(byte[] data) {
		if (data == null) {
			return null;
		}
		StringBuilder str = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask stops a negative byte from sign-extending, so -1 prints as "ff".
			str.append(String.format("%02x", b & 0xff));
		}
		return str.toString();
	}
}
