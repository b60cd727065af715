package jp.evnolia.nfc;

/**
 * REQB parameters
 */
public class TypebCardReqbParam {

	public byte afi;					///< AFI
	public boolean extendedAtqb;		///< Ask for the extended ATQB
	public boolean advancedProtocol;	///< Use the advanced protocol features (FDT from ATQB)

}
