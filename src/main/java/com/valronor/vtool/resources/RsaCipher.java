package com.valronor.vtool.resources;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;

/**
 * Encrypts and decrypts strings using RSA public-key encryption.
 */
public final class RsaCipher {
	private final Cipher cipher;

	/**
	 * @throws NoSuchAlgorithmException
	 *             if RSA is not available.
	 * @throws NoSuchPaddingException
	 *             if the padding is not available.
	 */
	public RsaCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		this.cipher = Cipher.getInstance("RSA");
	}

	/**
	 * Encrypts the specified text with the public key.
	 * 
	 * @return the encrypted text in a Base64-encoded string.
	 * @throws UnsupportedEncodingException
	 *             if UTF-8 is not available.
	 * @throws IllegalBlockSizeException
	 *             if a block has an invalid size
	 * @throws BadPaddingException
	 *             if a bad padding error occurs
	 * @throws NoSuchAlgorithmException
	 *             if RSA is not available.
	 * @throws InvalidKeySpecException
	 *             if the key has an invalid format.
	 */
	public final String encrypt(final String text) throws InvalidKeyException,
			UnsupportedEncodingException, IllegalBlockSizeException,
			BadPaddingException, NoSuchAlgorithmException, InvalidKeySpecException {

		byte[] keyBytes = Base64.decodeBase64("");
		
		final X509EncodedKeySpec prepSpec =
		        new X509EncodedKeySpec(keyBytes);
		final KeyFactory keyFactory = KeyFactory.getInstance("RSA");
		
		final PublicKey pk = keyFactory.generatePublic(prepSpec);
		
		this.cipher.init(Cipher.ENCRYPT_MODE, pk);
		final byte[] plain = text.getBytes("UTF-8");
		final byte[] cipherBytes = this.crypt(plain, Cipher.ENCRYPT_MODE);

		return Base64.encodeBase64String(cipherBytes);
	}

	/**
	 * Decrypts a Base64-encoded encrypted string.
	 * 
	 * @param encryptedText
	 *            the Base64-encoded encrypted string.
	 * @throws UnsupportedEncodingException
	 *             if UTF-8 is not available.
	 * @throws IllegalBlockSizeException
	 *             if a block has an invalid size
	 * @throws BadPaddingException
	 *             if a bad padding error occurs
	 * @throws InvalidKeySpecException
	 *             if the key has an invalid format.
	 * @throws NoSuchAlgorithmException
	 *             if RSA is not available.
	 */
	public final String decrypt(final String encryptedText)
			throws InvalidKeyException,
			DecoderException,
			IllegalBlockSizeException, BadPaddingException,
			UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {

		byte[] keyBytes = Base64.decodeBase64("");
		
	    final PKCS8EncodedKeySpec prepSpec =
	        new PKCS8EncodedKeySpec(keyBytes);
	    final KeyFactory keyFactory = KeyFactory.getInstance("RSA");

	    final PrivateKey pv = keyFactory.generatePrivate(prepSpec);
		
		this.cipher.init(Cipher.DECRYPT_MODE, pv);

		final byte[] cipherBytes = Base64.decodeBase64(encryptedText);
		final byte[] plain = this.crypt(cipherBytes, Cipher.DECRYPT_MODE);

		return new String(plain, "UTF-8");
	}

	private byte[] crypt(final byte[] data, final int mode)
			throws IllegalBlockSizeException, BadPaddingException {

		byte[] rval = new byte[0];

		final int bufferSize = (mode == Cipher.ENCRYPT_MODE) ? 100 : 128;
		// The first block holds no more bytes than the data has
		byte[] inputBuffer = new byte[Math.min(bufferSize, data.length)];

		for (int i = 0; i < data.length; i++) {

			if (i > 0 && i % bufferSize == 0) {
				rval = concat(rval, this.cipher.doFinal(inputBuffer));

				int blockSize = bufferSize;

				if (i + bufferSize > data.length) {
					blockSize = data.length - i;
				}

				inputBuffer = new byte[blockSize];
			}

			inputBuffer[i % bufferSize] = data[i];
		}

		rval = concat(rval, this.cipher.doFinal(inputBuffer));

		return rval;
	}

	private static byte[] concat(final byte[] a, final byte[] b) {

		final byte[] rval = new byte[a.length + b.length];

		for (int i = 0; i < a.length; i++) {
			rval[i] = a[i];
		}

		for (int i = 0; i < b.length; i++) {
			rval[a.length + i] = b[i];
		}

		return rval;
	}
}
