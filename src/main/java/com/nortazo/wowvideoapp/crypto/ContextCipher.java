/*
 * Encrypts and decrypts strings and longs with Conceal for the UriCipher interface, turning
 * ciphertext into URL-safe Base64 text. Strings are converted to bytes and passed through
 * encryptBytes or decryptBytes, each of which builds a new Cipher from a key chain backed by
 * shared preferences. The disambig string becomes the Conceal Entity, so decrypting needs the same
 * value that was used to encrypt.
 */
package com.nortazo.wowvideoapp.crypto;

import android.content.Context;
import android.util.Base64;

import com.facebook.android.crypto.keychain.AndroidConceal;
import com.facebook.android.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.cipher.Cipher;
import com.facebook.crypto.Conceal;
import com.facebook.crypto.CryptoConfig;
import com.facebook.crypto.Entity;
import com.nortazo.wowvideoapp.caching.UriCipher;

public class ContextCipher implements UriCipher
{
	private final Context context;
	private static AndroidConceal conceal;

	public ContextCipher(Context context)
	{
		this.context = context;

		if (conceal == null)
		{
			conceal = AndroidConceal.get();
		}
	}

	/**
	 * Builds a new key chain and Cipher on every call, so each encrypt or decrypt takes its
	 * 256-bit key from the preferences-backed key chain. Throws when the native crypto is not
	 * available.
	 */
	private Cipher createCipher() throws Exception
	{
		SharedPrefsBackedKeyChain chain = new SharedPrefsBackedKeyChain(context, CryptoConfig.KEY_256);

		// Check for whether the crypto functionality is available
		// This might fail if Android does not load libaries correctly.

		Conceal conceal = AndroidConceal.get();
		if (!conceal.createDefaultCrypto(chain).isAvailable())
		{
			throw new Exception("Failed to load crypto libs");
		}

		return new Cipher(conceal.nativeLibrary, CryptoConfig.KEY_256, chain);
	}

	@Override
	public String decrypt(String cipherText, String disambig) throws UriCipher.CipherException
	{
		// Decoding runs before the try, so malformed Base64 surfaces as the decoder's
		// IllegalArgumentException instead of CipherException.
		byte[] cipherTextB64 = Base64.decode(cipherText, Base64.URL_SAFE);

		try
		{
			byte[] clearText = decryptBytes(cipherTextB64, disambig);

			// Uses the platform default charset, the same one getBytes() uses in encrypt.
			return new String(clearText);
		}
		catch (Exception e)
		{
			throw new UriCipher.CipherException(e);
		}
	}

	@Override
	public String encrypt(String clearText, String disambig) throws UriCipher.CipherException
	{
		byte[] clearTextBytes = clearText.getBytes();

		try
		{
			String b64 = Base64.encodeToString(encryptBytes(clearTextBytes, disambig),
				Base64.URL_SAFE);

			return b64;

		}
		catch (Exception e)
		{
			throw new UriCipher.CipherException(e);
		}
	}

	public byte[] decryptBytes(byte [] cipherText, String disambig) throws Exception
	{
		// Decryption only succeeds with the disambig value that was passed when encrypting.
		return createCipher().decrypt(cipherText, Entity.create(disambig));
	}

	public long decryptLong(String cipherText, String disambig) throws UriCipher.CipherException
	{
		// If the decrypted text is not a decimal long, Long.parseLong throws
		// NumberFormatException, and it is not wrapped.
		return Long.parseLong(decrypt(cipherText, disambig));
	}

	public byte[] encryptBytes(byte[] clearTextBytes, String disambig) throws Exception
	{
		return createCipher().encrypt(clearTextBytes, Entity.create(disambig));
	}

	public String encryptLong(long clearText, String disambig) throws UriCipher.CipherException
	{
		// The long is carried as its decimal text, so 42 is encrypted as "42".
		return encrypt("" + clearText, disambig);
	}
}
