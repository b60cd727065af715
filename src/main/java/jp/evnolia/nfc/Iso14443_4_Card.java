package jp.evnolia.nfc;

/**
 * ISO 14443-4 card structures
 */
public class Iso14443_4_Card {

	/**
	 * ISO 14443-4 operation parameter
	 */
	public static class Iso14443_4_Param {
		public boolean useCid;		///< Use CID
		public byte cid;			///< CID (0-14)
		public boolean useNad;		///< Use NAD
		public byte nad;			///< NAD
		public byte fsdi;			///< FSDI (0-15)
		public byte drCapability;	///< Supported DR bits (PCD to PICC)
		public byte dsCapability;	///< Supported DS bits (PICC to PCD)
	}

	/**
	 * ATS of a Type-A card
	 */
	public static class Iso14443_4_Ats {
		public byte data[] = new byte[254];	///< ATS, starting with TL
		public int len[] = new int[1];		///< ATS length
	}

}
