/*
 * Turns byte arrays into upper-case hex text and ints into fixed-length big-endian byte arrays.
 */
package kz.prilano.core;

public class UtilCM {

	public static String array2hex(byte[] data) {
		StringBuilder result = new StringBuilder();
		for (byte value : data)
			result.append(String.format("%02X", value));
		return result.toString();
	}

	// the length low bytes of value, big-endian
	public static byte[] intToByte(int value, int length) {
		byte[] result = new byte[length];
		for (int i = 0; i < length; i++)
			result[length - 1 - i] = (byte) (value >>> (8 * i));
		return result;
	}
}
