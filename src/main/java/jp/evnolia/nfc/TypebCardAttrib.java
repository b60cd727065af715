package jp.evnolia.nfc;

/**
 * Type-B Remote card information
 * 
 *
 */
public class TypebCardAttrib {

	/**
	 * Fixed buffer size for the received attribute data.
	 */
	public static final int TYPEB_CARD_MAX_ATTRIB_LEN = 256;		///< MAX received size

	/*
	 * Rcv data
	 */
	public byte data[];		///< Received data
	/**
	 * Number of valid bytes in data, at most 256.
	 */
	public int len;			///< Received length
	
	/**
	 * constructor
	 */
	public TypebCardAttrib() {
		data = new byte[TYPEB_CARD_MAX_ATTRIB_LEN];
	}

}
