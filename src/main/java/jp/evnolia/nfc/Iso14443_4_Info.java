package jp.evnolia.nfc;

/**
 * ISO 14443-4 information kept for a card (TypeaCard.privData, TypebCard.privData)
 */
public class Iso14443_4_Info {

	Iso14443_4_CcConfig conf = new Iso14443_4_CcConfig();			///< Configuration
	Iso14443_4_CcConnection conn = new Iso14443_4_CcConnection();	///< Connection
	Iso14443_4_CcDevf devf;											///< Device functions

}
