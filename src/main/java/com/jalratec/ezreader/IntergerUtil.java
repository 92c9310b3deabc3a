/*
 * Reads little-endian byte arrays as signed numbers by reversing them for BigInteger, swaps bytes
 * within 2-byte pairs, and widens an int to its unsigned value.
 */
package com.jalratec.ezreader;

import java.math.BigInteger;

public class IntergerUtil {

	/**
	 * Reads data as little-endian signed bytes; {0x01,0x00} gives 1.
	 */
	public static final int getInt(byte[] data) {
		byte[] reversed = getBytes(data);
		BigInteger bi = new BigInteger(reversed);
		return bi.intValue();
	}

	/**
	 * Keeps the low 16 bits: {0xFF,0xFF} gives -1.
	 */
	public static final short getShort(byte[] data) {
		byte[] reversed = getBytes(data);
		BigInteger bi = new BigInteger(reversed);
		return bi.shortValue();
	}

	public static final byte[] getBytes(byte[] data) {
		int len = data.length;
		byte[] reversed = new byte[len];
		for (int i = 0; i < len; i++) {
			reversed[len - i - 1] = data[i];
		}

		return reversed;
	}

	/**
	 * Swaps each byte pair in place, {1,2,3,4} becoming {2,1,4,3}; the length must be even.
	 */
	public static final void reverseBytes(byte[] buf) {
		int size = buf.length;
		byte b1;
		for (int i = 0; i < size; i += 2) {
			b1 = buf[i];
			buf[i] = buf[i + 1];
			buf[i + 1] = b1;
		}
	}

	public static final byte[] getReverseBytes(byte[] buf) {
		int size = buf.length;
		byte b1;
		for (int i = 0; i < size; i += 2) {
			b1 = buf[i];
			buf[i] = buf[i + 1];
			buf[i + 1] = b1;
		}
		return buf;
	}

	/**
	 * Shifting a negative value up 32 and back with >>> clears the sign-extended upper half, so -1
	 * becomes 4294967295.
	 */
	public static final long int2long(int i) {
		long l = i;
		if (i < 0) {
			l = l << 32;
			l = l >>> 32;
		}
		return l;
	}

}
