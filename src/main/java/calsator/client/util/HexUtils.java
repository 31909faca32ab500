/*
 * Converts between byte arrays and lowercase hex text, two digits per byte.
 */
package calsator.client.util;

public class HexUtils {
	
	public static byte[] convertToBytes(String hex) {
		// The literal text null maps to null, and with an odd length the last digit is ignored.
		if("null".equals(hex)) return null;
		
		byte[] result;
		byte[] digitPair = new byte[2];
		int len = hex.length() / 2;
		
		result = new byte[len];
		
		for (int i = 0; i < len; i++) {
			int p = 2 * i;
			digitPair[0] = (byte) hex.charAt(p);
			digitPair[1] = (byte) hex.charAt(p + 1);
			result[i] = (byte) Integer.parseInt(new String(digitPair), 16);
		}
		
		return result;
	}
	
	public static String convertToString(byte[] data) {
		StringBuilder builder = new StringBuilder();
		
		for (int i : data) {
			// Adding 256 forces three hex digits, so substring(1) keeps two with any leading zero:
			// 0x0A gives 10a, then 0a.
			builder.append(Integer.toHexString(256 + (i & 0xFF)).substring(1));
		}
		
		return builder.toString();
	}
}
