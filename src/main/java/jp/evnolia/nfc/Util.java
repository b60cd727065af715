/*
 * Formats ints and byte arrays as lowercase hex strings.
 */
package jp.evnolia.nfc;

public class Util {

	public static String toHex2String(int i) {
		// Values 0 to 15 get a leading zero, and other values are masked to their low byte, so -1
		// gives "ff" and 300 gives "2c".
		if(-1 < i && i < 16) {
			return "0" + Integer.toHexString(i);
		}
		return Integer.toHexString(i & 0xff);
	}

	/**
	 * n桁の16進数に変換する。最低n文字になる。0は補充される。
	 * 
	 * @param i
	 * @param n
	 * @return
	 */
	public static String toHexNString(int i, int n) {
		// Negative values keep all 32 bits, so -1 gives "ffffffff" for any n up to 8.
		String str = Integer.toHexString(i);
		while(str.length() < n) {
			str = "0" + str;
		}
		return str;
	}

	public static String toHexString(byte[] byteAry) {
		String hexString="";
		for(int i=0;i<byteAry.length;i++){
			hexString+=toHex2String(byteAry[i]);
		}
		return hexString;
	}

	/**
	 * Separates bytes with single spaces; {0x01, -2} gives "01 fe".
	 */
	public static String toHexByteDividString(byte[] byteAry) {
		StringBuffer strBuf = new StringBuffer();
		String div = "";
		for(int i=0;i<byteAry.length;i++){
			strBuf.append(div + toHex2String(byteAry[i]));
			div = " ";
		}
		return strBuf.toString();
	}

}
