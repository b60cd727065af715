package jp.evnolia.nfc;

class IPNFCLibConstants {

	/*
	 * CRC tables for CRC_A (initial value 0x6363) and CRC_B (initial value 0xFFFF, complemented):
	 * reflected CRC-16 with polynomial 0x8408, looked up with (crc ^ b) & 0xFF.
	 */
	static final int[] sIso14443_4_CcStubTypebCrcTable = crcTable();
	static final int[] sIso14443_4_CcStubTypeaCrcTable = crcTable();

	/*
	 * NFC100 InSetProtocol (setting number, value) pairs:
	 *  0 initial guard time, 1 add CRC, 2 check CRC, 3 multi card, 4 add parity, 5 check parity,
	 *  6 bitwise anticollision, 7 last byte bit count, 8 Crypto1, 9 add SOF, 10 check SOF,
	 *  11 add EOF, 12 check EOF, 14 deaf time, 15 continuous receive mode,
	 *  16 minimum length for continuous receive, 17 Type 1 tag RRDD, 18 RFCA, 19 guard time
	 */
	static final byte[] nfc100TypeaDefaultProtocol = {
		0, 6,
		1, 1,
		2, 1,
		3, 0,
		4, 1,
		5, 1,
		6, 0,
		7, 8,
		8, 0,
		9, 0,
		10, 0,
		11, 0,
		12, 0,
		14, 4,
		15, 0,
		16, 0,
		17, 0,
		18, 0,
		19, 6,
	};

	/* Type 1 tag: CRC and RRDD in the Type 1 tag form */
	static final byte[] nfc100Type1tagDefaultProtocol = {
		0, 6,
		1, 2,
		2, 2,
		3, 0,
		4, 1,
		5, 1,
		6, 0,
		7, 8,
		8, 0,
		9, 0,
		10, 0,
		11, 0,
		12, 0,
		14, 4,
		15, 0,
		16, 0,
		17, 2,
		18, 0,
		19, 6,
	};

	/* Type B: no parity, SOF and EOF added and checked */
	static final byte[] nfc100TypebDefaultProtocol = {
		0, 20,
		1, 1,
		2, 1,
		3, 0,
		4, 0,
		5, 0,
		6, 0,
		7, 8,
		8, 0,
		9, 1,
		10, 1,
		11, 1,
		12, 1,
		14, 4,
		15, 0,
		16, 0,
		17, 0,
		18, 0,
		19, 6,
	};

	private static int[] crcTable() {
		int[] table = new int[256];
		for (int i = 0; i < 256; i++) {
			int crc = i;
			for (int bit = 0; bit < 8; bit++) {
				crc = ((crc & 1) != 0) ? ((crc >> 1) ^ 0x8408) : (crc >> 1);
			}
			table[i] = crc;
		}
		return table;
	}

}
