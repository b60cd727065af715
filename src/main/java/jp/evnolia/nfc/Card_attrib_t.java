package jp.evnolia.nfc;

/**
 * ATTRIB response of a Type-B card
 */
public class Card_attrib_t {

	public byte data[] = new byte[256];		///< Received data
	public int len;							///< Received length

}
