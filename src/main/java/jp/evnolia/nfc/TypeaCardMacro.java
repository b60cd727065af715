/*
 * Static helpers for the Type A reader. One int, held in a one-element array, packs three
 * byte-wide RF options: add-CRC in bits 0-7, check-CRC in bits 8-15 and crypto in bits 16-23. The
 * select command byte is derived from the cascade level.
 */
package jp.evnolia.nfc;

class TypeaCardMacro {

	/*
	 * RF trailing option
	 */
	public static void nfc100TypeaRfConfigSetDefault(int[] rfConfig) {
		// The default sets add and check CRC to 1 and crypto to 0; each setter clears its whole
		// byte before writing, so the calls work in any order.
		nfc100TypeaRfConfigSetAddCrcOn(rfConfig);
		nfc100TypeaRfConfigSetCheckCrcOn(rfConfig);
		nfc100TypeaRfConfigSetCryptO1Off(rfConfig);
	}

	public static void nfc100TypeaRfConfigSetAddCrcOff(int[] rfConfig) {
		rfConfig[0] &= ~0x000000ff;
	}

	public static void nfc100TypeaRfConfigSetAddCrcOn(int[] rfConfig) {
		rfConfig[0] &= ~0x000000ff;
		rfConfig[0] |= 0x00000001;
	}

	/**
	 * The Type 1 tag variants write 2 instead of 1 into the same byte.
	 */
	public static void nfc100TypeaRfConfigSetAddCrcOnType1tag(int[] rfConfig) {
		rfConfig[0] &= ~0x000000ff;
		rfConfig[0] |= 0x00000002;
	}

	public static void nfc100TypeaRfConfigSetCheckCrcOff(int[] rfConfig) {
		rfConfig[0] &= ~0x0000ff00;
	}

	public static void nfc100TypeaRfConfigSetCheckCrcOn(int[] rfConfig) {
		rfConfig[0] &= ~0x0000ff00;
		rfConfig[0] |= 0x00000100;
	}

	public static void nfc100TypeaRfConfigSetCheckCrcOnType1tag(int[] rfConfig) {
		rfConfig[0] &= ~0x0000ff00;
		rfConfig[0] |= 0x00000200;
	}

	public static void nfc100TypeaRfConfigSetCryptO1Off(int[] rfConfig) {
		rfConfig[0] &= ~0x00ff0000;
	}

	public static void nfc100TypeaRfConfigSetCryptO1On(int[] rfConfig) {
		rfConfig[0] &= ~0x00ff0000;
		rfConfig[0] |= 0x00010000;
	}

	public static byte nfc100TypeaRfConfigAddCrc(int rfConfig) {
		return (byte) (rfConfig & 0xff);
	}

	public static byte nfc100TypeaRfConfigCheckCrc(int rfConfig) {
		return (byte) ((rfConfig >> 8) & 0xff);
	}

	public static byte nfc100TypeaRfConfigCryptO1(int rfConfig) {
		return (byte) ((rfConfig >> 16) & 0xff);
	}

	/*
	 * Macro
	 */
	public static byte selCmdClN(int layer) {
		byte cmd;

		// Levels 1-3 give the ISO 14443-3 select codes 0x93, 0x95 and 0x97; any other level yields
		// 0.
		if (layer == 1) {
			cmd = (byte) 0x93;
		} else if (layer == 2) {
			cmd = (byte) 0x95;
		} else if (layer == 3) {
			cmd = (byte) 0x97;
		} else {
			cmd = 0x00;
		}

		return cmd;
	}

}
