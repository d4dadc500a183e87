/*
 * Supplies a 256-bit AES key for video files and keeps it in shared preferences only in
 * RSA-wrapped, Base64 form. fetch asks getOrCreateAesKey for a fixed alias. When no wrapped key is
 * stored yet, it generates an AES key, creates an RSA key pair in the Android key store under that
 * alias and saves the wrapped key. Otherwise it unwraps the stored key with the private key of
 * that alias. The same alias names both the preference entry and the key store pair, so a stored
 * wrapped key can be unwrapped only while its key pair remains in the key store.
 */
package com.nortazo.wowvideoapp.crypto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.nortazo.wowvideoapp.download.DataFetcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/*
	Provides the AES secret key for the video files, stored wrapped with an RSA key from the
	Android key store.
 */
public class DefaultKeyProvider implements DataFetcher
{
	/**
	 * RSA with PKCS#1 v1.5 padding, used for both wrapping and unwrapping. On API 28 and above the
	 * key pair is generated with this padding allowed.
	 */
	private final String algorithm = "RSA/ECB/PKCS1Padding";

	private final Context context;

	/**
	 * Reverses wrapKey: it decodes the Base64 text, decrypts it through a CipherInputStream with
	 * the alias's private key and rebuilds an AES key from the plaintext. Throws
	 * KeyNotFoundException when the key store has no private key for the alias.
	 */
	private Key unwrapKey(final String base64WrappedKey, String alias) throws KeyNotFoundException, IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException
	{
		byte[] wrappedKey = Base64.decode(base64WrappedKey, Base64.DEFAULT);

		PrivateKey privateKey = getPrivateKey(alias);

		Cipher output = Cipher.getInstance(algorithm);

		output.init(Cipher.DECRYPT_MODE, privateKey);

		CipherInputStream cipherInputStream = new CipherInputStream(
			new ByteArrayInputStream(wrappedKey), output);

		// The decrypted length is not known in advance, so the bytes are collected one at a time
		// and then copied into an array; a 256-bit key yields 32 bytes.
		final ArrayList<Byte> values = new ArrayList<>();
		int nextByte;
		while ((nextByte = cipherInputStream.read()) != -1)
		{
			values.add((byte) nextByte);
		}

		byte[] bytes = new byte[values.size()];
		for(int i = 0, len = bytes.length; i < len; i++)
		{
			bytes[i] = values.get(i);
		}

		cipherInputStream.close();

		return new SecretKeySpec(bytes, 0, bytes.length, "AES");
	}

	/**
	 * Generates a fresh RSA key pair under the alias on every call and encrypts the raw AES key
	 * bytes with its public key.
	 */
	private String wrapKey(Key secretKey, String alias) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, NoSuchPaddingException
	{
		PublicKey publicKey = generatePublicKey(alias);

		Cipher input = Cipher.getInstance(algorithm);

		input.init(Cipher.ENCRYPT_MODE, publicKey);

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);

		cipherOutputStream.write(secretKey.getEncoded());
		// Closing finishes the cipher, so the RSA output is complete in outputStream only after
		// this call.
		cipherOutputStream.close();

		byte[] transmutedKey = outputStream.toByteArray();

		return Base64.encodeToString(transmutedKey, Base64.DEFAULT);
	}

	private Key generateAesKey() throws NoSuchAlgorithmException
	{
		KeyGenerator keyGen;

		keyGen = KeyGenerator.getInstance("AES");

		keyGen.init(256, new SecureRandom());

		return keyGen.generateKey();
	}

	/**
	 * Creates a 2048-bit RSA key pair in the Android key store, valid from now for 100 years, with
	 * serial number 1 and a fixed subject. Only the public half is returned; the private half
	 * stays in the key store under the alias.
	 */
	private PublicKey generatePublicKey(String alias) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException
	{
		KeyPairGenerator kpg = null;
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();

		end.add(Calendar.YEAR, 100);

		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

		// Loading with null initializes the Android key store, which needs no file or password.
		ks.load(null);

		kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");

		KeyGenParameterSpec spec;

		// Below API 28 the older KeyPairGeneratorSpec is used. From API 28, KeyGenParameterSpec
		// limits the key to decryption with PKCS#1 padding.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
		{
			spec = null;

			kpg.initialize(new KeyPairGeneratorSpec.Builder(context)
				.setAlias(alias)
				.setKeySize(2048)
				.setKeyType("RSA")
				.setStartDate(start.getTime())
				.setEndDate(end.getTime())
				.setSerialNumber(BigInteger.ONE)
				.setSubject(new X500Principal("CN = Secured Preference Store, O = Sample Media Company"))
				.build());
		}
		else
		{
			spec = new KeyGenParameterSpec.Builder(alias,
				KeyProperties.PURPOSE_DECRYPT).
				setKeySize(2048).
				setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).
				setKeyValidityStart(start.getTime()).
				setKeyValidityEnd(end.getTime()).
				setCertificateSerialNumber(BigInteger.ONE).
				setCertificateSubject(new X500Principal("CN = Secured Preference Store, O = Sample Media Company"))
				.build();

			kpg.initialize(spec);
		}

		KeyPair kp = kpg.generateKeyPair();

		return kp.getPublic();
	}

	/**
	 * Returns the AES key for the alias and creates and stores a wrapped one when the preference
	 * holds nothing. Any failure is rethrown as FetchException.
	 */
	@SuppressLint("ApplySharedPref")
	private Key getOrCreateAesKey(String alias) throws DataFetcher.FetchException
	{
		Key rv = null;

		try
		{
			SharedPreferences pref = context.getSharedPreferences("PREFS_KEY_AES_KEYS",
				Context.MODE_PRIVATE);

			String wrappedKey = pref.getString(alias, "");

			// An empty string, which is the default when the alias is absent, selects the creation
			// path.
			if (wrappedKey.equalsIgnoreCase(""))
			{
				SharedPreferences.Editor editor = pref.edit();

				rv = generateAesKey();

				String transmutedKey = wrapKey(rv, alias);

				editor.putString(alias, transmutedKey);

				// commit writes synchronously, so the wrapped key is saved before the key is
				// returned; the lint warning that suggests apply is suppressed for this.
				editor.commit();
			}
			else
			{
				rv = unwrapKey(wrappedKey, alias);
			}
		}
		catch (Exception e)
		{
			throw new DataFetcher.FetchException(e);
		}

		return rv;
	}

	public DefaultKeyProvider(Context context)
	{
		this.context = context;
	}

	/**
	 * Every call reads or creates the key under the alias VideoFiles and returns its raw encoded
	 * bytes.
	 */
	@Override
	public byte[] fetch() throws DataFetcher.FetchException
	{
		Key key = getOrCreateAesKey("VideoFiles");

		return key.getEncoded();
	}

	static class KeyNotFoundException extends Exception { }

	/**
	 * Returns a key only when the alias exists and holds a private-key entry; a missing alias or
	 * an entry of another type throws KeyNotFoundException.
	 */
	private PrivateKey getPrivateKey(String alias) throws KeyNotFoundException, IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException
	{
		KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

		ks.load(null);

		if (ks.containsAlias(alias))
		{
			if (ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
			{
				return ((KeyStore.PrivateKeyEntry) ks.getEntry(alias, null)).getPrivateKey();
			}
		}

		throw new KeyNotFoundException();
	}
}
