package jp.evnolia.nfc;

/**
 * Type-B card information
 */
public class TypebCard {

	public byte pupi[] = new byte[4];				///< PUPI
	public byte applicationData[] = new byte[4];	///< Application data
	public byte protocolInfo[] = new byte[4];		///< Protocol info
	public byte protocolInfoLen;					///< Protocol info length, 3 or 4
	public TypebCardAttrib attrib;					///< ATTRIB response
	public Object privData;							///< Iso14443_4_Info when ISO 14443-4 is used

}
