package jp.evnolia.nfc;

/**
 * Type-B card information returned by USBFelica.typeb_polling
 */
public class Card {

	public byte pupi[] = new byte[4];				///< PUPI
	public byte application_data[] = new byte[4];	///< Application data
	public byte protocol_info[] = new byte[3];		///< Protocol info
	public Card_attrib_t card_attrib_t;				///< ATTRIB response (can be null)

}
