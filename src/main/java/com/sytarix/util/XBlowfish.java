/*
 * Encrypts or decrypts a byte stream with the JCE "Blowfish" cipher and copies the result to a
 * target, alongside Base64 string helpers and a text-file writer. encrypt and decrypt both go
 * through encryptOrDecrypt, which builds the key from the string's default-charset bytes and
 * passes a cipher-wrapped stream to doCopy. doCopy closes both streams when it finishes, so
 * callers cannot reuse them.
 */
package com.sytarix.util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64InputStream;

public class XBlowfish {
	public XBlowfish(String _key) {
		key = _key;
	}

	public void encrypt(String key, InputStream is, OutputStream os) throws Throwable {
		encryptOrDecrypt(key, Cipher.ENCRYPT_MODE, is, os);
	}

	public void decrypt(String key, InputStream is, OutputStream os) throws Throwable {
		encryptOrDecrypt(key, Cipher.DECRYPT_MODE, is, os);
	}

	/**
	 * Encryption wraps the input side and decryption wraps the output side; in both cases the copy
	 * loop drives the cipher. Any mode other than the two Cipher constants does nothing and leaves
	 * both streams open.
	 */
	public void encryptOrDecrypt(String key, int mode, InputStream is, OutputStream os) throws Throwable {
		SecretKeySpec keyspec = new SecretKeySpec(key.getBytes(), "Blowfish");

		Cipher cipher = Cipher.getInstance("Blowfish");
		if (mode == Cipher.ENCRYPT_MODE) {
			cipher.init(Cipher.ENCRYPT_MODE, keyspec);
			CipherInputStream cis = new CipherInputStream(is, cipher);

			doCopy(cis, os);
		} else if (mode == Cipher.DECRYPT_MODE) {
			cipher.init(Cipher.DECRYPT_MODE, keyspec);
			CipherOutputStream cos = new CipherOutputStream(os, cipher);

			doCopy(is, cos);
		}
	}

	/**
	 * Sizes the buffer from available(), so an input reporting 100 bytes is read through a
	 * 100-byte array, and the buffered writer uses the same size.
	 */
	public void doCopy(InputStream is, OutputStream os) throws IOException {
		int numBytes;
		int s = is.available();
		// available() may report 0 (e.g. for cipher streams), which would give an unusable buffer
		if (s <= 0) {
			s = 4096;
		}
		byte[] bytes = new byte[s];
		BufferedOutputStream bos = new BufferedOutputStream(os, bytes.length);
		while ((numBytes = is.read(bytes, 0, bytes.length)) != -1) {
			bos.write(bytes, 0, numBytes);
		}
		os.flush();
		try {
			bos.flush();
			bos.close();

			os.flush();
			os.close();
		}
		finally {
			// The input is closed even if flushing or closing the output throws.
			is.close();
		}
		return;
	}

	/**
	 * Decodes Base64 text into a string using the platform default charset; any exception is
	 * printed and yields an empty string.
	 */
	public String decodeBase64(String toDecode) {
		String s = "";
		try {
			s = new String(Base64.decodeBase64(toDecode.getBytes()));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	public String encodeBase64(String toEncode) {
		String s = "";
		try {
			s = new String(Base64.encodeBase64(toEncode.getBytes()));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Overwrites the file unless append is true; errors are printed, not thrown.
	 */
	public void saveTextToFile(String file, String text, boolean append) {
		String localfile = file;
		try {
			FileWriter f = new FileWriter(new File(localfile), append);
			BufferedWriter writer = new BufferedWriter(f);
			writer.write(text);
			writer.close();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Decrypts one fixed file, then Base64-decodes another through Base64InputStream and doCopy;
	 * failures are printed, and the completion message prints either way.
	 */
	public void test() {
		try {
			String key = "YOUR_BLOWFISH_KEY";
			FileInputStream fis2 = new FileInputStream("D:\\101.epub\\encrypt2\\encrypt_android\\e_neu biet tram nam la huu han.epub");
			FileOutputStream fos2 = new FileOutputStream("D:\\101.epub\\encrypt2\\encrypt_android\\m_decrypted.epub");
			try {
				decrypt(key, fis2, fos2);
				InputStream input = new Base64InputStream(new FileInputStream("D:\\101.epub\\encrypt2\\m_decrypted.epub"));
				OutputStream output = new FileOutputStream("D:\\101.epub\\encrypt2\\m2_decrypted.epub");
				doCopy(input, output);
			}
			catch (Throwable e) {
				e.printStackTrace();
			}
			System.out.println("giai ma xong");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	// ============ variable
	private String key;
}
