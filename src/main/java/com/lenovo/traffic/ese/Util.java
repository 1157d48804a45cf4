/*
 * Static helpers for smart card work: DES and triple-DES encryption, two chained 8-byte MACs built
 * on those ciphers, and conversion between byte arrays and hex text. MAC33 and MAC3 pad their
 * input, then pass it one block at a time to Des3EncodeCBC or DesEncode, and chain the results.
 * The hex helpers differ in case: toHexString gives upper case, while ByteArrayToString and
 * bytesToString give lower case. No state is shared apart from the log tag and the digit table.
 */
package com.lenovo.traffic.ese;

import android.util.Log;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Util {
	/**
	 * Log tag used by StringToByte.
	 */
	static final String TAG = "LenovoEseCard";
	/**
	 * Upper-case digits indexed by nibble value 0 to 15, used by toHexString.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public static byte[] Des3EncodeCBC(byte[] key, byte[] keyiv, byte[] data) throws Exception {
		SecretKeySpec spec = new SecretKeySpec(key, "");
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		// With NoPadding, doFinal throws unless data is a whole number of 8-byte blocks.
		Cipher cipher = Cipher.getInstance("DESede/CBC/NoPadding");
		IvParameterSpec ips = new IvParameterSpec(keyiv);
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		byte[] bOut = cipher.doFinal(data);
		return bOut;
	}

	public static byte[] DesEncode(byte[] key, byte[] keyiv, byte[] data) throws Exception {
		SecretKeySpec spec = new SecretKeySpec(key, "");
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
		Key deskey = keyfactory.generateSecret(spec);
		// Single DES in CBC mode without padding, so data must be a multiple of 8 bytes and the
		// key 8 bytes.
		Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
		IvParameterSpec ips = new IvParameterSpec(keyiv);
		cipher.init(Cipher.ENCRYPT_MODE, deskey, ips);
		byte[] bOut = cipher.doFinal(data);
		return bOut;
	}

	public static byte[] Des3EncodeECB(byte[] key, byte[] data) throws Exception {
		// DESedeKeySpec requires at least 24 key bytes and throws InvalidKeyException otherwise.
		DESedeKeySpec spec = new DESedeKeySpec(key);
		SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("desede");
		Key deskey = keyfactory.generateSecret(spec);
		// PKCS5 padding always adds 1 to 8 bytes, so 5 input bytes give 8 output bytes and 8 input
		// bytes give 16.
		Cipher cipher = Cipher.getInstance("desede/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, deskey);
		byte[] bOut = cipher.doFinal(data);
		return bOut;
	}

	/**
	 * Chained MAC over data padded with 0x80; every block is encrypted with 3DES.
	 * 
	 * @param key
	 *            :3DES key
	 * @param keyiv
	 *            :Init Vector
	 * @param data
	 *            :Plain Data
	 * @return MAC value bytes
	 * @throws Exception
	 */
	public static byte[] MAC33(byte[] key, byte[] keyiv, byte[] data) throws Exception {
		int cellLen = 8;
		int repairLen = 0;
		int dataLen = data.length;
		// Gives 1 to 8, never 0: 13 bytes get 3 bytes of padding and 16 bytes get a full extra
		// block, so index dataLen always exists.
		repairLen = cellLen - dataLen % cellLen;
		byte[] destdata = new byte[dataLen + repairLen];
		System.arraycopy(data, 0, destdata, 0, data.length);
		// The rest of the padding stays zero from array creation, giving 80 00 .. 00.
		destdata[dataLen] = (byte) (0x80);
		byte[] t = new byte[cellLen];
		byte[] tout = new byte[cellLen];
		int iBlocNum = destdata.length / cellLen;
		// Each block is XORed with the previous result before encryption; tout starts all zero, so
		// the first block goes in unchanged.
		for (int k = 0; k < iBlocNum; k++) {
			System.arraycopy(destdata, k * cellLen, t, 0, cellLen);
			for (int i = 0; i < cellLen; i++) {
				t[i] ^= tout[i];
			}
			if (k == iBlocNum - 1) {
				// Each call is a separate one-block CBC encryption, so keyiv is XORed into every
				// block, not only the first.
				tout = Des3EncodeCBC(key, keyiv, t);
			} else {
				t = Des3EncodeCBC(key, keyiv, t);
				// The result is copied into tout so that the next block is chained with it.
				System.arraycopy(t, 0, tout, 0, cellLen);
			}

		}
		return tout;
	}

	/**
	 * Chained MAC over data padded with 0x80; all blocks but the last are
	 * encrypted with single DES using the first 8 key bytes, the last block
	 * with 3DES.
	 * 
	 * @param key
	 *            :3DES key
	 * @param keyiv
	 *            :Init Vector
	 * @param data
	 *            :Plain Data
	 * @return MAC value bytes
	 * @throws Exception
	 */
	public static byte[] MAC3(byte[] key, byte[] keyiv, byte[] data) throws Exception {
		int cellLen = 8;
		int repairLen = 0;
		int dataLen = data.length;
		repairLen = cellLen - dataLen % cellLen;
		byte[] destdata = new byte[dataLen + repairLen];
		byte[] desKey = new byte[8];
		byte[] t = new byte[cellLen];
		byte[] tout = new byte[cellLen];
		System.arraycopy(data, 0, destdata, 0, data.length);
		destdata[dataLen] = (byte) (0x80);
		// Throws ArrayIndexOutOfBoundsException if the key is shorter than 8 bytes.
		System.arraycopy(key, 0, desKey, 0, 8);
		int iBlocNum = destdata.length / cellLen;
		for (int k = 0; k < iBlocNum; k++) {
			System.arraycopy(destdata, k * cellLen, t, 0, cellLen);
			for (int i = 0; i < cellLen; i++) {
				t[i] ^= tout[i];
			}
			if (k == iBlocNum - 1) {
				tout = Des3EncodeCBC(key, keyiv, t);
			} else {
				// Middle blocks use single DES with the first 8 key bytes; only the final block
				// below uses the full key.
				t = DesEncode(desKey, keyiv, t);
				System.arraycopy(t, 0, tout, 0, cellLen);
			}

		}
		return tout;
	}

	public static byte[] StringToByte(String value) {
		char[] achar = value.toCharArray();
		Log.d(TAG, "StringToByte : hex.lenght()=" + value.length());
		// An odd trailing character is dropped, since the length is divided by 2.
		byte[] data = new byte[value.length() / 2];
		for (int i = 0; i < data.length; i++) {
			// A character that is not a hex digit matches no case, so its nibble stays 0 from
			// array creation.
			switch (achar[2 * i]) {
			case '0':
				data[i] = (byte) 0x00;
				break;
			case '1':
				data[i] = (byte) 0x10;
				break;
			case '2':
				data[i] = (byte) 0x20;
				break;
			case '3':
				data[i] = (byte) 0x30;
				break;
			case '4':
				data[i] = (byte) 0x40;
				break;
			case '5':
				data[i] = (byte) 0x50;
				break;
			case '6':
				data[i] = (byte) 0x60;
				break;
			case '7':
				data[i] = (byte) 0x70;
				break;
			case '8':
				data[i] = (byte) 0x80;
				break;
			case '9':
				data[i] = (byte) 0x90;
				break;
			case 'a':
				data[i] = (byte) 0xa0;
				break;
			case 'b':
				data[i] = (byte) 0xb0;
				break;
			case 'c':
				data[i] = (byte) 0xc0;
				break;
			case 'd':
				data[i] = (byte) 0xd0;
				break;
			case 'e':
				data[i] = (byte) 0xe0;
				break;
			case 'f':
				data[i] = (byte) 0xf0;
				break;
			case 'A':
				data[i] = (byte) 0xa0;
				break;
			case 'B':
				data[i] = (byte) 0xb0;
				break;
			case 'C':
				data[i] = (byte) 0xc0;
				break;
			case 'D':
				data[i] = (byte) 0xd0;
				break;
			case 'E':
				data[i] = (byte) 0xe0;
				break;
			case 'F':
				data[i] = (byte) 0xf0;
				break;
			}
			switch (achar[2 * i + 1]) {
			case '0':
				// The nibbles never overlap, so the byte addition acts like OR: "1F" gives 0x10 +
				// 0xF = 0x1F, and "FF" gives -16 + 15 = -1, which is 0xFF.
				data[i] = (byte)(data[i]+0x0);
				break;
			case '1':
				data[i] = (byte)(data[i]+0x1);
				break;
			case '2':
				data[i] = (byte)(data[i]+0x2);
				break;
			case '3':
				data[i] = (byte)(data[i]+0x3);
				break;
			case '4':
				data[i] = (byte)(data[i]+0x4);
				break;
			case '5':
				data[i] = (byte)(data[i]+0x5);
				break;
			case '6':
				data[i] = (byte)(data[i]+0x6);
				break;
			case '7':
				data[i] = (byte)(data[i]+0x7);
				break;
			case '8':
				data[i] = (byte)(data[i]+0x8);
				break;
			case '9':
				data[i] = (byte)(data[i]+0x9);
				break;
			case 'a':
				data[i] = (byte)(data[i]+0xa);
				break;
			case 'b':
				data[i] = (byte)(data[i]+0xb);
				break;
			case 'c':
				data[i] = (byte)(data[i]+0xc);
				break;
			case 'd':
				data[i] = (byte)(data[i]+0xd);
				break;
			case 'e':
				data[i] = (byte)(data[i]+0xe);
				break;
			case 'f':
				data[i] = (byte)(data[i]+0xf);
				break;
			case 'A':
				data[i] = (byte)(data[i]+0xa);
				break;
			case 'B':
				data[i] = (byte)(data[i]+0xb);
				break;
			case 'C':
				data[i] = (byte)(data[i]+0xc);
				break;
			case 'D':
				data[i] = (byte)(data[i]+0xd);
				break;
			case 'E':
				data[i] = (byte)(data[i]+0xe);
				break;
			case 'F':
				data[i] = (byte)(data[i]+0xf);
				break;
			}
		}
		return data;
	}

	public static String toHexString(byte[] array, int offset, int length) {
		char[] buf = new char[length * 2];
		int bufIndex = 0;
		for (int i = offset; i < offset + length; i++) {
			byte b = array[i];
			// The byte is sign-extended when promoted to int, so the mask keeps only the high
			// nibble: 0xAB gives index 10, which is 'A'.
			buf[bufIndex++] = HEX_DIGITS[(b >>> 4) & 0x0F];
			buf[bufIndex++] = HEX_DIGITS[b & 0x0F];
		}
		return new String(buf);
	}

	public static String toHexString(byte[] array) {
		return toHexString(array, 0, array.length);
	}

	public static String ByteArrayToString(byte[] b, int i) {
		StringBuffer s = new StringBuffer();
		for (int j = i; j < b.length; j++) {
			// Adding 256 forces three hex digits, and substring(1) drops the leading 1 to keep a
			// two-digit, zero-padded byte: 0x05 gives 261, then "105", then "05".
			s.append(Integer.toHexString((b[j] & 0xFF) + 256).substring(1));
		}
		return s.toString();
	}

	/**
	 * Hex-encodes a range of bytes, putting prefix before each byte.
	 * A length of -1 means up to the end of the array.
	 */
	public static String bytesToString(byte[] array, int offset, int length, String prefix) {
		// Stays null when the array is null, so callers get null rather than an empty string.
		String str = null;
		if (array != null) {
			// With offset 2 on a 5-byte array, -1 becomes length 3.
			if (length == -1)
				length = array.length - offset;
			StringBuffer buffer = new StringBuffer();
			for (int i = offset; i < offset + length; i++) {
				// The prefix goes before every byte, so prefix " " on {0x0A, 0x1B} gives " 0a 1b".
				buffer.append(prefix + Integer.toHexString(256 + (0xFF & array[i])).substring(1));
			}
			str = buffer.toString();
		}
		return str;
	}
}
